package com.valtevio.server_utilities.ac.check.impl;

import com.valtevio.server_utilities.ac.AcConfig;
import com.valtevio.server_utilities.ac.check.CheckContext;
import com.valtevio.server_utilities.ac.check.CheckResult;
import com.valtevio.server_utilities.ac.check.CheckType;
import com.valtevio.server_utilities.ac.check.ICheck;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;

public class ReachCheck implements ICheck {
    @Override public CheckType type() { return CheckType.REACH; }
    @Override public boolean supportsAttack() { return true; }

    @Override
    public CheckResult onAttack(CheckContext ctx, Entity target) {
        ServerPlayer p = ctx.player();
        // Lag scales only the base distance; the creative bonus is added unscaled, e.g. 3.0 × 1.5
        // + 2 = 6.5.
        double maxDist = AcConfig.INSTANCE.reachMaxDistance.get() * AcConfig.INSTANCE.lagMultiplier.get();
        if (p.gameMode.getGameModeForPlayer() == GameType.CREATIVE) maxDist += AcConfig.INSTANCE.reachCreativeBonus.get();
        // Measured from the eye to the nearest point of the target's hitbox, so a large mob hit
        // at its edge is not farther than it looks.
        double dist = Math.sqrt(target.getBoundingBox().distanceToSqr(p.getEyePosition(1f)));
        if (dist > maxDist) return CheckResult.flag("reach " + Math.round(dist * 100) / 100.0, 0);
        return CheckResult.PASS;
    }
}
