// Stand-in for Minecraft's ServerLevel: a flat (or void) level whose blocks are layers plus every change made to them.
package net.minecraft.server.level;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final int minY;
    private final int height;
    /** layers[i] is the block at y = minY + i everywhere, until changed. */
    private final BlockState[] layers;
    private final Map<BlockPos, BlockState> changed = new ConcurrentHashMap<>();
    private final BlockPos sharedSpawn;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, int minY, int height, BlockState[] layers, BlockPos spawn) {
        super(dimension);
        this.server = server;
        this.minY = minY;
        this.height = height;
        this.layers = layers;
        this.sharedSpawn = spawn;
    }

    public MinecraftServer getServer() { return server; }
    @Override public int getMinBuildHeight() { return minY; }
    @Override public BlockPos getSharedSpawnPos() { return sharedSpawn; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Outside the build height this stub gives plain air. The game gives void air there.
        if (pos.getY() < minY || pos.getY() >= minY + height) return Blocks.AIR.defaultBlockState();
        BlockState c = changed.get(pos);
        if (c != null) return c;
        int i = pos.getY() - minY;
        return i < layers.length ? layers[i] : Blocks.AIR.defaultBlockState();
    }

    /** Changes the world and tells every player in this level. */
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        if (pos.getY() < minY || pos.getY() >= minY + height) return false;
        changed.put(pos, state);
        // Every player in the level gets the update here, not only those tracking the chunk as in
        // the game. Neighbouring blocks are not updated either, although the game's
        // setBlockAndUpdate updates them.
        for (ServerPlayer p : players()) p.connection.send(new ClientboundBlockUpdatePacket(pos, state));
        return true;
    }

    public List<ServerPlayer> players() {
        return server.getPlayerList().getPlayers().stream().filter(p -> p.level() == this).toList();
    }
}
