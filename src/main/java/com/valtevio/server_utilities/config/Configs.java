/*
 * Registers every feature's config spec with the mod container as a SERVER config, each written to
 * its own TOML file under a server_utilities subfolder.
 */
package com.valtevio.server_utilities.config;

import com.valtevio.server_utilities.ac.AcConfig;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;

/** 注册所有功能配置文件的工具入口。 */
public final class Configs {
    private Configs() {}

    /**
     * Needs the mod's container, so it runs during mod setup; reading each SPEC here also runs
     * that class's static initializer, which builds the spec before it is registered.
     */
    public static void registerAll(ModContainer container) {
        container.registerConfig(ModConfig.Type.SERVER, TpaConfig.SPEC, "server_utilities/tpa.toml");
        container.registerConfig(ModConfig.Type.SERVER, AcConfig.SPEC, "server_utilities/anticheat.toml");
        container.registerConfig(ModConfig.Type.SERVER, LoginConfig.SPEC, "server_utilities/login.toml");
        container.registerConfig(ModConfig.Type.SERVER, InvseeConfig.SPEC, "server_utilities/invsee.toml");
        container.registerConfig(ModConfig.Type.SERVER, MsgConfig.SPEC, "server_utilities/msg.toml");
        container.registerConfig(ModConfig.Type.SERVER, PlayerInfoConfig.SPEC, "server_utilities/playerinfo.toml");
        container.registerConfig(ModConfig.Type.SERVER, ServerUtilitiesConfig.getSpec(), "server_utilities/server_utilities-server.toml");
    }
}
