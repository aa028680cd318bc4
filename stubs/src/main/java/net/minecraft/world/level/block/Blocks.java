// Stand-in for Minecraft's Blocks: the block types the host's worlds and the console use.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Blocks {
    public static final Block AIR = new Block(false, true, false);
    public static final Block STONE = solid();
    public static final Block DEEPSLATE = solid();
    public static final Block BEDROCK = solid();
    public static final Block DIRT = solid();
    public static final Block GRASS_BLOCK = solid();
    public static final Block COBBLESTONE = solid();
    public static final Block OAK_PLANKS = solid();
    public static final Block NETHERRACK = solid();
    public static final Block END_STONE = solid();
    /**
     * Not full here, so collision tests treat glass as open, unlike Minecraft, where glass
     * collides as a full cube.
     */
    public static final Block GLASS = new Block(false, false, false);
    public static final Block LADDER = new Block(false, false, true);
    public static final Block WATER = new Block(false, false, false);
    public static final Block LAVA = new Block(false, false, false);
    public static final Block COAL_ORE = solid();
    public static final Block IRON_ORE = solid();
    public static final Block GOLD_ORE = solid();
    public static final Block DIAMOND_ORE = solid();
    public static final Block DEEPSLATE_DIAMOND_ORE = solid();
    public static final Block COPPER_ORE = solid();
    public static final Block EMERALD_ORE = solid();
    public static final Block LAPIS_ORE = solid();
    public static final Block REDSTONE_ORE = solid();

    private Blocks() {}

    private static Block solid() { return new Block(true, false, false); }

    /** Registers every block above under minecraft:<lower-case field name>. */
    public static void bootstrap() {
        // Registered only when this runs; Minecraft registers each block as its field is set.
        for (var f : Blocks.class.getFields()) {
            try {
                BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(f.getName().toLowerCase()), (Block) f.get(null));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
