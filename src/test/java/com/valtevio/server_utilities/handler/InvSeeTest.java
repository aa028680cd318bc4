/*
 * Drives a shared test server through scripted commands to check the /invsee and /endersee views:
 * how a target's main inventory, armor, offhand, ring curio and ender chest appear as menu slots,
 * and how edits made there reach the target. Edits are expected to land when the viewer closes the
 * menu or leaves, not while it stays open. They must land whether the target is online, offline or
 * still locked at login at that moment. The host and the op Alice are made once, so each test uses
 * its own target names and resets any changed config in a finally block.
 */
package com.valtevio.server_utilities.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevio.server_utilities.Host;
import com.valtevio.server_utilities.config.Lang;
import com.valtevio.server_utilities.manager.PlayerDataManager;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import top.theillusivec4.curios.api.CuriosApi;

class InvSeeTest {
    static Host host;

    @BeforeAll
    static void start() {
        host = Host.start(Map.of("anticheat.toml", "[general]\nenabled = false\n"));
        // Alice is made op because the forms that name another player are refused to non-ops, as
        // Dan's attempt in the last test shows.
        host.loggedIn("Alice");
        host.run("op Alice");
    }

    @Test
    void editsInAnOpenedInventoryReachTheOnlinePlayerWhenClosed() {
        ServerPlayer bob = host.loggedIn("Bob");
        host.run("give Bob minecraft:apple 10", "curio Bob ring minecraft:gold_ingot");
        // Armor index 3 is the head slot, which the view is expected to show at slot 36.
        bob.getInventory().armor.set(3, new ItemStack(Items.DIAMOND_HELMET, 1));
        bob.getInventory().offhand.set(0, new ItemStack(Items.SHIELD, 1));
        List<String> out = host.run("cmd Alice /invsee Bob");
        // The listing fixes the 54-slot layout: main inventory from slot 0 (items index 0 is view
        // 0), the helmet at 36, the offhand at 40 and the first ring curio at 46.
        assertTrue(out.contains("[Alice] menu: opened \"" + Lang.get("invsee.inventory_title", "name", "Bob")
                + "\" (54 slots) [0=10 minecraft:apple, 36=1 minecraft:diamond_helmet, 40=1 minecraft:shield, 46=1 minecraft:gold_ingot]"), out.toString());
        // View 3 is main index 3, view 46 the ring curio, and view 39 armor index 0 (the boots),
        // so armor runs in reverse between 36 and 39.
        host.run("slot Alice 3 minecraft:diamond 7", "slot Alice 46 minecraft:emerald 2", "slot Alice 39 minecraft:diamond_boots", "wait 20");
        // Twenty waited steps after the edits the target is still unchanged, so edits are held in
        // the view until it closes.
        assertTrue(bob.getInventory().items.get(3).isEmpty());
        host.run("close Alice", "wait 20");
        assertEquals(7, bob.getInventory().items.get(3).getCount());
        assertTrue(bob.getInventory().armor.get(0).is(Items.DIAMOND_BOOTS));
        assertTrue(CuriosApi.getCuriosInventory(bob).get().getStacksHandler("ring").get().getStacks().getStackInSlot(0).is(Items.EMERALD));

        // Ender chest view slot 5 maps straight to ender chest slot 5.
        host.run("cmd Alice /endersee Bob", "slot Alice 5 minecraft:stick 4", "close Alice", "wait 20");
        assertTrue(bob.getEnderChestInventory().getItem(5).is(Items.STICK));
    }

    @Test
    void onlyChangedSlotsAreWrittenBackAlsoWhenTheViewerLeaves() {
        ServerPlayer eva = host.loggedIn("Eva");
        // The diamonds are given after the view opened, so they go to Eva's index 1 while the view
        // still shows that slot empty.
        host.run("give Eva minecraft:apple 10", "cmd Alice /invsee Eva", "give Eva minecraft:diamond 3",
                "slot Alice 5 minecraft:stick 4", "close Alice", "wait 20");
        // Only slot 5 was edited, so the write-back leaves the diamonds at index 1 in place.
        assertTrue(eva.getInventory().items.get(1).is(Items.DIAMOND) && eva.getInventory().items.get(5).is(Items.STICK));

        host.loggedIn("Vic");
        // Vic leaves instead of closing; his edit to slot 6 is still written back and the
        // untouched slot 1 keeps its diamonds.
        host.run("op Vic", "cmd Vic /invsee Eva", "slot Vic 6 minecraft:torch 2", "leave Vic", "wait 20");
        assertTrue(eva.getInventory().items.get(6).is(Items.TORCH));
        assertTrue(eva.getInventory().items.get(1).is(Items.DIAMOND));
    }

    @Test
    void editsFollowATargetWhoLeavesOrJoinsWhileTheViewIsOpen() {
        host.loggedIn("Finn");
        // Finn leaves while the view is open, so the close has to go into his saved data, and the
        // apple at index 0 must survive the round trip.
        host.run("give Finn minecraft:apple 10", "cmd Alice /invsee Finn", "slot Alice 8 minecraft:emerald 2", "leave Finn",
                "close Alice", "wait 20", "join Finn", "cmd Finn /l pass1");
        ServerPlayer finn = host.player("Finn");
        assertTrue(finn.getInventory().items.get(8).is(Items.EMERALD) && finn.getInventory().items.get(0).is(Items.APPLE));

        // Here the view opens while Finn is offline and he logs back in before the edit, so the
        // close has to reach the online player instead.
        host.run("leave Finn", "cmd Alice /invsee Finn", "join Finn", "cmd Finn /l pass1",
                "slot Alice 9 minecraft:gold_ingot 5", "close Alice", "wait 20");
        finn = host.player("Finn");
        assertTrue(finn.getInventory().items.get(9).is(Items.GOLD_INGOT));

        // Still locked at close: the saved data is changed and comes back at login.
        host.run("leave Finn", "cmd Alice /invsee Finn", "join Finn",
                "slot Alice 10 minecraft:bread 3", "close Alice", "wait 20", "cmd Finn /l pass1");
        finn = host.player("Finn");
        assertTrue(finn.getInventory().items.get(10).is(Items.BREAD) && finn.getInventory().items.get(9).is(Items.GOLD_INGOT));
    }

    @Test
    void offlineEditsAreWrittenIntoTheSavedDataAndFoundAfterTheNextLogin() {
        ServerPlayer carl = host.loggedIn("Carl");
        carl.getEnderChestInventory().setItem(5, new ItemStack(Items.STICK, 4));
        host.run("leave Carl");
        List<String> out = host.run("cmd Alice /endersee Carl");
        // An offline target gets the offline title key, and the ender chest view has 27 slots.
        assertTrue(out.contains("[Alice] menu: opened \"" + Lang.get("invsee.ender_chest_title_offline", "name", "Carl") + "\" (27 slots) [5=4 minecraft:stick]"), out.toString());
        // Both views are edited while Carl is offline. The bread, the torch at index 10 and the
        // shield at view 40 (offhand) must all be in place after his next login, next to the stick
        // set before he left.
        host.run("slot Alice 0 minecraft:bread 3", "close Alice", "wait 20",
                "cmd Alice /invsee Carl", "slot Alice 10 minecraft:torch 9", "slot Alice 40 minecraft:shield", "close Alice", "wait 20",
                "join Carl", "cmd Carl /l pass1");
        carl = host.player("Carl");
        assertTrue(carl.getEnderChestInventory().getItem(0).is(Items.BREAD) && carl.getEnderChestInventory().getItem(5).is(Items.STICK));
        assertTrue(carl.getInventory().items.get(10).is(Items.TORCH) && carl.getInventory().offhand.get(0).is(Items.SHIELD));
    }

    @Test
    void containerAndNbtSlotsMapBothWays() {
        SimpleContainer view = new SimpleContainer(54);
        view.setItem(36, new ItemStack(Items.DIAMOND_HELMET, 1));
        view.setItem(39, new ItemStack(Items.DIAMOND_BOOTS, 1));
        view.setItem(40, new ItemStack(Items.SHIELD, 1));
        CompoundTag data = new CompoundTag();
        RegistryAccess registries = host.server.registryAccess();
        PlayerDataManager.saveContainerToNbtInventory(data, view, registries);
        ListTag inv = data.getList("Inventory", 10);
        // Slot bytes are read unsigned with & 255. The helmet from view 36 is stored as 103, the
        // boots from 39 as 100, and the shield from 40 as 150, which as a signed byte is -106.
        assertEquals(List.of(100, 103, 150), inv.stream().map(t -> ((CompoundTag) t).getByte("Slot") & 255).sorted().toList());
        // The byte is compared with 100 without masking because 100 fits in a signed byte.
        assertEquals("minecraft:diamond_boots", inv.stream().map(t -> (CompoundTag) t).filter(t -> t.getByte("Slot") == 100).findFirst().get().getString("id"));
        SimpleContainer back = new SimpleContainer(54);
        PlayerDataManager.fillContainerFromNbtInventory(data, back, registries);
        // Reading the tag into a fresh 54-slot container must put each item back in its original
        // view slot.
        for (int slot : new int[]{36, 39, 40}) assertTrue(back.getItem(slot).is(view.getItem(slot).getItem()), "slot " + slot);
    }

    @Test
    void refusalsSuggestionsAndTheSwitchesOfTheCommands() throws Exception {
        host.loggedIn("Dan");
        List<String> out = host.run("cmd Alice /invsee Nobody", "cmd Dan /invsee Alice", "tab Alice /invsee ");
        assertTrue(out.contains("[Alice] chat: " + Lang.get("invsee.player_not_found", "name", "Nobody")));
        // Dan, not op, gets a parse error on the player argument, while the bare /invsee below
        // still opens his own inventory.
        assertTrue(Host.has(out, "[Dan] chat: Incorrect argument for command"));
        assertTrue(Host.has(out, "[Alice] tab: ") && Host.has(out, "Dan"));
        out = host.run("cmd Dan /invsee");
        assertTrue(out.contains("[Dan] chat: " + Lang.get("invsee.opened_self_inventory")));
        host.run("close Dan");

        String custom = host.dir.resolve("custom").toString();
        // With endersee_enabled false, /endersee is expected to be unknown, and player_data_path
        // redirects saved player files to the custom folder.
        host.config("invsee.toml", "[invsee]\nendersee_enabled = false\nplayer_data_path = \"" + custom + "\"\n");
        try {
            out = host.run("cmd Alice /endersee Dan", "cmd Alice /invsee", "slot Alice 0 minecraft:apple", "close Alice", "wait 20");
            assertTrue(Host.has(out, "[Alice] chat: Unknown or incomplete command"), out.toString());
            // Closing Alice's view of her own inventory is expected to leave a file named by her
            // UUID in the custom folder.
            assertTrue(Files.exists(host.dir.resolve("custom").resolve(host.player("Alice").getUUID() + ".dat")), custom);
        } finally {
            // The host is shared with later tests, so the config is reset even when an assertion
            // fails.
            host.config("invsee.toml", "");
        }
    }
}
