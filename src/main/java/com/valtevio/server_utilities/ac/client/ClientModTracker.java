/*
 * Keeps the mod ids and payload channels seen so far for each player UUID, in two concurrent maps
 * of concurrent sets, so additions from different threads need no outside locking; clear drops
 * both for a player.
 */
package com.valtevio.server_utilities.ac.client;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ClientModTracker {

    private static final ConcurrentHashMap<UUID, Set<String>> CLIENT_MODS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, Set<String>> CLIENT_CHANNELS = new ConcurrentHashMap<>();

    private ClientModTracker() {}

    public static void recordMods(UUID uuid, Collection<String> mods) {
        if (uuid == null || mods == null) return;
        // Unlike recordChannel, this method does not check entries for blank values.
        CLIENT_MODS.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet()).addAll(mods);
    }

    public static void recordChannel(UUID uuid, String channel) {
        if (uuid == null || channel == null || channel.isBlank()) return;
        CLIENT_CHANNELS.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet()).add(channel);
    }

    public static Collection<String> getMods(UUID uuid) {
        Set<String> s = CLIENT_MODS.get(uuid);
        // Returns an immutable copy, so callers see a snapshot and later additions do not show
        // through; an unknown player yields an empty set.
        return s == null ? Set.of() : Set.copyOf(s);
    }

    public static Collection<String> getChannels(UUID uuid) {
        Set<String> s = CLIENT_CHANNELS.get(uuid);
        return s == null ? Set.of() : Set.copyOf(s);
    }

    public static void clear(UUID uuid) {
        CLIENT_MODS.remove(uuid);
        CLIENT_CHANNELS.remove(uuid);
    }
}
