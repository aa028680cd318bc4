// Stand-in for Minecraft's Inventory: 36 main slots, 4 armour slots (feet first) and the offhand.
package net.minecraft.world.entity.player;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    public int selected;

    @Override public int getContainerSize() { return 41; }

    @Override
    public ItemStack getItem(int slot) {
        if (slot < 36) return items.get(slot);
        // Any slot from 40 up gives the offhand here; Minecraft gives an empty stack past slot 40.
        return slot < 40 ? armor.get(slot - 36) : offhand.get(0);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Slots past 40 overwrite the offhand here; Minecraft ignores them.
        if (slot < 36) items.set(slot, stack);
        else if (slot < 40) armor.set(slot - 36, stack);
        else offhand.set(0, stack);
    }

    @Override public void clearContent() { for (int i = 0; i < 41; i++) setItem(i, ItemStack.EMPTY); }

    /** Puts the stack into the first empty main slot; false when full. */
    public boolean add(ItemStack stack) {
        // Never merges with matching stacks or splits the stack, unlike Minecraft's add.
        for (int i = 0; i < 36; i++) {
            if (items.get(i).isEmpty()) {
                items.set(i, stack);
                return true;
            }
        }
        return false;
    }

    public ItemStack getSelected() { return items.get(selected); }

    /** Slot bytes: 0-35 main, 100-103 armour (feet to head), 150 offhand. */
    public ListTag save(ListTag list, HolderLookup.Provider registries) {
        for (int i = 0; i < 41; i++) {
            if (getItem(i).isEmpty()) continue;
            int slot = i < 36 ? i : i < 40 ? 100 + i - 36 : 150;
            CompoundTag entry = new CompoundTag();
            entry.putByte("Slot", (byte) slot);
            list.add((Tag) getItem(i).save(registries, entry));
        }
        return list;
    }

    public void load(ListTag list, HolderLookup.Provider registries) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            int slot = entry.getByte("Slot") & 255;
            ItemStack stack = ItemStack.parse(registries, entry).orElse(ItemStack.EMPTY);
            if (slot < 36) items.set(slot, stack);
            else if (slot >= 100 && slot < 104) armor.set(slot - 100, stack);
            else if (slot == 150) offhand.set(0, stack);
        }
    }
}
