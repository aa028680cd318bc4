/*
 * Tracks a fall across ticks in PlayerData. While the player is airborne and falling faster than
 * noFallFallVy, it counts fall ticks and keeps the Y where the fall began. On landing after more
 * than noFallMinFallTicks, it measures the drop. Exempt states and every landing clear both
 * values.
 */
package com.valtevio.server_utilities.ac.check.impl;

import com.valtevio.server_utilities.ac.AcConfig;
import com.valtevio.server_utilities.ac.check.CheckContext;
import com.valtevio.server_utilities.ac.check.CheckResult;
import com.valtevio.server_utilities.ac.check.CheckType;
import com.valtevio.server_utilities.ac.check.ICheck;
import com.valtevio.server_utilities.ac.player.PlayerData;

import net.minecraft.server.level.ServerPlayer;

public class NoFallCheck implements ICheck {
    @Override public CheckType type() { return CheckType.NO_FALL; }
    @Override public boolean supportsTick() { return true; }

    @Override
    public CheckResult onTick(CheckContext ctx) {
        ServerPlayer p = ctx.player();
        PlayerData d = ctx.data();
        if (p.isCreative() || p.isSpectator() || p.isFallFlying() || p.getAbilities().flying || p.isInWater() || p.isInLava() || p.isPassenger()) {
            d.setFallDistanceTicks(0); d.setLastFallY(0.0); return CheckResult.PASS;
        }
        double y = p.getY();
        if (!p.onGround() && p.getDeltaMovement().y < -AcConfig.INSTANCE.noFallFallVy.get()) {
            // A lastFallY of 0.0 means no fall is in progress, so only the first falling tick sets
            // the start.
            if (d.lastFallY() == 0.0) d.setLastFallY(y);
            d.setFallDistanceTicks(d.fallDistanceTicks() + 1);
        } else if (p.onGround() && d.fallDistanceTicks() > AcConfig.INSTANCE.noFallMinFallTicks.get()) {
            double drop = d.lastFallY() - y;
            // Example: a fall from Y 80 that lands at 70 drops 10. It flags when noFallMinDrop is
            // below 10 while the vanilla fallDistance is still under noFallMaxFallDistance.
            if (drop > AcConfig.INSTANCE.noFallMinDrop.get() && p.fallDistance < AcConfig.INSTANCE.noFallMaxFallDistance.get()) {
                d.setFallDistanceTicks(0); d.setLastFallY(0.0);
                return CheckResult.flag("drop=" + String.format("%.1f", drop), 10);
            }
            // A judged landing that does not flag still clears the state, so the next fall is
            // measured on its own.
            d.setFallDistanceTicks(0); d.setLastFallY(0.0);
        } else if (p.onGround()) {
            // So does a landing after a fall too short to be judged.
            d.setFallDistanceTicks(0); d.setLastFallY(0.0);
        }
        return CheckResult.PASS;
    }
}
