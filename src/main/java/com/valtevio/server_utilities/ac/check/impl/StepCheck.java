/*
 * Each tick compares the player's Y with the last recorded position. It flags a grounded player
 * who rose more than stepMaxDeltaY in one tick while the vertical velocity stays below stepMaxVy,
 * a climb without matching upward motion.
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
import net.minecraft.world.phys.Vec3;

public class StepCheck implements ICheck {
    @Override public CheckType type() { return CheckType.STEP; }
    @Override public boolean supportsTick() { return true; }

    @Override
    public CheckResult onTick(CheckContext ctx) {
        ServerPlayer p = ctx.player();
        PlayerData d = ctx.data();
        if (p.isCreative() || p.isSpectator() || p.isFallFlying() || p.getAbilities().flying) return CheckResult.PASS;
        if (p.isInWater() || p.isInLava() || p.isPassenger()) return CheckResult.PASS;
        if (SableCompat.isOnSubLevel(p)) return CheckResult.PASS;

        Vec3 pos = p.position();
        Vec3 last = d.lastPosition();
        // A last position within 0.01 of the origin counts as unrecorded, so no rise is measured.
        if (last.lengthSqr() < 1.0E-4) return CheckResult.PASS;
        double deltaY = pos.y - last.y;
        // Example: with stepMaxDeltaY 0.6, a grounded rise of 1.0 at vertical velocity 0 flags as
        // "step deltaY=1.00", provided stepMaxVy is above 0.
        if (p.onGround() && deltaY > AcConfig.INSTANCE.stepMaxDeltaY.get()
                && p.getDeltaMovement().y < AcConfig.INSTANCE.stepMaxVy.get()) {
            return CheckResult.flag("step deltaY=" + String.format("%.2f", deltaY), 6);
        }
        return CheckResult.PASS;
    }
}
