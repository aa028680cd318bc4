/*
 * Starts a server with only a login config written beforehand, then checks that loading creates
 * every server config file and the language file. It also checks that the given spawn_y of -100.0
 * reads back as 0.0 while timeout_seconds keeps 15, and that a joining player is shown the
 * register prompts in the login dimension.
 */
package com.valtevio.server_utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevio.server_utilities.config.Lang;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LoadTest {
    @Test
    void modLoadsAndAJoiningPlayerGetsTheRegisterTitle() throws Exception {
        Host host = Host.start(Map.of("login.toml", "[login]\ntimeout_seconds = 15\nspawn_y = -100.0\n"));
        for (String f : List.of("tpa", "anticheat", "login", "invsee", "msg", "playerinfo", "server_utilities-server"))
            assertTrue(Files.exists(host.dir.resolve("world/serverconfig/server_utilities/" + f + ".toml")), f);
        assertTrue(Files.exists(host.dir.resolve("config/server_utilities/lang.json")));
        String login = Files.readString(host.dir.resolve("world/serverconfig/server_utilities/login.toml"));
        // spawn_y was written as -100.0 but must read back as 0.0, so loading replaced that one
        // value while timeout_seconds = 15 survived in the same file.
        assertTrue(login.contains("timeout_seconds = 15") && login.contains("spawn_y = 0.0"), login);

        List<String> out = host.run("join Alice");
        assertTrue(out.contains("[Alice] title: " + Lang.get("login.register_title")), out.toString());
        assertTrue(out.contains("[Alice] actionbar: " + Lang.get("login.register_action_bar")), out.toString());
        // The 15s/15s countdown ties the shown time to the timeout_seconds of 15 written above.
        assertTrue(Host.has(out, "15s/15s"), out.toString());
        // A joining player who has not logged in yet is placed in the server_utilities:login
        // dimension.
        assertEquals("server_utilities:login", host.player("Alice").level().dimension().location().toString());
    }
}
