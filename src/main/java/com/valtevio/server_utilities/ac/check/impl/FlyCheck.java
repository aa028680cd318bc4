/*
 * Counts the ticks a player spends off the ground and flags once the count passes the configured
 * limit while they are not falling fast. Creative, spectator, gliding, ability flight, sub-level
 * riding, water, lava, riding a vehicle and standing on the ground each reset the count through
 * PlayerData.resetAirTicks and pass.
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

public class FlyCheck implements ICheck {

    @Override
    public CheckType type() { return CheckType.FLY; }

    @Override
    public boolean supportsTick() { return true; }

    @Override
    public CheckResult onTick(CheckContext ctx) {
        ServerPlayer p = ctx.player();
        PlayerData d = ctx.data();
        // Each exempt case resets the count, so a long glide or swim never carries air ticks into
        // the next airborne stretch.
        if (p.isCreative() || p.isSpectator() || p.isFallFlying()) {
            d.resetAirTicks();
            return CheckResult.PASS;
        }
        if (p.getAbilities().flying) {
            d.resetAirTicks();
            return CheckResult.PASS;
        }
        if (SableCompat.isOnSubLevel(p)) {
            d.resetAirTicks();
            return CheckResult.PASS;
        }
        if (p.isInWater() || p.isInLava() || p.isPassenger()) {
            d.resetAirTicks();
            return CheckResult.PASS;
        }
        if (p.onGround()) {
            d.resetAirTicks();
            return CheckResult.PASS;
        }

        // Incremented only on ticks that get past every exemption above.
        int air = d.incrementAirTicks();
        // Both conditions must hold: with a limit of 20, tick 21 flags if vertical speed is -0.05,
        // but a fall at -0.3 per tick keeps counting and passes.
        if (air > AcConfig.INSTANCE.flyMaxAirTicks.get() && p.getDeltaMovement().y >= -0.08) {
            return CheckResult.flag("airTicks=" + air, 12);
        }
        return CheckResult.PASS;
    }
}
