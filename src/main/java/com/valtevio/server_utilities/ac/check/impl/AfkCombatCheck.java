/*
 * Flags an entity attack when CombatHeuristics.suspiciousAfkCombat judges the attacker's
 * PlayerData as standing still while attacking fast at very even intervals. The flag text reports
 * the still ticks, the attacks counted this second and the interval standard deviation, all read
 * from the same PlayerData.
 */
package com.valtevio.server_utilities.ac.check.impl;

import com.valtevio.server_utilities.ac.check.CheckContext;
import com.valtevio.server_utilities.ac.check.CheckResult;
import com.valtevio.server_utilities.ac.check.CheckType;
import com.valtevio.server_utilities.ac.check.ICheck;
import com.valtevio.server_utilities.ac.player.PlayerData;

import net.minecraft.world.entity.Entity;

/** Atacar sin input durante mucho tiempo con patron perfecto */
public class AfkCombatCheck implements ICheck {

    @Override
    public CheckType type() { return CheckType.AFK_PATTERN; }

    @Override
    public boolean supportsAttack() { return true; }

    @Override
    public CheckResult onAttack(CheckContext ctx, Entity target) {
        PlayerData d = ctx.data();
        if (!CombatHeuristics.suspiciousAfkCombat(d)) return CheckResult.PASS;

        int still = d.stillTicks();
        int cps = d.attacksThisSecond();
        // One decimal place, so a deviation of 3.46 ms is reported as 3.5.
        String stddev = String.format("%.1f", d.attackIntervalStdDevMs());
        return CheckResult.flag("afk_combat still=" + still + " cps=" + cps + " stddev=" + stddev, 8);
    }
}
