// Stand-in for Minecraft's (dedicated) MinecraftServer: levels, players, commands, the tick loop and its task queue.
package net.minecraft.server;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.DataFixer;

import net.minecraft.SharedConstants;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer {
    public static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private final Path gameDir;
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final DataFixer fixerUpper = new DataFixer(SharedConstants.DATA_VERSION);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<ServerPlayer> pendingRemovals = new ArrayList<>();
    private GameProfileCache profileCache;
    private int tickCount;
    private boolean running;

    public MinecraftServer(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath();
        this.worldDir = this.gameDir.resolve("world");
    }

    /** Loads the mods, creates the levels, loads the server configs and registers commands. */
    public void start() throws IOException {
        FMLPaths.setGameDir(gameDir);
        Files.createDirectories(worldDir);
        profileCache = new GameProfileCache(gameDir.resolve("usercache.json"));
        ModLoader.loadMods();
        createLevels();
        ModLoader.loadServerConfigs(worldDir.resolve("serverconfig"));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        running = true;
        LOGGER.info("Done! {} levels: {}", levels.size(), levels.keySet().stream().map(k -> k.location().toString()).toList());
    }

    private void createLevels() throws IOException {
        // Each level is a fixed column of block layers with a fixed spawn, where Minecraft
        // generates terrain from the world's settings.
        BlockState[] overworld = new BlockState[128];
        for (int i = 0; i < overworld.length; i++)
            overworld[i] = (i == 0 ? Blocks.BEDROCK : i < 124 ? Blocks.STONE : i < 127 ? Blocks.DIRT : Blocks.GRASS_BLOCK).defaultBlockState();
        addLevel(Level.OVERWORLD, -64, 384, overworld, new BlockPos(0, 63, 0));
        addLevel(Level.NETHER, 0, 256, layers(Blocks.BEDROCK, 1, Blocks.NETHERRACK, 63), new BlockPos(0, 63, 0));
        addLevel(Level.END, 0, 256, layers(Blocks.END_STONE, 60), new BlockPos(0, 59, 0));
        for (Path root : ModLoader.modRoots()) {
            Path data = root.resolve("data");
            if (!Files.isDirectory(data)) continue;
            try (Stream<Path> files = Files.walk(data)) {
                for (Path f : files.filter(p -> p.getParent().getFileName().toString().equals("dimension") && p.toString().endsWith(".json")).toList())
                    addDataPackLevel(data, f);
            }
        }
    }

    /** A data pack dimension: a flat generator's layers over its dimension type's min_y and height. */
    private void addDataPackLevel(Path data, Path file) throws IOException {
        String ns = data.relativize(file).getName(0).toString();
        String name = file.getFileName().toString().replace(".json", "");
        JsonObject dim = read(file);
        ResourceLocation type = ResourceLocation.parse(dim.get("type").getAsString());
        JsonObject dimType = read(data.resolve(type.getNamespace()).resolve("dimension_type").resolve(type.getPath() + ".json"));
        List<BlockState> layers = new ArrayList<>();
        for (JsonElement layer : dim.getAsJsonObject("generator").getAsJsonObject("settings").getAsJsonArray("layers")) {
            Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(layer.getAsJsonObject().get("block").getAsString()));
            for (int i = 0; i < layer.getAsJsonObject().get("height").getAsInt(); i++) layers.add(block.defaultBlockState());
        }
        addLevel(ResourceKey.create(Level.DIMENSION_REGISTRY, ResourceLocation.fromNamespaceAndPath(ns, name)),
                dimType.get("min_y").getAsInt(), dimType.get("height").getAsInt(), layers.toArray(BlockState[]::new), new BlockPos(0, 0, 0));
    }

    private static JsonObject read(Path file) throws IOException {
        try (Reader r = Files.newBufferedReader(file)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    private static BlockState[] layers(Object... blocksAndCounts) {
        List<BlockState> out = new ArrayList<>();
        for (int i = 0; i < blocksAndCounts.length; i += 2)
            for (int n = 0; n < (int) blocksAndCounts[i + 1]; n++) out.add(((Block) blocksAndCounts[i]).defaultBlockState());
        return out.toArray(BlockState[]::new);
    }

    private void addLevel(ResourceKey<Level> key, int minY, int height, BlockState[] layers, BlockPos spawn) {
        levels.put(key, new ServerLevel(this, key, minY, height, layers, spawn));
    }

    public Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel levelOrOverworld(ResourceLocation id) {
        for (ServerLevel l : levels.values()) if (l.dimension().location().equals(id)) return l;
        return overworld();
    }

    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public GameProfileCache getProfileCache() { return profileCache; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public DataFixer getFixerUpper() { return fixerUpper; }
    /**
     * Always survival here; Minecraft reads the default game mode from the world's settings.
     */
    public GameType getDefaultGameType() { return GameType.SURVIVAL; }
    public int getTickCount() { return tickCount; }
    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.getId()); }
    public boolean isRunning() { return running; }
    /**
     * Any op gets level 4 here, whereas Minecraft gives the op entry's own level.
     */
    public int getProfilePermissions(GameProfile profile) { return playerList.isOp(profile) ? 4 : 0; }

    /** Runs the task on the server thread, before the next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    public void scheduleRemoval(ServerPlayer player) { pendingRemovals.add(player); }

    /** Runs queued tasks and removes disconnected players. */
    public void runPending() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        while (!pendingRemovals.isEmpty()) playerList.remove(pendingRemovals.remove(0));
    }

    /** One tick: queued tasks, players, the tick event; then each client's block updates as one line. */
    public void tick() {
        tickCount++;
        runPending();
        for (ServerPlayer p : playerList.getPlayers()) p.tick();
        // Only the Post event is posted and levels are not ticked; NeoForge also posts
        // ServerTickEvent.Pre and Minecraft ticks each level.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        runPending();
        for (ServerPlayer p : playerList.getPlayers()) p.connection.flushBlockUpdates();
    }

    /** Every player leaves (their data is saved), then the server stops. */
    public void stop() {
        // Only removes players; unlike Minecraft's stop, the levels are not saved.
        for (ServerPlayer p : List.copyOf(playerList.getPlayers())) playerList.remove(p);
        runPending();
        running = false;
        LOGGER.info("Stopping server");
    }
}
