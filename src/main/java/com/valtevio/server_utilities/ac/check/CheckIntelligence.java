package com.valtevio.server_utilities.ac.check;

import com.valtevio.server_utilities.ac.AcConfig;
import com.valtevio.server_utilities.ac.player.PlayerData;

/**
 * Multi-factor evaluation: scales violation weight by check category and requires
 * a minimum flag streak before any violation is counted.
 */
public final class CheckIntelligence {
    private CheckIntelligence() {
    }

    /**
     * MOVEMENT counts in full, COMBAT at 65%, and every other category at 40%.
     */
    private static double trustMultiplier(final CheckType type) {
        return switch (type.category()) {
            case MOVEMENT -> 1.0;
            case COMBAT -> 0.65;
            default -> 0.4;
        };
    }

    /**
     * Returns 0 until the streak reaches minFlagStreak, then at least 1. For example, COMBAT
     * weight 10 gives 6.5, which rounds to 7, and CLIENT weight 30 gives 12.
     */
    public static int evaluate(final PlayerData data, final CheckType type, final int weight) {
        if (data.flagStreak(type) < AcConfig.INSTANCE.minFlagStreak.get()) {
            return 0;
        }
        final double vl = weight * trustMultiplier(type);
        return Math.max(1, (int) Math.round(vl));
    }
}
