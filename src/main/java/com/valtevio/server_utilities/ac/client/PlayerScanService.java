/*
 * Builds a client scan result for a player by merging the mods and channels remembered by
 * ClientModTracker with those returned by ClientProbe, and adds the client brand in lower case as
 * a mod entry. The merged sets are written back to the tracker and then checked against
 * ForbiddenClientMods. The first match becomes the result's reason and is logged as a warning.
 * LinkedHashSets keep first-seen order and drop duplicates, so that order decides which forbidden
 * entry gets reported.
 */
package com.valtevio.server_utilities.ac.client;

import com.valtevio.server_utilities.ServerUtilities;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

/**
 * Aggregates mods and channels from all probe methods and the passive tracker.
 */
public final class PlayerScanService {

    private PlayerScanService() {
    }

    public static ClientScanResult scan(ServerPlayer player, boolean deepScan) {
        Set<String> mods = new LinkedHashSet<>();
        Set<String> channels = new LinkedHashSet<>();

        // Tracker entries are added first, so they come first in the iteration order that
        // findForbidden walks.
        mods.addAll(ClientModTracker.getMods(player.getUUID()));
        channels.addAll(ClientModTracker.getChannels(player.getUUID()));

        mods.addAll(ClientProbe.probeClientMods(player));
        channels.addAll(ClientProbe.probeChannels(player));

        String brand = ClientProbe.getBrand(player);
        // A null or blank brand is skipped rather than recorded as an empty mod name.
        if (brand != null && !brand.isBlank()) {
            mods.add(brand.toLowerCase());
        }

        // A deep scan runs both probes a second time, and the sets absorb any entries that repeat.
        if (deepScan) {
            mods.addAll(ClientProbe.probeClientMods(player));
            channels.addAll(ClientProbe.probeChannels(player));
        }

        // Store passive-discovered data so subsequent scans see more
        ClientModTracker.recordMods(player.getUUID(), mods);
        // Channels are recorded one by one, while mods go to the tracker as a whole set.
        channels.forEach(c -> ClientModTracker.recordChannel(player.getUUID(), c));

        String forbidden = findForbidden(mods, channels);
        // The tick falls back to 0 when the player has no server reference.
        long tick = player.server != null ? player.server.getTickCount() : 0;

        // The fourth argument is always an empty list, and the sixth is true exactly when no
        // forbidden entry was found.
        ClientScanResult result = new ClientScanResult(
                List.copyOf(mods),
                List.copyOf(channels),
                brand,
                List.of(),
                forbidden,
                forbidden == null,
                tick
        );

        if (forbidden != null) {
            ServerUtilities.LOGGER.warn("[AC] Scan {} — suspicious: {} (mods={}, channels={})",
                    player.getName().getString(), forbidden, mods.size(), channels.size());
        }

        return result;
    }

    /**
     * Checks every mod before any channel and returns the first hit, prefixed "mod:" or
     * "channel:", or null when nothing matches.
     */
    private static String findForbidden(Set<String> mods, Set<String> channels) {
        for (String mod : mods) {
            if (ForbiddenClientMods.isForbiddenMod(mod)) {
                return "mod:" + mod;
            }
        }
        for (String ch : channels) {
            if (ForbiddenClientMods.isForbiddenChannel(ch)) {
                return "channel:" + ch;
            }
        }
        return null;
    }
}
