/*
 * Keeps temporary bans as an expiry time in epoch milliseconds per UUID, in a static concurrent
 * map. ban stores the expiry, isBanned checks it and drops expired entries, and remainingMs
 * reports the time left.
 */
package com.valtevio.server_utilities.ac.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Temporary in-memory bans. No persistence — server restart clears them.
 */
public final class TempBanStore {

    private static final Map<UUID, Long> BANS = new ConcurrentHashMap<>();

    private TempBanStore() {
    }

    public static boolean ban(UUID uuid, int minutes) {
        // A zero or negative duration is rejected, and any existing ban is left unchanged.
        if (minutes <= 0) return false;
        // The long literal keeps the multiplication from overflowing int: 40,000 minutes gives 2.4
        // billion ms. Banning again overwrites the earlier expiry.
        BANS.put(uuid, System.currentTimeMillis() + (minutes * 60_000L));
        return true;
    }

    public static boolean isBanned(UUID uuid) {
        Long until = BANS.get(uuid);
        if (until == null) return false;
        // The comparison is strict, so a player is still banned at the exact expiry millisecond.
        // Expired entries are removed on the first check after they lapse.
        if (System.currentTimeMillis() > until) {
            BANS.remove(uuid);
            return false;
        }
        return true;
    }

    public static void remove(UUID uuid) {
        BANS.remove(uuid);
    }

    /**
     * Unlike isBanned, this never evicts an entry. It clamps expired bans to 0.
     */
    public static long remainingMs(UUID uuid) {
        Long until = BANS.get(uuid);
        if (until == null) return 0;
        long rem = until - System.currentTimeMillis();
        return Math.max(0, rem);
    }
}
