/*
 * Tests the anti-xray layer by comparing the block a player's client was sent, read through
 * clientBlock on the connection, with the block the world holds. Most tests carve an air pocket in
 * stone, put an ore four blocks along x, let 60 ticks pass and check which hidden blocks reach the
 * client as the fill block. All tests share one server started once for the class, so each config
 * change is written back to the base config afterwards. The tests also cover the fill_block
 * option, the fallback to stone, players who get no block output, and the async worker.
 */
package com.valtevio.server_utilities.ac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevio.server_utilities.Host;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AntiXrayTest {
    /**
     * Base config that switches on both the general and antixray sections; tests append extra keys
     * to it and write it back afterwards.
     */
    static final String ON = "[general]\nenabled = true\n[antixray]\nenabled = true\n";
    static Host host;

    @BeforeAll
    static void start() {
        host = Host.start(Map.of("anticheat.toml", ON));
    }

    /** A logged-in player in an air pocket carved in stone at y 29..31 around (x, 0). */
    private static ServerPlayer inPocket(String name, int x) {
        // The pocket spans x-2..x+2, so the ore at x+4 sits behind one stone block at x+3; the
        // 60-tick wait after the teleport comes before any client block is read.
        ServerPlayer p = host.loggedIn(name);
        host.run("fill " + (x - 2) + " 29 -2 " + (x + 2) + " 31 2 minecraft:air", "setblock " + (x + 4) + " 30 0 minecraft:diamond_ore",
                "tp " + name + " " + x + " 29 0", "wait 60");
        return p;
    }

    private static String sees(ServerPlayer p, int x, int y, int z) {
        // Returns the state this client was last sent for that position, as text such as
        // minecraft:stone.
        return p.connection.clientBlock(new BlockPos(x, y, z)).toString();
    }

    @Test
    void anOreBehindStoneReachesTheClientAsTheFillBlockWhileTheWorldKeepsIt() {
        ServerPlayer alice = inPocket("Alice", 0);
        // The ore at x=4 lies behind stone at x=3, so the client gets the default fill of stone
        // while the world still holds diamond ore.
        assertEquals("minecraft:stone", sees(alice, 4, 30, 0));
        assertTrue(host.server.overworld().getBlockState(new BlockPos(4, 30, 0)).is(Blocks.DIAMOND_ORE));
        // x=2 is inside the pocket, so the air there reaches the client unchanged.
        assertEquals("minecraft:air", sees(alice, 2, 30, 0));
        // Breaking the stone at x=3 leaves the ore in view, so after the wait the client is sent
        // the real diamond ore.
        host.run("break Alice 3 30 0", "wait 60");
        assertEquals("minecraft:diamond_ore", sees(alice, 4, 30, 0));
    }

    @Test
    void onlyWhatLiesBehindTheFirstOccludingBlockIsHidden() {
        // Deepslate as fill_block tells replaced blocks apart from real stone in the assertions
        // below.
        host.config("anticheat.toml", ON + "fill_block = \"minecraft:deepslate\"\n");
        try {
            ServerPlayer bob = inPocket("Bob", 100);
            host.run("setblock 103 30 1 minecraft:glass", "setblock 104 30 1 minecraft:glass", "wait 60");
            // Stone at x=103 is the first occluding block on the ray, so it is sent as it is; the
            // stone behind it at 104 and 105 arrives as deepslate.
            assertEquals("minecraft:stone", sees(bob, 103, 30, 0));
            assertEquals("minecraft:deepslate", sees(bob, 104, 30, 0));
            assertEquals("minecraft:deepslate", sees(bob, 105, 31, 0));
            // Glass does not hide what is behind it: the second glass block arrives as glass, and
            // the stone at 105,30,1 seen through both arrives as stone, not deepslate.
            assertEquals("minecraft:glass", sees(bob, 104, 30, 1));
            assertEquals("minecraft:stone", sees(bob, 105, 30, 1));
        } finally {
            host.config("anticheat.toml", ON);
        }
    }

    @Test
    void aBlockThatAnyRaySeesStaysReal() {
        // Other rays reach this floor ore past the floor block they hit first.
        host.run("setblock 701 28 1 minecraft:diamond_ore");
        // The ore at 701,28,1 sits in the stone floor just below the pocket, which spans y 29..31.
        ServerPlayer gus = inPocket("Gus", 700);
        // Checks every single tick for 50 ticks, so a flicker to the fill block on any one tick
        // fails; the message carries the tick and that tick's output.
        for (int t = 0; t < 50; t++) assertEquals("minecraft:diamond_ore", sees(gus, 701, 28, 1), "tick " + t + " " + host.run("wait 1"));
    }

    @Test
    void anUnknownOrAirFillFallsBackToStone() {
        // A block id that does not exist, air, and text that is not an id at all; all three must
        // give stone.
        for (String fill : List.of("minecraft:nothing_here", "minecraft:air", "not a block")) {
            host.config("anticheat.toml", ON + "fill_block = \"" + fill + "\"\n");
            // The name and x come from the string length (22, 13 and 11), so each value gets its
            // own player and pocket; for "minecraft:air" that is Fil13 at x=460, with the ore
            // checked at 464.
            ServerPlayer p = inPocket("Fil" + fill.length(), 200 + 20 * fill.length());
            assertEquals("minecraft:stone", sees(p, 204 + 20 * fill.length(), 30, 0), fill);
        }
        // Writes the base config back for the tests that follow.
        host.config("anticheat.toml", ON);
    }

    @Test
    void creativeHighOrDisabledPlayersGetNoUpdatesAndAsyncGivesTheSameResult() throws Exception {
        ServerPlayer cat = host.loggedIn("Cat");
        // Cat in creative mode and Dan at y 101 must each see no "blocks" output over 20 ticks.
        host.run("gamemode creative Cat", "tp Cat 300 29 0");
        assertFalse(Host.has(host.run("wait 20"), "[Cat] blocks"));
        ServerPlayer dan = host.loggedIn("Dan");
        host.run("tp Dan 310 101 0");
        assertFalse(Host.has(host.run("wait 20"), "[Dan] blocks"));

        // With async = true the rays are cast on a worker thread, and the same stone and air
        // results as in the synchronous test are expected.
        host.config("anticheat.toml", ON + "async = true\n");
        try {
            ServerPlayer eve = inPocket("Eve", 400);
            // One hundred single ticks, each preceded by a short sleep, run before the client view
            // is checked.
            for (int i = 0; i < 100; i++) {
                Thread.sleep(2); // the worker thread casts the rays between ticks, as it does in real time
                host.run("wait 1");
            }
            assertEquals("minecraft:stone", sees(eve, 404, 30, 0));
            assertEquals("minecraft:air", sees(eve, 402, 30, 0));
        } finally {
            // The empty file resets all anti-cheat options, after which Fox, teleported to 500 29
            // 0, must get no block output in 20 ticks.
            host.config("anticheat.toml", "");
        }
        host.loggedIn("Fox");
        host.run("tp Fox 500 29 0");
        assertFalse(Host.has(host.run("wait 20"), "[Fox] blocks"));
    }
}
