// Stand-in for Minecraft's BlockState: a block in the world, with its shape properties.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;

public class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }
    public boolean is(Block other) { return block == other; }
    public boolean is(TagKey<Block> tag) { return tag.contains(BuiltInRegistries.BLOCK.getKey(block)); }
    public boolean isAir() { return block.isAir(); }
    public boolean canOcclude() { return block.isFull(); }
    /**
     * Each shape test here reads only the block's full flag, where Minecraft computes it from
     * shapes.
     */
    public boolean isSolidRender(BlockGetter level, BlockPos pos) { return block.isFull(); }
    public boolean isSuffocating(BlockGetter level, BlockPos pos) { return block.isFull(); }
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return block.isFull(); }
    @Override public String toString() { return BuiltInRegistries.BLOCK.getKey(block).toString(); }
}
