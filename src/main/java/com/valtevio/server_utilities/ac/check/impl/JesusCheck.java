/*
 * Flags hovering over water: each tick either resets PlayerData's water-walk counter and passes,
 * or adds one to it. Only an airborne, non-exempt player whose block below is water and whose
 * vertical speed is under jesusMaxVy adds to the count.
 */
package com.valtevio.server_utilities.ac.check.impl;

import com.valtevio.server_utilities.ac.AcConfig;
import com.valtevio.server_utilities.ac.check.CheckContext;
import com.valtevio.server_utilities.ac.check.CheckResult;
import com.valtevio.server_utilities.ac.check.CheckType;
import com.valtevio.server_utilities.ac.check.ICheck;
import com.valtevio.server_utilities.ac.player.PlayerData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

/** 水面行走: 站在水面 (水方块在脚下) 且垂直速度≈0, 无水中/坐骑. */
public class JesusCheck implements ICheck {
    @Override public CheckType type() { return CheckType.JESUS; }
    @Override public boolean supportsTick() { return true; }

    @Override
    public CheckResult onTick(CheckContext ctx) {
        ServerPlayer p = ctx.player();
        PlayerData d = ctx.data();
        // Every exit resets the counter, so only consecutive hovering ticks count; a single tick
        // in water or on the ground starts the streak from zero.
        if (p.isInWater() || p.isInLava() || p.isFallFlying() || p.isPassenger()
                || p.isCreative() || p.isSpectator() || p.getAbilities().flying) { d.resetWaterWalkTicks(); return CheckResult.PASS; }
        // 在地面时不算水面行走
        if (p.onGround()) { d.resetWaterWalkTicks(); return CheckResult.PASS; }
        // 正在向上移动时不算
        if (p.getDeltaMovement().y > 0.1) { d.resetWaterWalkTicks(); return CheckResult.PASS; }
        BlockPos below = p.blockPosition().below();
        // Only the one block directly beneath the player's block position is tested, and only
        // plain water matches.
        boolean onWater = p.level().getBlockState(below).getBlock() == Blocks.WATER;
        if (!onWater || Math.abs(p.getDeltaMovement().y) >= AcConfig.INSTANCE.jesusMaxVy.get()) { d.resetWaterWalkTicks(); return CheckResult.PASS; }
        int ticks = d.incrementWaterWalkTicks();
        // Example: with jesusMinTicks 10, the tenth hovering tick in a row flags, and so does each
        // later one until some exit resets the counter.
        if (ticks >= AcConfig.INSTANCE.jesusMinTicks.get()) return CheckResult.flag("water-walking", 10);
        return CheckResult.PASS;
    }
}
