/*
 * Counts forbidden-mod warnings per player UUID in a static concurrent map that exists only in
 * memory.
 */
package com.valtevio.server_utilities.ac.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory forbidden-mod warning counts. Resets on server restart.
 */
public final class PlayerWarnStore {

    private static final Map<UUID, Integer> FORBIDDEN_WARNS = new ConcurrentHashMap<>();

    private PlayerWarnStore() {
    }

    /**
     * merge returns the updated count, so the first call for a UUID returns 1 and the next returns
     * 2.
     */
    public static int incrementForbiddenWarn(UUID uuid) {
        return FORBIDDEN_WARNS.merge(uuid, 1, Integer::sum);
    }

    public static int getForbiddenWarns(UUID uuid) {
        return FORBIDDEN_WARNS.getOrDefault(uuid, 0);
    }

    /**
     * Removing the entry makes later reads return 0.
     */
    public static void clear(UUID uuid) {
        FORBIDDEN_WARNS.remove(uuid);
    }
}
