package com.valtevio.server_utilities.ac.check.impl;

import com.valtevio.server_utilities.ac.AcConfig;
import com.valtevio.server_utilities.ac.check.CheckContext;
import com.valtevio.server_utilities.ac.check.CheckResult;
import com.valtevio.server_utilities.ac.check.CheckType;
import com.valtevio.server_utilities.ac.check.ICheck;
import com.valtevio.server_utilities.ac.player.PlayerData;

import net.minecraft.core.BlockPos;

/**
 * Counts breaks per one-second bucket derived from the server tick.
 */
public class FastBreakCheck implements ICheck {
    @Override
    public CheckType type() { return CheckType.FAST_BREAK; }

    @Override
    public boolean supportsBlockBreak() { return true; }

    @Override
    public CheckResult onBlockBreak(CheckContext ctx, BlockPos pos) {
        PlayerData d = ctx.data();
        // Tick 45 falls in second 2 (45 / 20 truncated).
        int second = (int) (ctx.serverTick() / 20);
        // Recorded before reading, so the current break counts toward the limit.
        d.onBlockBreak(second);
        // Strictly greater: exactly reaching the limit passes.
        if (d.breaksThisSecond() > AcConfig.INSTANCE.fastBreakMaxPerSecond.get()) {
            return CheckResult.flag("breaks " + d.breaksThisSecond() + "/s", 0);
        }
        return CheckResult.PASS;
    }
}
