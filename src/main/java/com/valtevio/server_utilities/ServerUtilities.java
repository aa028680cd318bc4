/*
 * Bootstraps the mod when the loader constructs it. Language strings and config specs are set up
 * first. Config-load and network-registration listeners are then attached to the mod event bus,
 * and the anti-cheat module is initialised last.
 */
package com.valtevio.server_utilities;

import com.valtevio.server_utilities.ac.EnderchestAc;
import com.valtevio.server_utilities.config.Configs;
import com.valtevio.server_utilities.config.Lang;
import com.valtevio.server_utilities.config.ServerUtilitiesConfig;
import com.valtevio.server_utilities.network.NetworkHandler;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(ServerUtilities.MODID)
public class ServerUtilities {
    public static final String MODID = "server_utilities";
    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    /**
     * The two listeners added here do not run during this constructor; they run later, when the
     * mod bus fires the events their parameter types name.
     */
    public ServerUtilities(IEventBus modEventBus) {
        Lang.load();
        Configs.registerAll(ModLoadingContext.get().getActiveContainer());
        modEventBus.addListener(ServerUtilitiesConfig::onLoad);
        modEventBus.addListener(NetworkHandler::register);
        EnderchestAc.init();

        LOGGER.info("Server Utilities mod loaded");
    }
}
