/*
 * Tests what the server enforces from client-reported data on one shared server: kicks and
 * temporary bans for a forbidden brand, configured forbidden mods and vanilla-only at join,
 * payload channel tracking, the reported mod list against required and blacklisted mods, and the
 * matching rules of ForbiddenClientMods. Console lines such as "join Name brand=x", "payload" and
 * "modlist" act as the client. Kick lines are compared with text built from Lang or
 * ServerUtilitiesConfig, and each config change is reset to an empty file afterwards.
 */
package com.valtevio.server_utilities.ac;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevio.server_utilities.Host;
import com.valtevio.server_utilities.ac.client.ClientModTracker;
import com.valtevio.server_utilities.ac.client.ForbiddenClientMods;
import com.valtevio.server_utilities.config.Lang;
import com.valtevio.server_utilities.config.ServerUtilitiesConfig;

import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClientChecksTest {
    static Host host;

    @BeforeAll
    static void start() {
        host = Host.start();
    }

    @Test
    void aForbiddenBrandIsKickedThenTempBannedWhileAVanillaClientGetsIn() {
        // The wurst brand is refused with no config written, the kick names the mod, and no player
        // object remains.
        List<String> out = host.run("join Eve brand=wurst");
        assertTrue(out.contains("[Eve] kicked: " + Lang.get("ac.kick_forbidden_mod", "mod", "wurst")), out.toString());
        assertNull(host.player("Eve"));
        // With no temp_ban_minutes set, a second join of the same name gets the same kick rather
        // than a ban message.
        out = host.run("join Eve brand=wurst");
        assertTrue(out.contains("[Eve] kicked: " + Lang.get("ac.kick_forbidden_mod", "mod", "wurst")), "temp_ban_minutes = 0 only kicks");

        host.config("anticheat.toml", "[general]\ntemp_ban_minutes = 5\n");
        try {
            // The forbidden join is kicked with a 5-minute ban, and the immediate plain join
            // without a brand is refused with 4, so the ban follows the name and the shown
            // remaining time is rounded down.
            out = host.run("join Eve brand=wurst", "join Eve");
            assertTrue(out.contains("[Eve] kicked: " + Lang.get("ac.temp_ban", "minutes", 5)), out.toString());
            assertTrue(out.contains("[Eve] kicked: " + Lang.get("ac.temp_ban", "minutes", 4)), out.toString());
        } finally {
            host.config("anticheat.toml", "");
        }
        // A different player still registers and logs in after Eve's ban.
        assertNotNull(host.loggedIn("Ann"));
    }

    @Test
    void configuredModsAndVanillaOnlyAreEnforcedAtJoin() {
        // Listing fabric in forbidden_client_mods makes a fabric brand get the same forbidden-mod
        // kick text.
        host.config("anticheat.toml", "[client]\nforbidden_client_mods = [\"fabric\"]\n");
        List<String> out = host.run("join Fay brand=fabric");
        assertTrue(out.contains("[Fay] kicked: " + Lang.get("ac.kick_forbidden_mod", "mod", "fabric")), out.toString());
        // Rewriting the file drops the fabric entry; vanilla_only then refuses the neoforge brand
        // while Hal, joining with no brand, stays.
        host.config("anticheat.toml", "[client]\nvanilla_only = true\n");
        try {
            out = host.run("join Gus brand=neoforge", "join Hal");
            assertTrue(out.contains("[Gus] kicked: " + Lang.get("ac.kick_vanilla_only")), out.toString());
            assertNotNull(host.player("Hal"));
        } finally {
            host.config("anticheat.toml", "");
        }
    }

    @Test
    void aPayloadReachesTheTrackerThroughTheAppliedMixinAndRescansOnlyLog() {
        ServerPlayer ivy = host.loggedIn("Ivy");
        // A payload on wurst:hello puts the wurst namespace into ClientModTracker's channels for
        // Ivy, yet 200 ticks later Ivy is still online and unkicked.
        List<String> out = host.run("payload Ivy wurst:hello", "wait 200");
        assertTrue(ClientModTracker.getChannels(ivy.getUUID()).contains("wurst"));
        assertNotNull(host.player("Ivy"));
        assertFalse(Host.has(out, "[Ivy] kicked"));
    }

    @Test
    void aReportedModListMustHoldTheRequiredModAndNoBlacklistedOne() {
        host.loggedIn("Jon");
        host.loggedIn("Kit");
        // Jon reports anticheat and jei, Kit only jei; Kit is kicked with the configured
        // missing-mod message, Jon stays.
        List<String> out = host.run("modlist Jon anticheat@1.0 jei@19.0", "modlist Kit jei@19.0");
        assertNotNull(host.player("Jon"));
        assertTrue(out.contains("[Kit] kicked: " + ServerUtilitiesConfig.SERVER.anticheatKickMissingMessage.get()), out.toString());

        // Blacklisting jei makes the list that passed before kick Jon, with {mod} in the message
        // replaced by the id.
        host.config("server_utilities-server.toml", "[anticheat]\nblacklisted_mods = [\"jei\"]\n");
        out = host.run("modlist Jon anticheat@1.0 jei@19.0");
        assertTrue(out.contains("[Jon] kicked: " + ServerUtilitiesConfig.SERVER.anticheatKickBlacklistMessage.get().replace("{mod}", "jei")), out.toString());

        // With anticheat disabled in this file, a blacklisted mod in Lou's list causes no kick.
        host.config("server_utilities-server.toml", "[anticheat]\nenabled = false\nblacklisted_mods = [\"jei\"]\n");
        host.loggedIn("Lou");
        assertFalse(Host.has(host.run("modlist Lou jei@19.0"), "[Lou] kicked"));
        host.config("server_utilities-server.toml", "");
    }

    @Test
    void forbiddenIdsMatchExactlyOrByCheatFragmentsAndChannelsByFragment() {
        // Baritone is matched as an id and my-wurst-addon through the wurst fragment it holds; jei
        // matches neither.
        assertTrue(ForbiddenClientMods.isForbiddenMod("Baritone"));
        assertTrue(ForbiddenClientMods.isForbiddenMod("my-wurst-addon"));
        assertFalse(ForbiddenClientMods.isForbiddenMod("jei"));
        assertTrue(ForbiddenClientMods.isForbiddenChannel("meteor-client:hud"));
        assertFalse(ForbiddenClientMods.isForbiddenChannel("minecraft:brand"));
        // Configured ids match without surrounding spaces or case, so " MyMod " forbids mymod, and
        // secret_net forbids any channel containing it, such as x:secret_net_v2.
        ForbiddenClientMods.reloadFromConfig(List.of(" MyMod "), List.of("secret_net"));
        try {
            assertTrue(ForbiddenClientMods.isForbiddenMod("mymod"));
            assertTrue(ForbiddenClientMods.isForbiddenChannel("x:secret_net_v2"));
        } finally {
            // Reloading with empty lists drops the added entries again, as the last assertion
            // shows.
            ForbiddenClientMods.reloadFromConfig(List.of(), List.of());
        }
        assertFalse(ForbiddenClientMods.isForbiddenMod("mymod"));
    }
}
