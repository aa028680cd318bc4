/*
 * Each tick counts consecutive ticks in which both the feet block and the head block suffocate.
 * Any exempt state, or a tick outside blocks, zeroes the count. At phaseMaxTicks it flags, but a
 * player moving slower horizontally than phaseMinHorizontalSpeed gets phaseExtraTicks more first.
 */
package com.valtevio.server_utilities.ac.check.impl;

import com.valtevio.server_utilities.ac.AcConfig;
import com.valtevio.server_utilities.ac.check.CheckContext;
import com.valtevio.server_utilities.ac.check.CheckResult;
import com.valtevio.server_utilities.ac.check.CheckType;
import com.valtevio.server_utilities.ac.check.ICheck;
import com.valtevio.server_utilities.ac.player.PlayerData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

/** 穿墙: 玩家连续 N tick 站在会窒息的方块里 (头/脚都嵌入), 且不在水/岩浆/坐骑. */
public class PhaseCheck implements ICheck {
    @Override public CheckType type() { return CheckType.PHASE; }
    @Override public boolean supportsTick() { return true; }

    @Override
    public CheckResult onTick(CheckContext ctx) {
        ServerPlayer p = ctx.player();
        PlayerData d = ctx.data();
        long tick = ctx.serverTick();
        // A player not in a server level passes without touching the counter, unlike every other
        // early exit.
        if (!(p.level() instanceof ServerLevel level)) return CheckResult.PASS;
        if (p.isSpectator()) {
            d.setPhaseTicks(0);
            return CheckResult.PASS;
        }
        // Here a joinTick of 0 is not special: grace then ends spawnGraceTicks after server tick
        // 0.
        if (tick - d.joinTick() < AcConfig.INSTANCE.spawnGraceTicks.get()) {
            d.setPhaseTicks(0);
            return CheckResult.PASS;
        }
        if (!d.hasVoluntaryMove()) {
            d.setPhaseTicks(0);
            return CheckResult.PASS;
        }
        if (p.isPassenger() || p.isInWater() || p.isInLava() || p.isFallFlying() || p.isSwimming()) {
            d.setPhaseTicks(0);
            return CheckResult.PASS;
        }
        BlockPos bp = p.blockPosition();
        BlockState feet = level.getBlockState(bp);
        BlockState head = level.getBlockState(bp.above());
        // 穿墙 = 脚和头都嵌在会窒息的方块里
        boolean inside = feet.isSuffocating(level, bp) && head.isSuffocating(level, bp.above());
        if (!inside) { d.setPhaseTicks(0); return CheckResult.PASS; }
        // The count is stored before the limit test, so it keeps growing while the player stays
        // inside.
        int ticks = d.phaseTicks() + 1;
        d.setPhaseTicks(ticks);
        int maxTicks = AcConfig.INSTANCE.phaseMaxTicks.get();
        if (ticks < maxTicks) return CheckResult.PASS;
        // Only the x and z velocity count here; vertical motion is ignored.
        double hSpeed = Math.hypot(p.getDeltaMovement().x, p.getDeltaMovement().z);
        // 低速时多给一截容忍 (phaseExtraTicks)
        if (hSpeed < AcConfig.INSTANCE.phaseMinHorizontalSpeed.get() && ticks < maxTicks + AcConfig.INSTANCE.phaseExtraTicks.get()) {
            return CheckResult.PASS;
        }
        return CheckResult.flag("inside blocks ticks=" + ticks + " hSpeed=" + String.format("%.2f", hSpeed), 6);
    }
}
