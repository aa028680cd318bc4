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
        // CheckRunner records the break before the checks run, so the current break counts
        // toward the limit.
        // Strictly greater: exactly reaching the limit passes.
        if (d.breaksThisSecond() > AcConfig.INSTANCE.fastBreakMaxPerSecond.get()) {
            return CheckResult.flag("breaks " + d.breaksThisSecond() + "/s", 0);
        }
        return CheckResult.PASS;
    }
}
