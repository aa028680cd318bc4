/*
 * On join, walks the channels ClientModTracker lists for the player's UUID and flags the first one
 * ForbiddenClientMods reports as forbidden; with no listed channels the player passes.
 */
package com.valtevio.server_utilities.ac.check.impl;

import com.valtevio.server_utilities.ac.check.CheckContext;
import com.valtevio.server_utilities.ac.check.CheckResult;
import com.valtevio.server_utilities.ac.check.CheckType;
import com.valtevio.server_utilities.ac.check.ICheck;
import com.valtevio.server_utilities.ac.client.ClientModTracker;
import com.valtevio.server_utilities.ac.client.ForbiddenClientMods;

import net.minecraft.server.level.ServerPlayer;

public class ChannelBlacklistCheck implements ICheck {
    @Override
    public CheckType type() { return CheckType.CHANNEL_BLACKLIST; }

    @Override
    public boolean supportsJoin() { return true; }

    @Override
    public CheckResult onJoin(CheckContext ctx) {
        ServerPlayer p = ctx.player();
        for (String channel : ClientModTracker.getChannels(p.getUUID())) {
            if (ForbiddenClientMods.isForbiddenChannel(channel)) {
                // Returns at the first match, so only one forbidden channel is named even if
                // several are present.
                return CheckResult.flag("channel:" + channel, 15);
            }
        }
        return CheckResult.PASS;
    }
}
