/*
 * Checks join and quit announcements, the op-only /sutp and /suplayerinfo commands, and the
 * monitor that copies private messages to other ops, on a shared test server. Join and quit lines
 * carry a click that runs /sutp with the player's UUID and login or logout. An op can then read
 * the stored spot or be teleported to it. Alice and Carol are made ops once, so tests use new
 * names and reset changed config in a finally block.
 */
package com.valtevio.server_utilities.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevio.server_utilities.Host;
import com.valtevio.server_utilities.config.Lang;

import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PlayerInfoAndMsgTest {
    static Host host;

    @BeforeAll
    static void start() {
        host = Host.start(Map.of("anticheat.toml", "[general]\nenabled = false\n"));
        host.loggedIn("Alice");
        host.loggedIn("Carol");
        host.run("op Alice", "op Carol");
    }

    @Test
    void joinAndQuitLinesAreClickableAndSutpTakesAnOpToTheLogoutSpot() {
        ServerPlayer bob = host.loggedIn("Bob");
        String id = bob.getUUID().toString();
        host.run("leave Bob");
        List<String> out = host.run("join Bob", "cmd Bob /l pass1");
        // Bob's join after rejoining and logging in reaches Alice with a click running /sutp with
        // his UUID and login, plus a hover text.
        assertTrue(out.contains("[Alice] chat: Bob joined the game {yellow, click run_command \"/sutp " + id + " login\", hover \""
                + Lang.get("playerinfo.join_hover") + "\"}"), out.toString());
        // The leave line points at logout, and the logout spot recorded is where Bob was moved: 7,
        // 64, 9 in the overworld.
        out = host.run("move Bob 7 64 9", "leave Bob");
        assertTrue(out.contains("[Alice] chat: Bob left the game {yellow, click run_command \"/sutp " + id + " logout\", hover \""
                + Lang.get("playerinfo.quit_hover") + "\"}"), out.toString());

        out = host.run("cmd Alice /suplayerinfo " + id + " logout", "cmd Alice /sutp " + id + " logout");
        assertTrue(out.contains("[Alice] chat: " + Lang.get("playerinfo.coord_format", "name", "Bob",
                "action", Lang.get("playerinfo.logout_coord_label"), "coord", "minecraft:overworld (7.0, 64.0, 9.0)")), out.toString());
        ServerPlayer alice = host.player("Alice");
        assertEquals(7.0, alice.getX());
        assertEquals(9.0, alice.getZ());
    }

    @Test
    void unknownOrMalformedIdsAreNotFoundAndNonOpsCannotUseTheCommands() {
        host.loggedIn("Dan");
        List<String> out = host.run("cmd Alice /sutp nonsense login", "cmd Alice /suplayerinfo 00000000-0000-0000-0000-000000000000 login",
                "cmd Dan /suplayerinfo 00000000-0000-0000-0000-000000000000 login");
        // A string that is not a UUID and a UUID of no known player both give
        // playerinfo.not_found, hence a count of 2.
        assertEquals(2, out.stream().filter(("[Alice] chat: " + Lang.get("playerinfo.not_found"))::equals).count());
        // For Dan, who is not op, the command is unknown rather than refused.
        assertTrue(out.contains("[Dan] chat: Unknown or incomplete command: suplayerinfo 00000000-0000-0000-0000-000000000000 login {red}"), out.toString());
    }

    @Test
    void privateMessagesAreShownToOtherOpsOnly() {
        host.loggedIn("Bea");
        // /msg, /tell and /w are all monitored, while the console message is not.
        List<String> out = host.run("cmd Bea /msg Alice hi there", "cmd Bea /tell Alice again", "cmd Bea /w Carol psst", "msg Alice from console");
        String monitor = "[Carol] chat: " + Lang.get("msg.monitor_format", "sender", "Bea", "target", "Alice", "message", "hi there") + " {gray, italic}";
        assertTrue(out.contains(monitor), out.toString());
        assertTrue(Host.has(out, "[Carol] chat: " + Lang.get("msg.monitor_format", "sender", "Bea", "target", "Alice", "message", "again")));
        assertTrue(Host.has(out, "[Alice] chat: " + Lang.get("msg.monitor_format", "sender", "Bea", "target", "Carol", "message", "psst")));
        assertTrue(out.contains("[Alice] chat: Bea whispers to you: hi there {gray, italic}"));
        assertFalse(Host.has(out, "[Bea] chat: Bea 悄悄地") || Host.has(out, "[Alice] chat: Bea 悄悄地对 Alice") || Host.has(out, "from console 悄悄"));
        // There are three monitor lines in all: Carol's two for Bea's messages to Alice, and
        // Alice's one for the message to Carol. The sender, the target and the console message get
        // none.
        assertEquals(3, out.stream().filter(l -> l.contains("悄悄地")).count());

        host.config("msg.toml", "[msg]\nmsg_monitor_enabled = false\n");
        try {
            // With the monitor off, Carol receives nothing for Bea's next message.
            assertFalse(Host.has(host.run("cmd Bea /msg Alice quiet"), "[Carol]"));
        } finally {
            host.config("msg.toml", "");
        }
    }

    @Test
    void withPlayerInfoOffTheJoinLineIsPlainAndThereIsNoQuitLine() {
        host.config("playerinfo.toml", "[playerinfo]\nenabled = false\n");
        try {
            List<String> out = host.run("join Eli", "cmd Eli /reg pass1 pass1", "leave Eli", "cmd Alice /sutp x login");
            // With playerinfo off, the join line has no click or hover, there is no quit line, and
            // /sutp is not registered.
            assertTrue(out.contains("[Alice] chat: Eli joined the game {yellow}"), out.toString());
            assertFalse(Host.has(out, "Eli left the game"));
            assertTrue(Host.has(out, "[Alice] chat: Unknown or incomplete command"));
        } finally {
            host.config("playerinfo.toml", "");
        }
    }
}
