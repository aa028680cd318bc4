/*
 * On join, hands the player to ClientModEnforcer.onPlayerJoin; the check never flags from here.
 */
package com.valtevio.server_utilities.ac.check.impl;

import com.valtevio.server_utilities.ac.check.CheckContext;
import com.valtevio.server_utilities.ac.check.CheckResult;
import com.valtevio.server_utilities.ac.check.CheckType;
import com.valtevio.server_utilities.ac.check.ICheck;
import com.valtevio.server_utilities.ac.client.ClientModEnforcer;

public class ForbiddenModCheck implements ICheck {
    @Override
    public CheckType type() { return CheckType.FORBIDDEN_XRAY_MOD; }

    @Override
    public boolean supportsJoin() { return true; }

    @Override
    public CheckResult onJoin(CheckContext ctx) {
        // The check returns PASS no matter what this call does.
        ClientModEnforcer.onPlayerJoin(ctx.player());
        return CheckResult.PASS;
    }
}
