// Stand-in for Minecraft's BlockTags: the vanilla ore tags and their members.
package net.minecraft.tags;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Tag members are fixed in this stub. In the game they come from data packs and can be changed.
 */
public final class BlockTags {
    public static final TagKey<Block> COAL_ORES = tag("coal_ores", "coal_ore", "deepslate_coal_ore");
    public static final TagKey<Block> IRON_ORES = tag("iron_ores", "iron_ore", "deepslate_iron_ore");
    public static final TagKey<Block> GOLD_ORES = tag("gold_ores", "gold_ore", "deepslate_gold_ore", "nether_gold_ore");
    public static final TagKey<Block> DIAMOND_ORES = tag("diamond_ores", "diamond_ore", "deepslate_diamond_ore");
    public static final TagKey<Block> COPPER_ORES = tag("copper_ores", "copper_ore", "deepslate_copper_ore");
    public static final TagKey<Block> EMERALD_ORES = tag("emerald_ores", "emerald_ore", "deepslate_emerald_ore");
    public static final TagKey<Block> LAPIS_ORES = tag("lapis_ores", "lapis_ore", "deepslate_lapis_ore");
    public static final TagKey<Block> REDSTONE_ORES = tag("redstone_ores", "redstone_ore", "deepslate_redstone_ore");

    private BlockTags() {}

    private static TagKey<Block> tag(String name, String... members) {
        Set<ResourceLocation> ids = Arrays.stream(members).map(ResourceLocation::withDefaultNamespace).collect(Collectors.toUnmodifiableSet());
        return new TagKey<>(ResourceLocation.withDefaultNamespace(name), ids);
    }
}
