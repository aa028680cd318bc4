// Stand-in for Minecraft's Player: profile, inventory, ender chest, abilities, food, experience and menus.
package net.minecraft.world.entity.player;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    private final PlayerEnderChestContainer enderChest = new PlayerEnderChestContainer();
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    public AbstractContainerMenu containerMenu = inventoryMenu;
    public int experienceLevel;
    public float experienceProgress;
    public int totalExperience;

    protected Player(Level level, GameProfile profile) {
        super(level);
        this.profile = profile;
    }

    public abstract boolean isCreative();
    public abstract boolean isSpectator();

    public GameProfile getGameProfile() { return profile; }
    @Override public UUID getUUID() { return profile.getId(); }
    @Override public Component getName() { return Component.literal(profile.getName()); }
    public Inventory getInventory() { return inventory; }
    public PlayerEnderChestContainer getEnderChestInventory() { return enderChest; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    @Override public ItemStack getMainHandItem() { return inventory.getSelected(); }
    @Override public ItemStack getOffhandItem() { return inventory.offhand.get(0); }
    public void onUpdateAbilities() { }

    /**
     * Adds no level-up sound, which Minecraft plays at multiples of five levels.
     */
    public void giveExperienceLevels(int levels) {
        experienceLevel += levels;
        if (experienceLevel < 0) {
            experienceLevel = 0;
            experienceProgress = 0.0f;
            totalExperience = 0;
        }
    }

    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }
}
