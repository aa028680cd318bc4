/*
 * Flags a player on a server tick whose number equals the player's recorded last-move tick, and
 * reports it as a duplicate position tick.
 */
package com.valtevio.server_utilities.ac.check.impl;

import com.valtevio.server_utilities.ac.check.CheckContext;
import com.valtevio.server_utilities.ac.check.CheckResult;
import com.valtevio.server_utilities.ac.check.CheckType;
import com.valtevio.server_utilities.ac.check.ICheck;
import com.valtevio.server_utilities.ac.player.PlayerData;

public class TimerCheck implements ICheck {

    @Override
    public CheckType type() { return CheckType.TIMER; }

    @Override
    public boolean supportsTick() { return true; }

    @Override
    public CheckResult onTick(CheckContext ctx) {
        PlayerData data = ctx.data();
        long tick = ctx.serverTick();
        long last = data.lastMoveTick();
        // A last-move tick of zero or less is skipped, so a player with no recorded move cannot be
        // flagged by this test.
        if (last > 0 && tick == last) {
            return CheckResult.flag("duplicate position tick", 12);
        }
        return CheckResult.PASS;
    }
}
