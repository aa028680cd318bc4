/*
 * When the vanilla-only setting is on, disconnects a joining player whose client brand is anything
 * other than vanilla, and returns a flag carrying that brand.
 */
package com.valtevio.server_utilities.ac.check.impl;

import com.valtevio.server_utilities.ac.AcConfig;
import com.valtevio.server_utilities.ac.check.CheckContext;
import com.valtevio.server_utilities.ac.check.CheckResult;
import com.valtevio.server_utilities.ac.check.CheckType;
import com.valtevio.server_utilities.ac.check.ICheck;
import com.valtevio.server_utilities.ac.client.ClientProbe;
import com.valtevio.server_utilities.config.Lang;

import net.minecraft.server.level.ServerPlayer;

public class VanillaOnlyCheck implements ICheck {

    @Override
    public CheckType type() { return CheckType.VANILLA_ONLY; }

    @Override
    public boolean supportsJoin() { return true; }

    @Override
    public CheckResult onJoin(CheckContext ctx) {
        if (!AcConfig.INSTANCE.vanillaOnly.get()) return CheckResult.PASS;
        ServerPlayer player = ctx.player();
        String brand = ClientProbe.getBrand(player);
        // The comparison ignores case, so "Vanilla" passes; getBrand answers "unknown" rather than
        // null when it finds no brand, so an unreadable brand also leads to a disconnect here.
        if (brand != null && !brand.equalsIgnoreCase("vanilla")) {
            player.connection.disconnect(Lang.component("ac.kick_vanilla_only"));
            return CheckResult.flag("brand=" + brand, 0);
        }
        return CheckResult.PASS;
    }
}
