package com.valtevio.server_utilities;

import com.valtevio.server_utilities.ac.check.CheckType;
import com.valtevio.server_utilities.config.Lang;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModLoader;

/**
 * Test helper: one stand-in server per test class (each class runs in its own JVM), driven by
 * console lines exactly as the README's start command is, with the client output collected.
 */
public final class Host {
    public final MinecraftServer server;
    public final Path dir;
    private final List<String> out = new ArrayList<>();
    private int mark;

    private Host(Path dir) throws IOException {
        this.dir = dir;
        Main.setOutput(out::add);
        server = new MinecraftServer(dir);
        server.start();
    }

    /** Starts a server in a new folder; each entry writes world/serverconfig/server_utilities/<file> first. */
    public static Host start(Map<String, String> configFiles) {
        try {
            Path dir = Files.createTempDirectory("su-host");
            for (Map.Entry<String, String> e : configFiles.entrySet()) writeConfig(dir, e.getKey(), e.getValue());
            return new Host(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Host start() { return start(Map.of()); }

    private static void writeConfig(Path dir, String file, String toml) throws IOException {
        Path p = dir.resolve("world/serverconfig/server_utilities").resolve(file);
        Files.createDirectories(p.getParent());
        Files.writeString(p, toml);
    }

    /** Rewrites one config file and loads the server configs again, as on the next start. */
    public void config(String file, String toml) {
        try {
            writeConfig(dir, file, toml);
            ModLoader.loadServerConfigs(dir.resolve("world/serverconfig"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs console lines and returns what was printed since the previous run. */
    public List<String> run(String... lines) {
        for (String line : lines) Main.run(server, line);
        List<String> printed = List.copyOf(out.subList(mark, out.size()));
        mark = out.size();
        return printed;
    }

    public ServerPlayer player(String name) { return server.getPlayerList().getPlayerByName(name); }

    /** Joins and registers (or logs in with) the password "pass1". */
    public ServerPlayer loggedIn(String name) {
        run("join " + name, "cmd " + name + " /reg pass1 pass1", "cmd " + name + " /l pass1");
        return player(name);
    }

    public static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(l -> l.contains(text));
    }

    /** Whether the operator was shown the anti-cheat alert for that player and check. */
    public static boolean alerted(List<String> lines, String op, String player, CheckType type) {
        return has(lines, "[" + op + "] chat: " + Lang.get("ac.op_alert", "player", player, "check", type.name(), "detail", "").split("\\(")[0]);
    }
}
