// Stand-in for Minecraft's ServerCommonPacketListenerImpl: the server end of a connection that takes custom payloads.
package net.minecraft.server.network;

import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public abstract class ServerCommonPacketListenerImpl {
    protected final MinecraftServer server;

    protected ServerCommonPacketListenerImpl(MinecraftServer server) { this.server = server; }

    /** Hands the payload to the handler registered for its channel; payloads nobody registered are dropped. */
    public void handleCustomPayload(ServerboundCustomPayloadPacket packet) {
        NetworkRegistry.handle(this, packet.payload());
    }
}
