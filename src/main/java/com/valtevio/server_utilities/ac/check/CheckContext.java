/*
 * The player, their PlayerData and the server tick, handed to every ICheck event callback.
 */
package com.valtevio.server_utilities.ac.check;

import com.valtevio.server_utilities.ac.player.PlayerData;

import net.minecraft.server.level.ServerPlayer;

public record CheckContext(ServerPlayer player, PlayerData data, long serverTick) {
}
