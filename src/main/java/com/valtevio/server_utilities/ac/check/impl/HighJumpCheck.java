/*
 * Flags a player whose last vertical movement, as held in PlayerData, exceeds the configured
 * maximum. Creative, spectator, gliding, water, lava, riding, climbing, ability flight and
 * sub-level riding pass without reading it.
 */
package com.valtevio.server_utilities.ac.check.impl;

import com.valtevio.server_utilities.ac.AcConfig;
import com.valtevio.server_utilities.ac.check.CheckContext;
import com.valtevio.server_utilities.ac.check.CheckResult;
import com.valtevio.server_utilities.ac.check.CheckType;
import com.valtevio.server_utilities.ac.check.ICheck;
import com.valtevio.server_utilities.ac.compat.SableCompat;
import com.valtevio.server_utilities.ac.player.PlayerData;

import net.minecraft.server.level.ServerPlayer;

public class HighJumpCheck implements ICheck {
    @Override
    public CheckType type() { return CheckType.HIGH_JUMP; }

    @Override
    public boolean supportsTick() { return true; }

    @Override
    public CheckResult onTick(CheckContext ctx) {
        ServerPlayer p = ctx.player();
        PlayerData d = ctx.data();
        // Each exempt state passes before any value is read, so none of them can flag.
        if (p.isCreative() || p.isSpectator() || p.isFallFlying() || p.isInWater() || p.isInLava()
            || p.isPassenger() || p.onClimbable() || p.getAbilities().flying) return CheckResult.PASS;
        if (SableCompat.isOnSubLevel(p)) return CheckResult.PASS;
        // Only movement upward past the limit flags; any negative delta passes.
        double dy = d.lastDeltaY();
        if (dy > AcConfig.INSTANCE.highJumpMaxVy.get()) {
            // Rounds to two decimals: 0.6789 becomes 68 then 0.68.
            return CheckResult.flag("high-jump " + Math.round(dy * 100.0) / 100.0, 8);
        }
        return CheckResult.PASS;
    }
}
