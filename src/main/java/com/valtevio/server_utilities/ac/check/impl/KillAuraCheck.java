/*
 * On each attack the decision is left to CombatHeuristics.suspiciousKillAura over the player's
 * PlayerData. When that returns true, the flag reason reports attacks this second, multi-target
 * strikes, still ticks and the attack-interval standard deviation.
 */
package com.valtevio.server_utilities.ac.check.impl;

import com.valtevio.server_utilities.ac.check.CheckContext;
import com.valtevio.server_utilities.ac.check.CheckResult;
import com.valtevio.server_utilities.ac.check.CheckType;
import com.valtevio.server_utilities.ac.check.ICheck;
import com.valtevio.server_utilities.ac.player.PlayerData;

import net.minecraft.world.entity.Entity;

/** KillAura: 多目标/高 CPS/攻击节拍/零移动攻击启发式 (见 CombatHeuristics). */
public class KillAuraCheck implements ICheck {
    @Override public CheckType type() { return CheckType.KILL_AURA; }
    @Override public boolean supportsAttack() { return true; }

    @Override
    public CheckResult onAttack(CheckContext ctx, Entity target) {
        PlayerData d = ctx.data();
        if (!CombatHeuristics.suspiciousKillAura(d)) return CheckResult.PASS;
        int cps = d.attacksThisSecond();
        int multi = d.multiTargetStrikes();
        int still = d.stillTicks();
        // String.format uses the default locale, so the one-decimal deviation may be written with
        // a comma.
        String stddev = String.format("%.1f", d.attackIntervalStdDevMs());
        return CheckResult.flag("killaura cps=" + cps + " multi=" + multi + " still=" + still + " stddev=" + stddev, 10);
    }
}
