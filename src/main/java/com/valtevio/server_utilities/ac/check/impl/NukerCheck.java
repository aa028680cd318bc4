package com.valtevio.server_utilities.ac.check.impl;

import com.valtevio.server_utilities.ac.AcConfig;
import com.valtevio.server_utilities.ac.check.CheckContext;
import com.valtevio.server_utilities.ac.check.CheckResult;
import com.valtevio.server_utilities.ac.check.CheckType;
import com.valtevio.server_utilities.ac.check.ICheck;
import com.valtevio.server_utilities.ac.player.PlayerData;

import net.minecraft.core.BlockPos;

public class NukerCheck implements ICheck {
    @Override public CheckType type() { return CheckType.NUKER; }
    @Override public boolean supportsBlockBreak() { return true; }

    @Override
    public CheckResult onBlockBreak(CheckContext ctx, BlockPos pos) {
        PlayerData d = ctx.data();
        // PlayerData counts breaks per whole second; CheckRunner records each break before the
        // checks run.
        // The count must exceed nukerMaxPerSecond; a count equal to the limit passes.
        if (d.breaksThisSecond() > AcConfig.INSTANCE.nukerMaxPerSecond.get()) return CheckResult.flag("breaks " + d.breaksThisSecond() + "/s", 0);
        return CheckResult.PASS;
    }
}
