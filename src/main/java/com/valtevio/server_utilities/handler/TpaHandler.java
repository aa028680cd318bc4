/*
 * On each player logout, passes that player's UUID to TpaManager.removeRequestsForPlayer, so
 * teleport requests tied to the departed player are cleared there.
 */
package com.valtevio.server_utilities.handler;

import com.valtevio.server_utilities.manager.TpaManager;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * TPA 生命周期事件处理。
 * <p>
 * 玩家登出时清除与其相关的 TPA 请求。
 */
@EventBusSubscriber(modid = "server_utilities")
public class TpaHandler {

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Player player = event.getEntity();
        TpaManager.removeRequestsForPlayer(player.getUUID());
    }
}
