/*
 * Registers the server's receiver for ModListPayload and passes each decoded report to
 * InertiaManager. register must run during RegisterPayloadHandlersEvent. A report goes from the
 * codec to handleModList, and then to onModListReceived on the queued task.
 */
package com.valtevio.server_utilities.network;

import com.valtevio.server_utilities.manager.InertiaManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class NetworkHandler {

    /** Name of the payload registrar channel. */
    public static final String CHANNEL = "inertia_anticheat";

    /**
     * Register the server-side payload handlers.
     * The {@code optional()} qualifier lets clients without this channel connect.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // A client that sends this payload must register the channel with the same version string,
        // "1".
        PayloadRegistrar registrar = event.registrar(CHANNEL).versioned("1").optional();

        registrar.playToServer(
                ModListPayload.TYPE,
                ModListPayload.STREAM_CODEC,
                NetworkHandler::handleModList
        );
    }

    private static void handleModList(ModListPayload payload, IPayloadContext context) {
        // enqueueWork moves the map update and any disconnect off the network thread and onto the
        // queued work.
        context.enqueueWork(() -> {
            Player player = context.player();
            // Only a ServerPlayer has a connection that can be disconnected, so a context player
            // of any other type is ignored and nothing is stored.
            if (player instanceof ServerPlayer serverPlayer) {
                InertiaManager.onModListReceived(serverPlayer, payload.mods());
            }
        });
    }
}
