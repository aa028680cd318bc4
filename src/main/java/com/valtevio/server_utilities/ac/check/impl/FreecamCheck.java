/*
 * Tracks how long a player's body stays in place and uses that, with the distance from the
 * player's position to the broken block's centre, to flag breaks. onTick keeps the still-tick
 * count in PlayerData, which onBlockBreak and the combat heuristics read. A break is tested in
 * turn for plain excess reach, for a far break while standing still, and for a far break while
 * standing still inside solid blocks; the first match decides.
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
import net.minecraft.world.phys.Vec3;

/**
 * Minado con el bloque muy lejos del jugador.
 * El umbral de alcance se multiplica por lagMultiplier.
 */
public class FreecamCheck implements ICheck {
    /** Movimiento mínimo (~0.04 bloques) para considerar que el cuerpo se movió. */
    private static final double BODY_MOVE_EPS = 0.04;

    @Override
    public CheckType type() { return CheckType.FREECAM; }

    @Override
    public boolean supportsTick() { return true; }

    @Override
    public boolean supportsBlockBreak() { return true; }

    /**
     * Updates the shared still-tick count on every tick and never flags.
     */
    @Override
    public CheckResult onTick(CheckContext ctx) {
        PlayerData d = ctx.data();
        Vec3 pos = ctx.player().position();
        Vec3 last = d.lastPosition();
        // Squared distances avoid a square root; 0.04 squared is 0.0016. Any larger move restarts
        // the count at zero.
        if (last.distanceToSqr(pos) > BODY_MOVE_EPS * BODY_MOVE_EPS) {
            d.resetStillTicks();
        } else {
            d.incrementStillTicks();
        }
        return CheckResult.PASS;
    }

    @Override
    public CheckResult onBlockBreak(CheckContext ctx, BlockPos blockPos) {
        ServerPlayer p = ctx.player();
        PlayerData d = ctx.data();
        // Breaks outside a ServerLevel pass with no checks at all.
        if (!(p.level() instanceof ServerLevel level)) return CheckResult.PASS;

        // Measured from the player's position, not the eye, to the centre of the block.
        double dist = p.position().distanceTo(Vec3.atCenterOf(blockPos));
        double lag = AcConfig.INSTANCE.lagMultiplier.get();
        // E.g. a limit of 6 with a multiplier of 1.5 allows 9 blocks.
        double maxBreak = AcConfig.INSTANCE.freecamMaxBreakDistance.get() * lag;

        // Reach alone flags, whether or not the player has been still.
        if (dist > maxBreak) {
            return CheckResult.flag("reach dist=" + String.format("%.2f", dist), 14);
        }

        int stillMin = AcConfig.INSTANCE.freecamStillTicksMin.get();
        double extreme = AcConfig.INSTANCE.freecamExtremeDistance.get();
        // Needs both stillness and a distance past the extreme threshold; a still player breaking
        // nearby passes.
        if (d.stillTicks() >= stillMin && dist > extreme) {
            return CheckResult.flag("stillBreak dist=" + String.format("%.2f", dist), 12);
        }

        BlockState self = level.getBlockState(p.blockPosition());
        BlockState above = level.getBlockState(p.blockPosition().above());
        // Both the block at the player's position and the one above must render solid, after 20
        // more still ticks than the previous test, with the extreme distance lowered by half a
        // block.
        if (d.stillTicks() >= stillMin + 20
            && self.isSolidRender(level, p.blockPosition())
            && above.isSolidRender(level, p.blockPosition().above())
            && dist > extreme - 0.5) {
            return CheckResult.flag("insideBlockBreak dist=" + String.format("%.2f", dist), 10);
        }
        return CheckResult.PASS;
    }
}
