/*
 * Flags a player whose yaw jumps by more than the configured delta on several ticks in a row. Two
 * static maps keyed by player UUID are shared by every player's ticks: the yaw seen on the
 * previous tick and a count of consecutive large turns. A tick with a small turn sets the count
 * back to zero.
 */
package com.valtevio.server_utilities.ac.check.impl;

import com.valtevio.server_utilities.ac.AcConfig;
import com.valtevio.server_utilities.ac.check.CheckContext;
import com.valtevio.server_utilities.ac.check.CheckResult;
import com.valtevio.server_utilities.ac.check.CheckType;
import com.valtevio.server_utilities.ac.check.ICheck;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

/** Cambios bruscos de yaw del jugador. */
public class AimSnapCheck implements ICheck {
    /**
     * Consecutive large turns allowed; the fourth in a row is the first to flag.
     */
    private static final int MAX_SNAP = 3;
    /**
     * Yaw from each player's previous checked tick; absent until their first checked tick, which
     * only stores a value.
     */
    private static final Map<UUID, Float> LAST_YAW = new ConcurrentHashMap<>();
    /**
     * Consecutive over-delta ticks per player, reset to 0 by any smaller turn.
     */
    private static final Map<UUID, Integer> SNAP = new ConcurrentHashMap<>();

    @Override
    public CheckType type() { return CheckType.AIM_SNAP; }

    @Override
    public boolean supportsTick() { return true; }

    @Override
    public CheckResult onTick(CheckContext ctx) {
        ServerPlayer p = ctx.player();
        // These ticks return before reading or storing yaw, so the count and last yaw stay as they
        // were.
        if (p.isSpectator() || p.isDeadOrDying()) return CheckResult.PASS;
        float yaw = p.getYRot();
        Float last = LAST_YAW.get(p.getUUID());
        if (last != null) {
            // wrapDegrees takes the short way round, so 359 to 1 is a turn of 2.
            float diff = Math.abs(Mth.wrapDegrees(yaw - last));
            if (diff > AcConfig.INSTANCE.aimSnapMaxDelta.get()) {
                // merge starts an absent count at 1. The count is not cleared after flagging, so
                // every further large turn in the run flags as well, e.g. counts 4, 5, 6.
                int snap = SNAP.merge(p.getUUID(), 1, Integer::sum);
                // The yaw is stored before returning, so the next tick compares against this one.
                if (snap > MAX_SNAP) {
                    LAST_YAW.put(p.getUUID(), yaw);
                    return CheckResult.flag("aim-snap", 0);
                }
            } else {
                SNAP.put(p.getUUID(), 0);
            }
        }
        LAST_YAW.put(p.getUUID(), yaw);
        return CheckResult.PASS;
    }
}
