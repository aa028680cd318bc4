// Stand-in for Minecraft's ChestMenu: rows of nine slots over a container.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;

    public ChestMenu(int containerId, Container container, int rows) {
        super(containerId);
        if (container.getContainerSize() < rows * 9) throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + rows * 9);
        this.container = container;
    }

    /**
     * The inventory is ignored here; Minecraft adds the player's slots from it.
     */
    public static ChestMenu threeRows(int id, Inventory inventory, Container container) { return new ChestMenu(id, container, 3); }
    public static ChestMenu sixRows(int id, Inventory inventory, Container container) { return new ChestMenu(id, container, 6); }

    @Override public Container getContainer() { return container; }
}
