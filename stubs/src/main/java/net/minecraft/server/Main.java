// Stand-in for the dedicated server's main and console, and for the players' game clients: each console line is a client action or a server command.
package net.minecraft.server;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.DiscardedPayload;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import top.theillusivec4.curios.api.CuriosApi;

public final class Main {
    private static volatile Consumer<String> output = System.out::println;

    private Main() {}

    public static void setOutput(Consumer<String> sink) { output = sink; }
    public static synchronized void print(String line) { output.accept(line); }

    /** Starts the server in the current folder and runs console lines from standard input until EOF or stop. */
    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer(Path.of(""));
        server.start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String l;
                while ((l = r.readLine()) != null) lines.add(l);
            } catch (IOException ignored) {
            }
            // Here the end of input stops the server; Minecraft's console thread only stops
            // reading.
            lines.add("stop");
        }, "Server console handler");
        reader.setDaemon(true);
        reader.start();
        int waitUntil = 0;
        long next = System.nanoTime();
        while (server.isRunning()) {
            server.tick();
            while (server.isRunning() && server.getTickCount() >= waitUntil) {
                String line = lines.poll();
                if (line == null) break;
                int wait = execute(server, line);
                server.runPending();
                if (wait > 0) waitUntil = server.getTickCount() + wait;
            }
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
        }
        System.exit(0);
    }

    /** Runs one line now; `wait N` lets N ticks pass first. */
    public static void run(MinecraftServer server, String line) {
        int wait = execute(server, line);
        for (int i = 0; i < wait; i++) server.tick();
        server.runPending();
    }

    /** Runs one console line and returns how many ticks must pass before the next. */
    public static int execute(MinecraftServer server, String line) {
        String[] a = line.trim().split("\\s+");
        if (a[0].isEmpty()) return 0;
        try {
            return switch (a[0]) {
                // The wait and join lines and the client verbs exist only here; a real dedicated
                // server console sends every line to the command dispatcher.
                case "wait" -> Integer.parseInt(a[1]);
                case "join" -> join(server, a);
                default -> {
                    if (!CLIENT_VERBS.contains(a[0])) {
                        server.getCommands().performPrefixedCommand(new CommandSourceStack(server, null, 4), line.trim());
                        yield 0;
                    }
                    ServerPlayer p = server.getPlayerList().getPlayerByName(a[1]);
                    if (p == null) {
                        print("[console] no player named " + a[1] + " is online");
                        yield 0;
                    }
                    client(server, p, a, line);
                    yield 0;
                }
            };
        } catch (RuntimeException | IOException e) {
            print("[console] cannot run '" + line.trim() + "': " + e);
            return 0;
        }
    }

    private static final List<String> CLIENT_VERBS = List.of("leave", "chat", "cmd", "move", "attack", "break", "place", "payload",
            "modlist", "slot", "close", "tab", "curio", "see", "show");

    private static int join(MinecraftServer server, String[] a) throws IOException {
        String name = a[1];
        String brand = a.length > 2 && a[2].startsWith("brand=") ? a[2].substring("brand=".length()) : "vanilla";
        if (server.getPlayerList().getPlayerByName(name) != null) {
            print("[console] " + name + " is already online");
            return 0;
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        server.getPlayerList().placeNewPlayer(new GameProfile(id, name), brand);
        return 0;
    }

    private static String rest(String line, int words) {
        String s = line.trim();
        for (int i = 0; i < words; i++) s = s.substring(s.indexOf(' ') + 1).trim();
        return s;
    }

    private static BlockPos pos(String[] a, int from) {
        return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private static ItemStack stack(String id, int count) {
        ResourceLocation rl = ResourceLocation.parse(id);
        if (!BuiltInRegistries.ITEM.containsKey(rl)) throw new IllegalArgumentException("unknown item " + id);
        return count <= 0 || rl.getPath().equals("air") ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(rl), count);
    }

    private static void client(MinecraftServer server, ServerPlayer p, String[] a, String line) {
        String name = p.getName().getString();
        ServerLevel level = p.serverLevel();
        switch (a[0]) {
            case "leave" -> server.getPlayerList().remove(p);
            case "chat" -> {
                String text = rest(line, 2);
                ServerChatEvent event = NeoForge.EVENT_BUS.post(new ServerChatEvent(p, Component.literal(text)));
                // Sent as a system line "<name> text", whereas Minecraft broadcasts a player chat
                // message with a chat type.
                if (!event.isCanceled())
                    server.getPlayerList().broadcastSystemMessage(Component.literal("<" + name + "> " + event.getMessage().getString()), false);
            }
            case "cmd" -> server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), rest(line, 2));
            case "move" -> {
                boolean rot = a.length > 6 && !a[5].matches("[a-z]+");
                List<String> flags = List.of(a).subList(rot ? 7 : 5, a.length);
                p.connection.handleMovePlayer(Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]),
                        rot ? Float.parseFloat(a[5]) : p.getYRot(), rot ? Float.parseFloat(a[6]) : p.getXRot(),
                        !flags.contains("air"), flags.contains("sprint"), flags.contains("glide"));
            }
            case "attack" -> {
                ServerPlayer target = server.getPlayerList().getPlayerByName(a[2]);
                if (target == null) throw new IllegalArgumentException("no player named " + a[2]);
                if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(p, target)).isCanceled()) return;
                // A flat loss of 1 health and a set knockback, skipping the damage source, armor
                // and hurt invulnerability that a real attack goes through.
                target.setHealth(target.getHealth() - 1);
                target.hurtDuration = target.hurtTime = 10;
                Vec3 away = new Vec3(target.getX() - p.getX(), 0, target.getZ() - p.getZ()).normalize();
                target.setDeltaMovement(new Vec3(away.x * 0.4, 0.4, away.z * 0.4));
            }
            case "break" -> {
                BlockPos pos = pos(a, 2);
                BlockState state = level.getBlockState(pos);
                if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, p)).isCanceled())
                    p.connection.send(new ClientboundBlockUpdatePacket(pos, state));
                else level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            }
            case "place" -> {
                BlockPos pos = pos(a, 2);
                ResourceLocation id = ResourceLocation.parse(a[5]);
                if (!BuiltInRegistries.BLOCK.containsKey(id)) throw new IllegalArgumentException("unknown block " + a[5]);
                BlockState old = level.getBlockState(pos), placed = BuiltInRegistries.BLOCK.get(id).defaultBlockState();
                level.setBlockAndUpdate(pos, placed);
                if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, placed, p)).isCanceled()) level.setBlockAndUpdate(pos, old);
            }
            case "payload" -> p.connection.handleCustomPayload(new ServerboundCustomPayloadPacket(new DiscardedPayload(ResourceLocation.parse(a[2]))));
            case "modlist" -> {
                ByteBuf buf = Unpooled.buffer();
                ByteBufCodecs.writeVarInt(buf, a.length - 2);
                for (int i = 2; i < a.length; i++) {
                    String[] idVersion = a[i].split("@", 2);
                    ByteBufCodecs.STRING_UTF8.encode(buf, idVersion[0]);
                    ByteBufCodecs.STRING_UTF8.encode(buf, idVersion.length > 1 ? idVersion[1] : "");
                }
                ResourceLocation channel = ResourceLocation.fromNamespaceAndPath("server_utilities", "mod_list");
                p.connection.handleCustomPayload(new ServerboundCustomPayloadPacket(NetworkRegistry.decode(channel, buf)));
            }
            case "slot" -> {
                Container c = p.containerMenu.getContainer();
                int slot = Integer.parseInt(a[2]);
                c.setItem(slot, stack(a[3], a.length > 4 ? Integer.parseInt(a[4]) : 1));
                print("[" + name + "] menu: slot " + slot + " = " + c.getItem(slot));
            }
            case "close" -> p.closeContainer();
            case "tab" -> {
                String partial = line.substring(line.indexOf('/') + 1);
                CommandDispatcher<CommandSourceStack> d = server.getCommands().getDispatcher();
                List<String> texts = d.getCompletionSuggestions(d.parse(partial, p.createCommandSourceStack())).join().texts();
                print("[" + name + "] tab: " + String.join(", ", texts));
            }
            case "curio" -> CuriosApi.addSlot(p, a[2], stack(a[3], 1));
            case "see" -> {
                BlockPos pos = pos(a, 2);
                print("[" + name + "] see: " + pos + " " + p.connection.clientBlock(pos));
            }
            case "show" -> show(p);
            default -> throw new IllegalStateException(a[0]);
        }
    }

    public static String describe(Container c) {
        StringJoiner j = new StringJoiner(", ", "[", "]");
        for (int i = 0; i < c.getContainerSize(); i++) if (!c.getItem(i).isEmpty()) j.add(i + "=" + c.getItem(i));
        return j.toString();
    }

    private static void show(ServerPlayer p) {
        String n = "[" + p.getName().getString() + "] show: ";
        print(n + String.format("pos %.2f %.2f %.2f rot %.1f %.1f in %s, mode %s, health %.1f, food %d, xp %d, nogravity %s, flying %s/%s",
                p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot(), p.level().dimension().location(), p.gameMode.getGameModeForPlayer().getName(),
                p.getHealth(), p.getFoodData().getFoodLevel(), p.experienceLevel, p.isNoGravity(), p.getAbilities().flying, p.getAbilities().mayfly));
        print(n + "effects " + p.getActiveEffects());
        print(n + "inventory " + describe(p.getInventory()) + " craft " + describe(p.inventoryMenu.getCraftSlots()) + " carried " + p.containerMenu.getCarried());
        print(n + "ender " + describe(p.getEnderChestInventory()));
        List<String> curios = new ArrayList<>();
        CuriosApi.getCuriosInventory(p).ifPresent(h -> h.getCurios().forEach((k, v) -> curios.add(k + "=" + v)));
        print(n + "curios " + curios);
        print(n + "menu " + (p.containerMenu == p.inventoryMenu ? "none" : describe(p.containerMenu.getContainer())));
        print(n + "bossbars " + p.connection.bossBars());
    }
}
