// Stand-in for Minecraft's Items: the item types the console can give (every block also has its item).
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item AIR = new Item();
    public static final Item DIAMOND = new Item();
    public static final Item GOLD_INGOT = new Item();
    public static final Item IRON_INGOT = new Item();
    public static final Item EMERALD = new Item();
    public static final Item APPLE = new Item();
    public static final Item BREAD = new Item();
    public static final Item STICK = new Item();
    public static final Item TORCH = new Item();
    public static final Item ENDER_PEARL = new Item();
    public static final Item TOTEM_OF_UNDYING = new Item();
    public static final Item SHIELD = new Item();
    public static final Item ELYTRA = new Item();
    public static final Item DIAMOND_SWORD = new Item();
    public static final Item DIAMOND_PICKAXE = new Item();
    public static final Item DIAMOND_HELMET = new Item();
    public static final Item DIAMOND_CHESTPLATE = new Item();
    public static final Item DIAMOND_LEGGINGS = new Item();
    public static final Item DIAMOND_BOOTS = new Item();

    private Items() {}

    /**
     * Registration waits for this call, which must follow block registration; Minecraft registers
     * each item as its field is set, and uses block items.
     */
    public static void bootstrap() {
        for (var f : Items.class.getFields()) {
            try {
                BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(f.getName().toLowerCase()), (Item) f.get(null));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        for (ResourceLocation block : BuiltInRegistries.BLOCK.keySet()) {
            if (!BuiltInRegistries.ITEM.containsKey(block)) BuiltInRegistries.ITEM.register(block, new Item());
        }
    }
}
