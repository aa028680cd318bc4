package com.valtevio.server_utilities.ac.check.impl;

import com.valtevio.server_utilities.ac.AcConfig;
import com.valtevio.server_utilities.ac.check.CheckContext;
import com.valtevio.server_utilities.ac.check.CheckResult;
import com.valtevio.server_utilities.ac.check.CheckType;
import com.valtevio.server_utilities.ac.check.ICheck;
import com.valtevio.server_utilities.ac.player.PlayerData;

import net.minecraft.core.BlockPos;

/** 矿石比例: 挖出的矿石占总挖掘比例 > 阈值 (需累计足够样本). 矿石按原版矿石方块标签计 (CheckRunner 统计). */
public class OreRatioCheck implements ICheck {
    @Override public CheckType type() { return CheckType.ORE_MINING_RATIO; }
    @Override public boolean supportsBlockBreak() { return true; }

    @Override
    public CheckResult onBlockBreak(CheckContext ctx, BlockPos pos) {
        PlayerData d = ctx.data();
        // CheckRunner adds every break to the total, ore or not, before the checks run.
        // No ratio is computed until minedTotal exceeds oreRatioMinTotal, so small samples never
        // flag and the division never sees zero.
        if (d.minedTotal() > AcConfig.INSTANCE.oreRatioMinTotal.get()) {
            double ratio = (double) d.minedOre() / d.minedTotal();
            // The message rounds to two decimals, e.g. 0.4567 becomes 46 / 100.0 = 0.46.
            if (ratio > AcConfig.INSTANCE.oreRatioMin.get()) return CheckResult.flag("ore-ratio " + Math.round(ratio * 100) / 100.0, 0);
        }
        return CheckResult.PASS;
    }
}
