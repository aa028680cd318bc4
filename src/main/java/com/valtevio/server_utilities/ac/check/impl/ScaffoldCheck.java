/*
 * On each placement, exempt states and any block not under the airborne player's feet reset the
 * scaffold streak. Otherwise the yaw, server tick and scaffoldMinTurnDeg go to
 * PlayerData.noteScaffoldPlace, and its returned streak flags once it reaches scaffoldMinStreak.
 */
package com.valtevio.server_utilities.ac.check.impl;

import com.valtevio.server_utilities.ac.AcConfig;
import com.valtevio.server_utilities.ac.check.CheckContext;
import com.valtevio.server_utilities.ac.check.CheckResult;
import com.valtevio.server_utilities.ac.check.CheckType;
import com.valtevio.server_utilities.ac.check.ICheck;
import com.valtevio.server_utilities.ac.player.PlayerData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/** 脚手架: 向下方连续放块时视角转身速率过高 (快速甩头式搭方块). */
public class ScaffoldCheck implements ICheck {
    @Override public CheckType type() { return CheckType.SCAFFOLD; }
    @Override public boolean supportsBlockPlace() { return true; }

    @Override
    public CheckResult onBlockPlace(CheckContext ctx, BlockPos pos) {
        ServerPlayer p = ctx.player();
        PlayerData d = ctx.data();
        if (p.isCreative() || p.isSpectator() || p.getAbilities().flying || p.isFallFlying() || p.isInWater() || p.isInLava()) {
            d.resetScaffoldStreak();
            return CheckResult.PASS;
        }
        // 仅在空中把方块放在自己脚下 (下方 1~2 格) 才算脚手架
        boolean underFeet = !p.onGround()
                && pos.getY() < p.getBlockY()
                && pos.getY() >= p.getBlockY() - 2;
        if (!underFeet) {
            d.resetScaffoldStreak();
            return CheckResult.PASS;
        }
        // How turn angle and timing build the streak is decided inside PlayerData; this check only
        // compares the returned count.
        int streak = d.noteScaffoldPlace(p.getYRot(), ctx.serverTick(), AcConfig.INSTANCE.scaffoldMinTurnDeg.get());
        if (streak >= AcConfig.INSTANCE.scaffoldMinStreak.get())
            return CheckResult.flag("scaffold fast-turn x" + streak, 6);
        return CheckResult.PASS;
    }
}
