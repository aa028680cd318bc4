/*
 * Each tick compares the player's position with a one-step guess: the last recorded position plus
 * the current velocity, with no gravity or friction. Exempt states, sub-levels, the spawn grace
 * window, ticks without a voluntary move, an unrecorded last position and long jumps all pass
 * before the error is measured.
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

public class MotionPredictionCheck implements ICheck {
    @Override public CheckType type() { return CheckType.MOTION_PREDICTION; }
    @Override public boolean supportsTick() { return true; }

    @Override
    public CheckResult onTick(CheckContext ctx) {
        ServerPlayer p = ctx.player();
        PlayerData d = ctx.data();
        long tick = ctx.serverTick();
        if (p.isCreative() || p.isSpectator() || p.isFallFlying() || p.getAbilities().flying || p.isInWater() || p.isInLava() || p.isPassenger()) return CheckResult.PASS;
        if (SableCompat.isOnSubLevel(p)) return CheckResult.PASS;
        // A joinTick of 0 counts as unset here, so the grace window is skipped.
        if (d.joinTick() > 0 && (tick - d.joinTick()) < AcConfig.INSTANCE.spawnGraceTicks.get()) return CheckResult.PASS;
        if (!d.hasVoluntaryMove()) return CheckResult.PASS;
        Vec3 pos = p.position();
        Vec3 last = d.lastPosition();
        double jump = AcConfig.INSTANCE.motionMaxJumpDistance.get();
        // A last position within 0.01 of the origin counts as unrecorded. Moves longer than
        // motionMaxJumpDistance, such as teleports, are not judged; both sides are squared to
        // avoid a root.
        if (last.lengthSqr() < 1.0E-4 || pos.distanceToSqr(last) > jump * jump) return CheckResult.PASS;

        // 用实际速度向量推一拍, 不做 gravity/friction 模拟.
        // 容差由 lag 倍率补偿.
        Vec3 vel = p.getDeltaMovement();
        Vec3 predicted = last.add(vel);
        double error = pos.distanceTo(predicted);

        double lag = AcConfig.INSTANCE.lagMultiplier.get();
        // Example: motionMinError 0.5 and lagMultiplier 1.5 give a 0.75 limit, so an error of 0.8
        // flags, but only once lastMoveTick is above 0.
        if (error > AcConfig.INSTANCE.motionMinError.get() * lag && d.lastMoveTick() > 0) {
            return CheckResult.flag("prediction error=" + String.format("%.2f", error), AcConfig.INSTANCE.motionFlagWeight.get());
        }
        return CheckResult.PASS;
    }
}
