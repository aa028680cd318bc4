// Stand-in for NeoForge's NetworkRegistry: decodes registered payloads and runs their handlers on the server.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBuf;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.common.custom.DiscardedPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super ByteBuf, T> codec, IPayloadHandler<T> handler, String version, boolean optional) {}
    private static final Map<ResourceLocation, Registration<?>> PAYLOADS = new ConcurrentHashMap<>();

    private NetworkRegistry() {}

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super ByteBuf, T> codec, IPayloadHandler<T> handler, String version, boolean optional) {
        if (PAYLOADS.putIfAbsent(type.id(), new Registration<>(codec, handler, version, optional)) != null)
            throw new IllegalStateException("Payload " + type.id() + " registered twice");
    }

    /** Decodes what a client sent on a channel; unregistered channels give a discarded payload. */
    public static CustomPacketPayload decode(ResourceLocation id, ByteBuf buf) {
        Registration<?> r = PAYLOADS.get(id);
        return r == null ? new DiscardedPayload(id) : r.codec().decode(buf);
    }

    @SuppressWarnings("unchecked")
    public static void handle(ServerCommonPacketListenerImpl listener, CustomPacketPayload payload) {
        Registration<CustomPacketPayload> r = (Registration<CustomPacketPayload>) PAYLOADS.get(payload.type().id());
        // Handlers run only for play-phase listeners, and the stored version and optional flag are
        // never read, unlike NeoForge, which also handles configuration payloads and negotiates
        // versions.
        if (r == null || payload instanceof DiscardedPayload || !(listener instanceof ServerGamePacketListenerImpl game)) return;
        MinecraftServer server = game.player.server;
        r.handler().handle(payload, new IPayloadContext() {
            @Override public Player player() { return game.player; }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                // If the task throws, this future never completes, whereas NeoForge's completes
                // exceptionally.
                CompletableFuture<Void> done = new CompletableFuture<>();
                server.execute(() -> {
                    task.run();
                    done.complete(null);
                });
                return done;
            }
        });
    }
}
