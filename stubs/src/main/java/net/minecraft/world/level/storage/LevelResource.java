// Stand-in for Minecraft's LevelResource: a named folder inside the world folder.
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");

    public String getId() { return id; }
}
