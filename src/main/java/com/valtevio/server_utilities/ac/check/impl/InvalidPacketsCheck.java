/*
 * Flags a player who sends too many packets within one server tick, reading the per-tick count
 * kept in that player's data and reporting it under the packet-spam check type.
 */
package com.valtevio.server_utilities.ac.check.impl;

import com.valtevio.server_utilities.ac.check.CheckContext;
import com.valtevio.server_utilities.ac.check.CheckResult;
import com.valtevio.server_utilities.ac.check.CheckType;
import com.valtevio.server_utilities.ac.check.ICheck;
import com.valtevio.server_utilities.ac.player.PlayerData;

public class InvalidPacketsCheck implements ICheck {
    /**
     * The count must exceed 25 packets in one tick to flag; exactly 25 passes.
     */
    private static final int PACKET_SPAM_PER_TICK = 25;

    @Override public CheckType type() { return CheckType.PACKET_SPAM; }
    @Override public boolean supportsTick() { return true; }

    @Override
    public CheckResult onTick(CheckContext ctx) {
        PlayerData d = ctx.data();
        // For example, 26 packets in a tick returns a flag with the detail "packets=26/tick" and
        // the value 10; any count up to the limit falls through to PASS.
        if (d.packetsThisTick() > PACKET_SPAM_PER_TICK) return CheckResult.flag("packets=" + d.packetsThisTick() + "/tick", 10);
        return CheckResult.PASS;
    }
}
