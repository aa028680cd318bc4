/*
 * Keeps the last login and last logout position of each player, keyed by UUID, in two concurrent
 * maps held only in memory. recordLogin and recordLogout each overwrite that player's entry with a
 * snapshot of name, dimension id and coordinates taken at call time. The getters return the stored
 * snapshot, or null when none was recorded.
 */
package com.valtevio.server_utilities.manager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * 会话级登录/登出位置缓存。
 *
 * <p>缓存仅存活于服务器进程生命周期内，服务器重启后清零，未记录过的玩家坐标为 null。</p>
 */
public final class PlayerLocationManager {

    /** 坐标快照 */
    public record Coords(String name, String dimension, double x, double y, double z) {
        @Override
        public String toString() {
            // Prints the dimension and coordinates to one decimal place, e.g. minecraft:overworld
            // (12.3, 64.0, -5.5); the name is left out.
            return String.format("%s (%.1f, %.1f, %.1f)", dimension, x, y, z);
        }
    }

    private static final Map<UUID, Coords> LOGIN = new ConcurrentHashMap<>();
    private static final Map<UUID, Coords> LOGOUT = new ConcurrentHashMap<>();

    private PlayerLocationManager() {}

    public static void recordLogin(ServerPlayer player) {
        LOGIN.put(player.getUUID(), snapshot(player));
    }

    public static void recordLogout(ServerPlayer player) {
        LOGOUT.put(player.getUUID(), snapshot(player));
    }

    /** 返回 null 表示该玩家自服务器启动后没有记录过登录位置 */
    public static Coords getLoginCoords(UUID uuid) {
        return LOGIN.get(uuid);
    }

    /** 返回 null 表示该玩家自服务器启动后没有记录过登出位置 */
    public static Coords getLogoutCoords(UUID uuid) {
        return LOGOUT.get(uuid);
    }

    /**
     * The dimension is stored as the level's resource-location string.
     */
    private static Coords snapshot(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        return new Coords(
                player.getName().getString(),
                level.dimension().location().toString(),
                player.getX(),
                player.getY(),
                player.getZ()
        );
    }
}
