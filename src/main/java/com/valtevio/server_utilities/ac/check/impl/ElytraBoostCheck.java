/*
 * Flags a player who is gliding with elytra while their velocity vector is longer than the
 * configured maximum; any tick without gliding passes.
 */
package com.valtevio.server_utilities.ac.check.impl;

import com.valtevio.server_utilities.ac.AcConfig;
import com.valtevio.server_utilities.ac.check.CheckContext;
import com.valtevio.server_utilities.ac.check.CheckResult;
import com.valtevio.server_utilities.ac.check.CheckType;
import com.valtevio.server_utilities.ac.check.ICheck;

import net.minecraft.server.level.ServerPlayer;

/** Velocidad con elytra sospechosamente alta. */
public class ElytraBoostCheck implements ICheck {

    @Override
    public CheckType type() { return CheckType.ELYTRA_BOOST; }

    @Override
    public boolean supportsTick() { return true; }

    @Override
    public CheckResult onTick(CheckContext ctx) {
        ServerPlayer p = ctx.player();
        if (!p.isFallFlying()) return CheckResult.PASS;
        // Full 3D length, so vertical speed counts, e.g. a delta of (1.2, -1.6, 0) has length 2.0.
        double speed = p.getDeltaMovement().length();
        if (speed > AcConfig.INSTANCE.elytraMaxSpeed.get()) {
            // Reported with two decimals, e.g. 2.456 as 2.46.
            return CheckResult.flag("elytra speed=" + String.format("%.2f", speed), 8);
        }
        return CheckResult.PASS;
    }
}
