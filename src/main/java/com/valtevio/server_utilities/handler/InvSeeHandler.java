/*
 * Mirrors a target player's inventory or ender chest into a chest menu for a viewer, then writes
 * back only the slots the viewer changed. Each open method fills a SimpleContainer from the live
 * player or from saved NBT through PlayerDataManager, opens a chest menu on it, and stores a
 * session keyed by viewer UUID with a snapshot of every slot. Every tenth server tick,
 * onServerTick checks whether each viewer still has that exact container open. When the container
 * is no longer open, or the viewer has gone, saveItemsBack compares each slot with the snapshot
 * and writes only the differing slots. Opening a new view first flushes the viewer's previous
 * session, so a viewer has at most one session at a time.
 */
package com.valtevio.server_utilities.handler;

import com.valtevio.server_utilities.config.InvseeConfig;
import com.valtevio.server_utilities.config.Lang;
import com.valtevio.server_utilities.manager.AccountManager;
import com.valtevio.server_utilities.manager.PlayerDataManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Inventory and ender chest viewer.
 * Opens a read/write mirror {@link Container} so the viewer can inspect an
 * online target's live inventory or an offline player's saved data. Changes
 * made in the container are written back once the viewer's menu is no longer
 * showing that container: only the slots the viewer changed, so what the
 * target did meanwhile is kept.
 *
 * Slot layout of the mirrored 54-slot inventory view:
 * <ul>
 *   <li>0-35  — player inventory (hotbar at 0-8, main at 9-35)</li>
 *   <li>36-39 — armor (head, chest, legs, feet)</li>
 *   <li>40    — offhand</li>
 *   <li>41-44 — crafting slots 1-4</li>
 *   <li>45    — held item (carried)</li>
 *   <li>46-53 — Curios slots, one per Curios slot (only if online)</li>
 * </ul>
 */
@EventBusSubscriber(modid = "server_utilities")
public class InvSeeHandler {

    /**
     * One open view. The curios list gives the source of display slots 46 onward, in list order.
     * opened holds a copy of every slot as the view was opened.
     */
    private record InvSeeSession(
            Container container, UUID targetUuid, String targetName,
            boolean isEnderChest, boolean targetOnline, List<CurioSlot> curios, List<ItemStack> opened) {}

    /**
     * Records where a display slot came from: the key from the Curios handler's map and the index
     * within that slot type's stacks, so saveCuriosBack can find the same place again.
     */
    private record CurioSlot(String identifier, int slotIndex) {}

    /**
     * Keyed by viewer UUID, so a put replaces any earlier entry for that viewer. The tick loop
     * removes finished sessions through this map's entry iterator.
     */
    private static final Map<UUID, InvSeeSession> OPEN_SESSIONS = new ConcurrentHashMap<>();
    /**
     * Counts only ticks that have at least one open session, and throttles the monitor to every
     * tenth such tick.
     */
    private static int tickCounter = 0;

    // ── Open methods ─────────────────────────────────────────────────────────

    public static void openInventory(ServerPlayer viewer, ServerPlayer target) {
        // Name and UUIDs are read before anything else, so the title and the session key do not
        // depend on the flush below.
        String targetName = target.getName().getString();
        UUID targetUuid = target.getUUID();
        UUID viewerUuid = viewer.getUUID();

        // Any earlier session for this viewer is written back and dropped first.
        closeEarlierSession(viewer);

        // 54 slots is six rows of nine, which matches ChestMenu.sixRows and the slot layout in the
        // class comment.
        SimpleContainer container = new SimpleContainer(54);

        // Player inventory main (0-35)
        for (int i = 0; i < 36; i++) {
            // Each stack is copied, so the viewer edits a detached mirror and the target's live
            // stacks are only touched at save-back.
            container.setItem(i, target.getInventory().items.get(i).copy());
        }
        // Armor (36-39)
        container.setItem(36, target.getInventory().armor.get(3).copy());
        // Vanilla armor lists hold feet at index 0 and head at 3, so the mapping is reversed here.
        // Display 36 gets index 3 (head) and 39 gets index 0 (feet); saveItemsBack uses the same
        // mapping.
        container.setItem(37, target.getInventory().armor.get(2).copy());
        container.setItem(38, target.getInventory().armor.get(1).copy());
        container.setItem(39, target.getInventory().armor.get(0).copy());
        // Offhand (40)
        container.setItem(40, target.getInventory().offhand.get(0).copy());
        // Crafting slots (41-44)
        for (int i = 0; i < 4; i++) {
            // These are the four slots of the 2x2 crafting grid in the target's own inventory
            // menu.
            container.setItem(41 + i, target.inventoryMenu.getCraftSlots().getItem(i).copy());
        }
        // Held item (45)
        container.setItem(45, target.containerMenu != null ? target.containerMenu.getCarried().copy() : ItemStack.EMPTY);

        // collectCurios fills display slots 46 onward and appends one CurioSlot per filled slot,
        // so list position n matches display slot 46+n.
        List<CurioSlot> curios = new ArrayList<>();
        collectCurios(target, container, curios);

        // The menu lambda captures this same container object, which lets the tick monitor
        // recognise it by identity.
        viewer.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> ChestMenu.sixRows(id, inv, container),
                Lang.component("invsee.inventory_title", "name", targetName)));
        // The snapshot is taken after every slot, curios included, has been filled. Any later
        // difference therefore reflects edits made inside the view.
        OPEN_SESSIONS.put(viewerUuid,
                new InvSeeSession(container, targetUuid, targetName, false, true, curios, opened(container)));
    }

    /**
     * Same flow as openInventory, with a 27-slot three-row view that maps one-to-one onto the
     * ender chest and has no curios.
     */
    public static void openEnderChest(ServerPlayer viewer, ServerPlayer target) {
        String targetName = target.getName().getString();
        UUID targetUuid = target.getUUID();
        UUID viewerUuid = viewer.getUUID();

        // Must run before the new session is stored; otherwise the put below would drop the
        // earlier session without saving it.
        closeEarlierSession(viewer);

        SimpleContainer container = new SimpleContainer(27);
        for (int i = 0; i < 27; i++) {
            container.setItem(i, target.getEnderChestInventory().getItem(i).copy());
        }

        viewer.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> ChestMenu.threeRows(id, inv, container),
                Lang.component("invsee.ender_chest_title", "name", targetName)));
        OPEN_SESSIONS.put(viewerUuid,
                new InvSeeSession(container, targetUuid, targetName, true, true, List.of(), opened(container)));
    }

    /**
     * Reads the target's saved data rather than a live player. If no data is found, the view opens
     * empty and its snapshot is all empty, so anything the viewer places counts as changed.
     */
    public static void openInventoryOffline(ServerPlayer viewer, MinecraftServer server,
                                             UUID targetUuid, String targetName) {
        UUID viewerUuid = viewer.getUUID();
        closeEarlierSession(viewer);

        // A null result is handled below by leaving the container empty.
        CompoundTag playerData = PlayerDataManager.loadRealPlayerDataAt(
                resolveOfflineDataDir(), targetUuid);
        SimpleContainer container = new SimpleContainer(54);
        if (playerData != null) {
            PlayerDataManager.fillContainerFromNbtInventory(
                    playerData, container, server.registryAccess());
        }

        viewer.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> ChestMenu.sixRows(id, inv, container),
                Lang.component("invsee.inventory_title_offline", "name", targetName)));
        // targetOnline is false and the curios list is empty, so a save-back never touches Curios
        // for this session.
        OPEN_SESSIONS.put(viewerUuid,
                new InvSeeSession(container, targetUuid, targetName, false, false, List.of(), opened(container)));
    }

    /**
     * Ender chest version of openInventoryOffline, with the same empty-view behaviour when no
     * saved data is found.
     */
    public static void openEnderChestOffline(ServerPlayer viewer, MinecraftServer server,
                                              UUID targetUuid, String targetName) {
        UUID viewerUuid = viewer.getUUID();
        closeEarlierSession(viewer);

        CompoundTag playerData = PlayerDataManager.loadRealPlayerDataAt(
                resolveOfflineDataDir(), targetUuid);
        SimpleContainer container = new SimpleContainer(27);
        if (playerData != null) {
            PlayerDataManager.fillContainerFromNbtEnderItems(
                    playerData, container, server.registryAccess());
        }

        viewer.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> ChestMenu.threeRows(id, inv, container),
                Lang.component("invsee.ender_chest_title_offline", "name", targetName)));
        OPEN_SESSIONS.put(viewerUuid,
                new InvSeeSession(container, targetUuid, targetName, true, false, List.of(), opened(container)));
    }

    // ── Tick monitor ─────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Returning before the increment keeps the counter frozen while nobody is viewing.
        if (OPEN_SESSIONS.isEmpty()) return;
        tickCounter++;
        // Runs on counter values 10, 20, 30 and so on, which is twice a second at the normal 20
        // ticks per second.
        if (tickCounter % 10 != 0) return;

        MinecraftServer server = event.getServer();
        Iterator<Map.Entry<UUID, InvSeeSession>> it = OPEN_SESSIONS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, InvSeeSession> entry = it.next();
            UUID viewerUuid = entry.getKey();
            InvSeeSession session = entry.getValue();

            // A null result means the viewer is no longer on the player list.
            ServerPlayer viewer = server.getPlayerList().getPlayer(viewerUuid);
            // Viewer logged out: the session is written back and dropped.
            if (viewer == null) { saveItemsBack(session, server, null); it.remove(); continue; }

            // Still browsing this session — skip.
            if (viewer.containerMenu instanceof ChestMenu chestMenu
                    && chestMenu.getContainer() == session.container) {
                // The identity check means any other chest menu the viewer opens afterwards, even
                // one with the same contents, ends the session.
                continue;
            }
            // Menu no longer open — persist any modifications.
            saveItemsBack(session, server, viewer);
            // Removal goes through the iterator so the loop can keep walking the map.
            it.remove();
        }
    }

    // ── Save-back ────────────────────────────────────────────────────────────

    private static void saveItemsBack(InvSeeSession session, MinecraftServer server, Player viewer) {
        // Goes to wherever the target's items are now. An online view whose target has left goes to
        // the saved data. An offline view whose target has since logged in goes to the live player,
        // unless that player is still locked (the saved data comes back at login) or is the viewer
        // looking at their own saved data.
        ServerPlayer target = server.getPlayerList().getPlayer(session.targetUuid);
        // The viewer is null when called for a viewer who logged out, so the self-check then
        // cannot match. For example, an offline view of an unlocked target who has since joined
        // goes to the live branch.
        if (target != null && (session.targetOnline
                || (target != viewer && !AccountManager.isLocked(target.getName().getString())))) {
            if (session.isEnderChest) {
                // Ender chest display slots map one-to-one onto the 27 ender chest slots.
                for (int i = 0; i < 27; i++) {
                    if (changed(session, i)) target.getEnderChestInventory().setItem(i, session.container.getItem(i).copy());
                }
            } else {
                for (int i = 0; i < 36; i++) {
                    // Slots the viewer left alone are skipped, so anything the target moved there
                    // meanwhile stays in place.
                    if (changed(session, i)) target.getInventory().items.set(i, session.container.getItem(i).copy());
                }
                // Reverses the armor mapping from openInventory: display 36 goes back to index 3
                // and 39 to index 0.
                if (changed(session, 36)) target.getInventory().armor.set(3, session.container.getItem(36).copy());
                if (changed(session, 37)) target.getInventory().armor.set(2, session.container.getItem(37).copy());
                if (changed(session, 38)) target.getInventory().armor.set(1, session.container.getItem(38).copy());
                if (changed(session, 39)) target.getInventory().armor.set(0, session.container.getItem(39).copy());
                if (changed(session, 40)) target.getInventory().offhand.set(0, session.container.getItem(40).copy());
                for (int i = 0; i < 4; i++) {
                    if (changed(session, 41 + i)) target.inventoryMenu.getCraftSlots().setItem(i,
                            session.container.getItem(41 + i).copy());
                }
                // The held item goes to whatever menu the target has open at save time, which may
                // not be the menu that was open when the view opened.
                if (target.containerMenu != null && changed(session, 45)) {
                    target.containerMenu.setCarried(session.container.getItem(45).copy());
                }
                // Offline-opened sessions reach here with an empty list, which saveCuriosBack
                // returns on at once.
                saveCuriosBack(target, session, session.curios());
            }
        } else {
            // Offline target — write back into the player's saved data.
            CompoundTag playerData = PlayerDataManager.loadRealPlayerDataAt(
                    resolveOfflineDataDir(), session.targetUuid);
            // Missing saved data starts from an empty tag, so the changed slots are still written
            // out.
            if (playerData == null) playerData = new CompoundTag();

            // The changed slots are laid over what the saved data holds now.
            SimpleContainer saved = new SimpleContainer(session.container.getContainerSize());
            if (session.isEnderChest) {
                // Reloading means slots the viewer did not touch keep the current saved values,
                // not the values from opening.
                PlayerDataManager.fillContainerFromNbtEnderItems(playerData, saved, server.registryAccess());
            } else {
                PlayerDataManager.fillContainerFromNbtInventory(playerData, saved, server.registryAccess());
            }
            for (int i = 0; i < saved.getContainerSize(); i++) {
                // Example: if the viewer emptied slot 5, slot 5 becomes empty, while slot 6 keeps
                // whatever the saved data now holds.
                if (changed(session, i)) saved.setItem(i, session.container.getItem(i).copy());
            }
            if (session.isEnderChest) {
                PlayerDataManager.saveContainerToNbtEnderItems(
                        playerData, saved, server.registryAccess());
            } else {
                PlayerDataManager.saveContainerToNbtInventory(
                        playerData, saved, server.registryAccess());
            }
            // The whole tag is written back, carrying the updated item lists and every other saved
            // field as it was loaded.
            PlayerDataManager.saveRealPlayerDataAt(
                    resolveOfflineDataDir(), session.targetUuid, playerData);
        }
    }

    /**
     * The session is removed before saving, and the viewer is passed so the self-view rule in
     * saveItemsBack applies.
     */
    private static void closeEarlierSession(ServerPlayer viewer) {
        InvSeeSession earlier = OPEN_SESSIONS.remove(viewer.getUUID());
        if (earlier != null) saveItemsBack(earlier, viewer.server, viewer);
    }

    /**
     * Each stack is copied, so later edits in the container cannot change the snapshot that
     * changed() compares against.
     */
    private static List<ItemStack> opened(Container container) {
        List<ItemStack> copy = new ArrayList<>();
        for (int i = 0; i < container.getContainerSize(); i++) copy.add(container.getItem(i).copy());
        return copy;
    }

    /** Whether the viewer changed this slot since the view was opened. */
    private static boolean changed(InvSeeSession session, int slot) {
        // ItemStack.matches compares item, count and data, so a stack going from 64 to 63 counts
        // as changed.
        return !ItemStack.matches(session.container.getItem(slot), session.opened.get(slot));
    }

    private static Path resolveOfflineDataDir() {
        String custom = InvseeConfig.INSTANCE.playerDataPath.get();
        // A non-blank configured path overrides the default player data directory for both loading
        // and saving.
        if (custom != null && !custom.isBlank()) return Path.of(custom);
        return PlayerDataManager.getRealPlayerDataDir();
    }

    // ── Curios helpers (errors are ignored) ──────────────────────────────────

    private static void collectCurios(ServerPlayer target, SimpleContainer container,
                                      List<CurioSlot> curios) {
        // Any Throwable, including a failure inside the Curios API, stops collection quietly.
        // Entries already added stay aligned, because each CurioSlot is appended only after its
        // slot is filled.
        try {
            CuriosApi.getCuriosInventory(target).ifPresent(handler -> {
                for (Map.Entry<String, ICurioStacksHandler> entry :
                        handler.getCurios().entrySet()) {
                    ICurioStacksHandler stacksHandler = entry.getValue();
                    IDynamicStackHandler stacks = stacksHandler.getStacks();
                    int slots = stacksHandler.getSlots();
                    for (int i = 0; i < slots; i++) {
                        // The display slot is derived from how many entries exist so far. A first
                        // slot type with two slots fills 46 and 47, and the next type starts at
                        // 48.
                        int displayIndex = 46 + curios.size();
                        // The return exits the whole lambda, so at most eight curio slots are
                        // shown. Those beyond slot 53 are never collected and are never written
                        // back.
                        if (displayIndex >= container.getContainerSize()) return;
                        container.setItem(displayIndex, stacks.getStackInSlot(i).copy());
                        curios.add(new CurioSlot(entry.getKey(), i));
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }

    private static void saveCuriosBack(ServerPlayer target, InvSeeSession session,
                                        List<CurioSlot> curios) {
        // Also covers targets that had no Curios slots when the view was opened.
        if (curios.isEmpty()) return;
        try {
            CuriosApi.getCuriosInventory(target).ifPresent(handler -> {
                // Walks the list in collection order, so the nth entry pairs with display slot
                // 46+n.
                int displayIndex = 46;
                for (CurioSlot cs : curios) {
                    // A final copy is needed for the lambda below to capture the current display
                    // slot.
                    final int displaySlot = displayIndex;
                    handler.getStacksHandler(cs.identifier()).ifPresent(stacksHandler -> {
                        IDynamicStackHandler stacks = stacksHandler.getStacks();
                        int slot = cs.slotIndex();
                        // The bounds check skips a slot if that slot type has shrunk since the
                        // view was opened.
                        if (slot >= 0 && slot < stacks.getSlots() && changed(session, displaySlot)) {
                            stacks.setStackInSlot(slot, session.container.getItem(displaySlot).copy());
                        }
                    });
                    // Advances even when the identifier is missing, which keeps later entries
                    // paired with their display slots.
                    displayIndex++;
                }
            });
        } catch (Throwable ignored) {
        }
    }
}
