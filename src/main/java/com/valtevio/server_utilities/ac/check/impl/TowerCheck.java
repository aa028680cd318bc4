/*
 * Flags block placement faster than the configured per-second limit, reading the count that the
 * player's data keeps for the current second.
 */
package com.valtevio.server_utilities.ac.check.impl;

import com.valtevio.server_utilities.ac.AcConfig;
import com.valtevio.server_utilities.ac.check.CheckContext;
import com.valtevio.server_utilities.ac.check.CheckResult;
import com.valtevio.server_utilities.ac.check.CheckType;
import com.valtevio.server_utilities.ac.check.ICheck;
import com.valtevio.server_utilities.ac.player.PlayerData;

import net.minecraft.core.BlockPos;

public class TowerCheck implements ICheck {

    @Override
    public CheckType type() { return CheckType.TOWER; }

    @Override
    public boolean supportsBlockPlace() { return true; }

    @Override
    public CheckResult onBlockPlace(CheckContext ctx, BlockPos pos) {
        PlayerData data = ctx.data();
        // CheckRunner records the place in its whole-second bucket before the checks run.
        int max = AcConfig.INSTANCE.towerMaxPerSecond.get();
        // The test is strictly greater than: with a limit of 10, the tenth place in a second
        // passes and the eleventh flags.
        if (data.placesThisSecond() > max) {
            return CheckResult.flag("places " + data.placesThisSecond() + "/s", 0);
        }
        return CheckResult.PASS;
    }
}
