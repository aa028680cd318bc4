// Stand-in for Minecraft's Block: a block type with the shape properties the host's flat worlds need.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    /** full: a solid full cube; air: nothing; climbable: ladders. */
    final boolean full, air, climbable;
    private final BlockState state = new BlockState(this);

    public Block(boolean full, boolean air, boolean climbable) {
        this.full = full;
        this.air = air;
        this.climbable = climbable;
    }

    public BlockState defaultBlockState() { return state; }
    public boolean isFull() { return full; }
    public boolean isAir() { return air; }
    public boolean isClimbable() { return climbable; }
}
