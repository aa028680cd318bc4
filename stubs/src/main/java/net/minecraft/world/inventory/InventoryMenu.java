// Stand-in for Minecraft's InventoryMenu: the player's own menu with its 2x2 crafting grid.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractContainerMenu {
    private final Inventory inventory;
    private final CraftingContainer craftSlots = new Grid();

    public InventoryMenu(Inventory inventory) {
        super(0);
        this.inventory = inventory;
    }

    public CraftingContainer getCraftSlots() { return craftSlots; }
    /**
     * Returns the player's inventory; Minecraft's InventoryMenu has no getContainer.
     */
    @Override public Container getContainer() { return inventory; }

    private static final class Grid extends SimpleContainer implements CraftingContainer {
        Grid() { super(4); }
    }
}
