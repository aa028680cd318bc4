package com.valtevio.server_utilities.ac.check.impl;

import com.valtevio.server_utilities.ac.AcConfig;
import com.valtevio.server_utilities.ac.player.PlayerData;

/**
 * Heuristicas de combate anti-farm / auto-clicker.
 * Un auto-clicker real genera muchos clics con intervalo casi constante en combate.
 */
public final class CombatHeuristics {
    /**
     * 40 ticks, two seconds at 20 ticks per second.
     */
    private static final int COMBAT_RECENT_MOVE_TICKS = 40;

    private CombatHeuristics() {}

    /** Auto-clicker estandar: CPS alto + intervalo muy regular. */
    public static boolean suspiciousAutoClicker(PlayerData d) {
        // Inclusive: a CPS equal to the configured value already qualifies.
        if (d.attacksThisSecond() < AcConfig.INSTANCE.autoClickerMaxCps.get()) return false;
        // At least 6 interval samples are required before the deviation is used.
        if (d.attackSampleCount() < 6) return false;
        return d.attackIntervalStdDevMs() < AcConfig.INSTANCE.combatMinIntervalStddevMs.get();
    }

    /**
     * Killaura / AutoClicker: solo CPS altos NO basta.
     * Requiere golpes multi-objetivo o CPS altos con intervalo muy regular.
     */
    public static boolean suspiciousKillAura(PlayerData d) {
        int cps = d.attacksThisSecond();
        int multi = d.multiTargetStrikes();
        // Enough multi-target strikes flag on their own, regardless of CPS.
        if (multi >= AcConfig.INSTANCE.killAuraMultiTargetMin.get()) return true;
        if (cps < AcConfig.INSTANCE.killAuraMaxCps.get()) return false;
        // Still and recently moving players get the same deviation test. A player who is neither
        // is never flagged on CPS alone.
        if (d.stillTicks() >= AcConfig.INSTANCE.afkStillTicks.get()) {
            return d.attackIntervalStdDevMs() < AcConfig.INSTANCE.combatMinIntervalStddevMs.get();
        }
        if (d.hasRecentMovement(COMBAT_RECENT_MOVE_TICKS)) {
            return d.attackIntervalStdDevMs() < AcConfig.INSTANCE.combatMinIntervalStddevMs.get();
        }
        return false;
    }

    /** AFK combat: quieto + CPS alto + desviacion muy baja. */
    public static boolean suspiciousAfkCombat(PlayerData d) {
        // Uses its own afk limits, not the auto-clicker ones.
        if (d.stillTicks() < AcConfig.INSTANCE.afkStillTicks.get()) return false;
        if (d.attacksThisSecond() < AcConfig.INSTANCE.afkMinCps.get()) return false;
        return d.attackIntervalStdDevMs() < AcConfig.INSTANCE.afkMaxStddevMs.get();
    }
}
