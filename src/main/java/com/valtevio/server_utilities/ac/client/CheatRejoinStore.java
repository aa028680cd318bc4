package com.valtevio.server_utilities.ac.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Strikes per avviare temp ban dopo più incontri con mod/canali vietati.
 */
public final class CheatRejoinStore {

    /**
     * Counts survive kicks and rejoins and are removed only by clear.
     */
    private static final Map<UUID, Integer> STRIKES = new ConcurrentHashMap<>();

    private CheatRejoinStore() {}

    /** Ritorna il numero cumulativo di strike dopo l'incremento. */
    public static int recordCheatEvent(UUID uuid) {
        // merge stores 1 on the first event and adds 1 after that, so the first call returns 1.
        return STRIKES.merge(uuid, 1, Integer::sum);
    }

    public static int currentStrikes(UUID uuid) {
        return STRIKES.getOrDefault(uuid, 0);
    }

    public static void clear(UUID uuid) {
        STRIKES.remove(uuid);
    }
}
