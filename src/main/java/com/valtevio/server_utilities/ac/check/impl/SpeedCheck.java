/*
 * Each tick judges the movement deltas last stored in PlayerData, not the live velocity.
 * Horizontal speed is limited by speedMaxHorizontal times lagMultiplier, raised for sprinting, and
 * upward speed by speedMaxVertical times lagMultiplier.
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

public class SpeedCheck implements ICheck {
    @Override public CheckType type() { return CheckType.SPEED; }
    @Override public boolean supportsTick() { return true; }

    @Override
    public CheckResult onTick(CheckContext ctx) {
        ServerPlayer p = ctx.player();
        PlayerData d = ctx.data();
        if (p.isCreative() || p.isSpectator() || p.isFallFlying()) return CheckResult.PASS;
        if (p.isInWater() || p.isInLava() || p.isPassenger() || p.onClimbable()) return CheckResult.PASS;
        if (SableCompat.isOnSubLevel(p)) return CheckResult.PASS;

        double lag = AcConfig.INSTANCE.lagMultiplier.get();
        // Example: deltas 0.3 and 0.4 give 0.5. A threshold of 0.3 × lag 1.2 is 0.36, so a walker
        // flags, while sprint 1.5 raises it to 0.54 and passes.
        double horizontal = Math.sqrt(d.lastDeltaX() * d.lastDeltaX() + d.lastDeltaZ() * d.lastDeltaZ());
        double threshold = AcConfig.INSTANCE.speedMaxHorizontal.get() * lag;
        if (p.isSprinting()) threshold *= AcConfig.INSTANCE.speedSprintMultiplier.get();
        // The horizontal test returns first, so a tick over both limits reports only h-speed.
        if (horizontal > threshold) return CheckResult.flag("h-speed " + Math.round(horizontal * 100) / 100.0, 0);

        double dy = d.lastDeltaY();
        // Only rises are limited; a fall speeds up under gravity past this limit.
        if (dy > AcConfig.INSTANCE.speedMaxVertical.get() * lag)
            return CheckResult.flag("v-speed " + Math.round(Math.abs(dy) * 100) / 100.0, 0);
        return CheckResult.PASS;
    }
}
