// Stand-in for Minecraft's PlayerList: who is online, operators, joining (loading the player file) and leaving (saving it).
package net.minecraft.server.players;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    /**
     * Operators are kept only in memory here, with no permission level. The game keeps them with
     * their level in ops.json.
     */
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer p : players) p.connection.send(new ClientboundSystemChatPacket(message, overlay));
    }

    public void broadcastAll(Packet packet) { for (ServerPlayer p : players) p.connection.send(packet); }

    public void op(GameProfile profile) { ops.add(profile.getId()); }
    public boolean isOp(GameProfile profile) { return ops.contains(profile.getId()); }

    private Path playerFile(UUID id) { return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(id + ".dat"); }

    /** Connects a player: its saved file (when present) is loaded first, then the login event is posted. */
    public ServerPlayer placeNewPlayer(GameProfile profile, String brand) throws IOException {
        server.getProfileCache().add(profile);
        ServerLevel level = server.overworld();
        // The file is used as read. The game runs player data through the data fixer for its
        // version first.
        CompoundTag data = Files.exists(playerFile(profile.getId())) ? NbtIo.readCompressed(playerFile(profile.getId()), NbtAccounter.unlimitedHeap()) : null;
        if (data != null) level = server.levelOrOverworld(ResourceLocation.tryParse(data.getString("Dimension")));
        ServerPlayer player = new ServerPlayer(server, level, profile);
        new ServerGamePacketListenerImpl(server, player, brand);
        if (data != null) {
            ListTag pos = data.getList("Pos", Tag.TAG_DOUBLE);
            ListTag rot = data.getList("Rotation", Tag.TAG_FLOAT);
            player.setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
            player.setRot(rot.getFloat(0), rot.getFloat(1));
            player.setNoGravity(data.getBoolean("NoGravity"));
            player.readAdditionalSaveData(data);
        } else {
            var spawn = level.getSharedSpawnPos();
            player.setPos(spawn.getX() + 0.5, spawn.getY() + 1.0, spawn.getZ() + 0.5);
            player.setGameMode(server.getDefaultGameType());
        }
        players.add(player);
        // The join is only logged here. The game also broadcasts a joined message to every player.
        MinecraftServer.LOGGER.info("{} joined the game (brand {})", profile.getName(), brand);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** Disconnects a player: the player file is saved first, then the logout event is posted. */
    public void remove(ServerPlayer player) {
        if (!players.remove(player)) return;
        try {
            Files.createDirectories(playerFile(player.getUUID()).getParent());
            NbtIo.writeCompressed(NbtUtils.addCurrentDataVersion(player.saveWithoutId(new CompoundTag())), playerFile(player.getUUID()));
        } catch (IOException e) {
            MinecraftServer.LOGGER.error("Failed to save player data for {}", player.getName().getString(), e);
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        MinecraftServer.LOGGER.info("{} left the game", player.getName().getString());
    }
}
