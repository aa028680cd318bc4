/*
 * Runs once per tick and keeps a per-player counter in PlayerData. Any state that rules out a
 * knockback test clears it: not hurt, creative or spectator, grounded, climbing, in liquid,
 * riding, gliding, flying, or horizontal speed at or above the limit. Each remaining airborne tick
 * adds one.
 */
package com.valtevio.server_utilities.ac.check.impl;

import com.valtevio.server_utilities.ac.AcConfig;
import com.valtevio.server_utilities.ac.check.CheckContext;
import com.valtevio.server_utilities.ac.check.CheckResult;
import com.valtevio.server_utilities.ac.check.CheckType;
import com.valtevio.server_utilities.ac.check.ICheck;
import com.valtevio.server_utilities.ac.player.PlayerData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Anti-knockback: while hurt and airborne, counts consecutive ticks whose horizontal speed stays below
 * {@code velocityMaxAirHorizontal}; flags once the streak reaches {@code velocityAirStreakMin}.
 */
public class VelocityCheck implements ICheck {

    @Override
    public CheckType type() { return CheckType.VELOCITY; }

    @Override
    public boolean supportsTick() { return true; }

    @Override
    public CheckResult onTick(CheckContext ctx) {
        ServerPlayer p = ctx.player();
        PlayerData data = ctx.data();
        long tick = ctx.serverTick();
        int hurtTime = p.hurtTime;
        if (hurtTime <= 0) {
            data.resetVelocityLowStreak();
            return CheckResult.PASS;
        }
        if (p.isCreative() || p.isSpectator()) {
            data.resetVelocityLowStreak();
            return CheckResult.PASS;
        }
        if (p.onGround() || p.onClimbable() || p.isInWater() || p.isInLava()
                || p.isPassenger() || p.isFallFlying() || p.getAbilities().flying) {
            data.resetVelocityLowStreak();
            return CheckResult.PASS;
        }
        int grace = AcConfig.INSTANCE.spawnGraceTicks.get();
        // During the spawn grace window the counter is left as it is, neither cleared nor
        // advanced.
        if (tick - data.joinTick() < grace) return CheckResult.PASS;
        Vec3 v = p.getDeltaMovement();
        // Only horizontal speed counts: a motion of x 0.03 and z 0.04 gives h = 0.05, whatever the
        // vertical part.
        double h = Math.hypot(v.x, v.z);
        double maxAir = AcConfig.INSTANCE.velocityMaxAirHorizontal.get();
        if (h >= maxAir) {
            data.resetVelocityLowStreak();
            return CheckResult.PASS;
        }
        int streak = data.incrementVelocityLowStreak();
        int minStreak = AcConfig.INSTANCE.velocityAirStreakMin.get();
        // Once the counter reaches the minimum, every further qualifying tick flags again with the
        // growing streak until one of the resets above fires.
        if (streak >= minStreak) {
            return CheckResult.flag("anti-velocity air streak=" + streak + " h=" + String.format("%.3f", h), 4);
        }
        return CheckResult.PASS;
    }
}
