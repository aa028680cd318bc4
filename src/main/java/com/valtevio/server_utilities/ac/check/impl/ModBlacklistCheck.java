/*
 * On join, walks the mod names ClientModTracker holds for the player's UUID and flags, with 20 as
 * the second argument, on the first name ForbiddenClientMods rejects. Any later forbidden names
 * are not reported, and an empty list passes.
 */
package com.valtevio.server_utilities.ac.check.impl;

import com.valtevio.server_utilities.ac.check.CheckContext;
import com.valtevio.server_utilities.ac.check.CheckResult;
import com.valtevio.server_utilities.ac.check.CheckType;
import com.valtevio.server_utilities.ac.check.ICheck;
import com.valtevio.server_utilities.ac.client.ClientModTracker;
import com.valtevio.server_utilities.ac.client.ForbiddenClientMods;

import net.minecraft.server.level.ServerPlayer;

public class ModBlacklistCheck implements ICheck {
    @Override public CheckType type() { return CheckType.MOD_BLACKLIST; }
    @Override public boolean supportsJoin() { return true; }

    @Override
    public CheckResult onJoin(CheckContext ctx) {
        ServerPlayer p = ctx.player();
        for (String mod : ClientModTracker.getMods(p.getUUID())) {
            if (ForbiddenClientMods.isForbiddenMod(mod)) return CheckResult.flag("mod:" + mod, 20);
        }
        return CheckResult.PASS;
    }
}
