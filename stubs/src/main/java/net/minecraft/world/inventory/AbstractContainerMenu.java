// Stand-in for Minecraft's AbstractContainerMenu: an open menu over a container, with the item on the cursor.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(int containerId) { this.containerId = containerId; }

    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { this.carried = stack; }

    /** The container whose slots the menu shows (for a chest menu, the chest part). */
    public abstract Container getContainer();
}
