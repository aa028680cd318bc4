// Stand-in for NeoForge's PayloadRegistrar: registers client-to-server payloads with their codec and handler.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version, boolean optional) {
        this.version = version;
        this.optional = optional;
    }

    public PayloadRegistrar versioned(String version) { return new PayloadRegistrar(version, optional); }
    public PayloadRegistrar optional() { return new PayloadRegistrar(version, true); }

    /**
     * Accepts any ByteBuf codec here; NeoForge's playToServer takes a codec over
     * RegistryFriendlyByteBuf.
     */
    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type, StreamCodec<? super ByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(type, codec, handler, version, optional);
        return this;
    }
}
