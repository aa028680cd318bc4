/*
 * Hooks the server's handling of client custom-payload packets and passes the sending player and
 * the payload channel's namespace to CheckRunner; packets with no resolvable player or payload are
 * skipped.
 */
package com.valtevio.server_utilities.mixin;

import com.valtevio.server_utilities.ac.CheckRunner;

import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerCommonPacketListenerImpl.class)
public class MixinServerCommonPacketListenerImpl {
    /**
     * Injecting at HEAD runs before the vanilla handler and never cancels it, so the packet is
     * still processed normally.
     */
    @Inject(method = "handleCustomPayload", at = @At("HEAD"))
    private void server_utilities$onCustomPayload(ServerboundCustomPayloadPacket packet, CallbackInfo ci) {
        ServerPlayer player = resolvePlayer(this);
        // A null player means the connection is not in the game phase.
        if (player == null || packet.payload() == null) return;

        ResourceLocation id = packet.payload().type().id();
        if (id != null) {
            // Only the namespace is reported, e.g. "minecraft" for the id "minecraft:brand".
            CheckRunner.onCustomPayload(player, id.getNamespace());
        }
    }

    // Only the game-phase listener has a player; configuration-phase listeners yield null.
    private static ServerPlayer resolvePlayer(Object self) {
        // At runtime `this` is the target listener, so instanceof sees its real type.
        if (self instanceof ServerGamePacketListenerImpl impl) {
            return impl.player;
        }
        return null;
    }
}
