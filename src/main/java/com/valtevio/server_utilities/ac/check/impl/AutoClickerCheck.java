package com.valtevio.server_utilities.ac.check.impl;

import com.valtevio.server_utilities.ac.check.CheckContext;
import com.valtevio.server_utilities.ac.check.CheckResult;
import com.valtevio.server_utilities.ac.check.CheckType;
import com.valtevio.server_utilities.ac.check.ICheck;
import com.valtevio.server_utilities.ac.player.PlayerData;

import net.minecraft.world.entity.Entity;

/**
 * Farm de mobs / auto-clicker en combate: CPS alto con intervalos demasiado regulares.
 * Evita falsos positivos al minar o interactuar bloques (solo ataques a entidades).
 */
public class AutoClickerCheck implements ICheck {

    @Override
    public CheckType type() { return CheckType.AUTO_CLICKER; }

    @Override
    public boolean supportsAttack() { return true; }

    @Override
    public CheckResult onAttack(CheckContext ctx, Entity target) {
        PlayerData d = ctx.data();
        // Flags only at or above the CPS limit, with at least 6 interval samples and a deviation
        // below the configured minimum.
        if (!CombatHeuristics.suspiciousAutoClicker(d)) return CheckResult.PASS;

        int cps = d.attacksThisSecond();
        String stddev = String.format("%.1f", d.attackIntervalStdDevMs());
        // One decimal in the default locale, e.g. 12.345 becomes "12.3".
        return CheckResult.flag("autoclicker cps=" + cps + " stddev=" + stddev, 8);
    }
}
