package com.valtevio.server_utilities.ac.check.impl;

import com.valtevio.server_utilities.ac.AcConfig;
import com.valtevio.server_utilities.ac.check.CheckContext;
import com.valtevio.server_utilities.ac.check.CheckResult;
import com.valtevio.server_utilities.ac.check.CheckType;
import com.valtevio.server_utilities.ac.check.ICheck;
import com.valtevio.server_utilities.ac.player.PlayerData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

/** Totem en mano con delay inhumano tras recibir daño con poca vida. */
public class AutoTotemCheck implements ICheck {

    @Override
    public CheckType type() { return CheckType.AUTO_TOTEM; }

    @Override
    public boolean supportsTick() { return true; }

    @Override
    public CheckResult onTick(CheckContext ctx) {
        ServerPlayer p = ctx.player();
        // Above 4 health (two hearts) nothing is checked or recorded.
        if (p.getHealth() > 4f) return CheckResult.PASS;
        boolean hasTotem = p.getMainHandItem().is(Items.TOTEM_OF_UNDYING) || p.getOffhandItem().is(Items.TOTEM_OF_UNDYING);
        PlayerData d = ctx.data();
        // A lastHurtTick of 0 is read as never hurt.
        if (hasTotem && d.lastHurtTick() > 0) {
            // Ticks count 50 ms each at 20 ticks per second, so a hurt 3 ticks ago gives 150 ms.
            long elapsedMs = (ctx.serverTick() - d.lastHurtTick()) * 50L;
            if (elapsedMs < AcConfig.INSTANCE.autoTotemMaxMs.get()) {
                return CheckResult.flag("totem reaction ms=" + elapsedMs, 12);
            }
        }
        // Recorded after the comparison, as the tick the hurt began, and only while no totem is
        // held, so a totem already in hand when hurt is no reaction.
        if (p.hurtTime > 0 && !hasTotem) d.onHurt(ctx.serverTick() - (p.hurtDuration - p.hurtTime));
        return CheckResult.PASS;
    }
}
