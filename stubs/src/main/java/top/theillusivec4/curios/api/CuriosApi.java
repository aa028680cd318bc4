// Stand-in for the Curios API (the Curios mod): per-entity curio slots, added by the console's curio verb.
package top.theillusivec4.curios.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class CuriosApi {
    private static final Map<UUID, Handler> INVENTORIES = new ConcurrentHashMap<>();

    private CuriosApi() {}

    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        // Always present, creating an empty inventory keyed by UUID, unlike Curios, which gives
        // empty for entities without a curios inventory.
        return Optional.of(INVENTORIES.computeIfAbsent(entity.getUUID(), id -> new Handler()));
    }

    /** Gives the entity one more slot of the type, holding the stack. */
    public static void addSlot(LivingEntity entity, String type, ItemStack stack) {
        // Curios has no such method; here slots exist only once added this way.
        INVENTORIES.computeIfAbsent(entity.getUUID(), id -> new Handler()).types.computeIfAbsent(type, t -> new Stacks()).stacks.add(stack);
    }

    private static final class Handler implements ICuriosItemHandler {
        final Map<String, Stacks> types = new LinkedHashMap<>();

        @Override public Map<String, ICurioStacksHandler> getCurios() { return new LinkedHashMap<>(types); }
        @Override public Optional<ICurioStacksHandler> getStacksHandler(String id) { return Optional.ofNullable(types.get(id)); }
    }

    private static final class Stacks implements ICurioStacksHandler, IDynamicStackHandler {
        final List<ItemStack> stacks = new ArrayList<>();

        @Override public IDynamicStackHandler getStacks() { return this; }
        @Override public int getSlots() { return stacks.size(); }
        @Override public ItemStack getStackInSlot(int slot) { return stacks.get(slot); }
        @Override public void setStackInSlot(int slot, ItemStack stack) { stacks.set(slot, stack); }
        @Override public String toString() { return stacks.toString(); }
    }
}
