/*
 * Flags any block break where the block found at the broken position in the player's level is
 * bedrock; every other block passes.
 */
package com.valtevio.server_utilities.ac.check.impl;

import com.valtevio.server_utilities.ac.check.CheckContext;
import com.valtevio.server_utilities.ac.check.CheckResult;
import com.valtevio.server_utilities.ac.check.CheckType;
import com.valtevio.server_utilities.ac.check.ICheck;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BedrockBreakCheck implements ICheck {
    @Override
    public CheckType type() { return CheckType.BEDROCK_BREAK; }

    @Override
    public boolean supportsBlockBreak() { return true; }

    @Override
    public CheckResult onBlockBreak(CheckContext ctx, BlockPos pos) {
        ServerPlayer p = ctx.player();
        BlockState state = p.level().getBlockState(pos);
        // Compares the block type only, so any bedrock state matches.
        if (state.getBlock() == Blocks.BEDROCK) {
            return CheckResult.flag("bedrock-break", 0);
        }
        return CheckResult.PASS;
    }
}
