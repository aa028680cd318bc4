/*
 * Flags a player who breaks a long run of blocks, each next to the previous one along X or Z at
 * the same height. Two static maps keyed by player UUID hold the last broken position and the
 * current run length. Any break that does not continue the run sets the length back to zero.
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

import net.minecraft.core.BlockPos;

/** Secuencia de bloques en linea recta (branch mining suspiciosamente regular). */
public class BranchMiningCheck implements ICheck {
    /**
     * Each player's previous broken block; absent before their first break, which only stores it.
     */
    private static final Map<UUID, BlockPos> LAST_POS = new ConcurrentHashMap<>();
    /**
     * Adjacent same-height steps in the current run, reset to 0 by any other kind of step.
     */
    private static final Map<UUID, Integer> STREAK = new ConcurrentHashMap<>();

    @Override
    public CheckType type() { return CheckType.BRANCH_MINING; }

    @Override
    public boolean supportsBlockBreak() { return true; }

    @Override
    public CheckResult onBlockBreak(CheckContext ctx, BlockPos pos) {
        UUID id = ctx.player().getUUID();
        BlockPos last = LAST_POS.get(id);
        if (last != null) {
            // Exactly one of X or Z moves by one while the other is unchanged, so (10,64,5) to
            // (10,64,6) counts but the diagonal (11,64,6) does not.
            boolean sameRow = (pos.getX() == last.getX() && Math.abs(pos.getZ() - last.getZ()) == 1)
                || (pos.getZ() == last.getZ() && Math.abs(pos.getX() - last.getX()) == 1);
            if (sameRow && pos.getY() == last.getY()) {
                // Counts steps, not blocks: a run of 7 blocks in a line gives 6.
                int streak = STREAK.merge(id, 1, Integer::sum);
                // With a limit of 5, the sixth step (seventh block) flags, and each further step
                // flags too because the count is not reset.
                if (streak > AcConfig.INSTANCE.branchMiningMaxStreak.get()) {
                    LAST_POS.put(id, pos);
                    return CheckResult.flag("branch-mine streak " + streak, 0);
                }
            } else {
                STREAK.put(id, 0);
            }
        }
        // Also stored when flagging, so the next break is compared with this one.
        LAST_POS.put(id, pos);
        return CheckResult.PASS;
    }
}
