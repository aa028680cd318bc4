/*
 * Defines two boolean settings under a playerinfo TOML section. One controls whether join messages
 * offer the clickable player info view; the other controls whether joins of vanished players stay
 * silent. Both default to true.
 */
package com.valtevio.server_utilities.config;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/** 玩家信息查看（加入消息可点击查看玩家信息）功能配置：server_utilities/playerinfo.toml */
public final class PlayerInfoConfig {
    public static final ModConfigSpec SPEC;
    public static final PlayerInfo INSTANCE;

    static {
        Pair<PlayerInfo, ModConfigSpec> pair = new ModConfigSpec.Builder().configure(PlayerInfo::new);
        SPEC = pair.getRight();
        INSTANCE = pair.getLeft();
    }

    public static class PlayerInfo {
        public final ModConfigSpec.BooleanValue enabled;
        public final ModConfigSpec.BooleanValue hideJoinWhenVanished;

        PlayerInfo(ModConfigSpec.Builder builder) {
            builder.push("playerinfo");
            enabled = builder.comment("启用玩家信息查看：加入消息可点击，管理员点击可查看该玩家 UUID/在线模式/IP（仅点击者可见）")
                    .define("enabled", true);
            // This key is only a toggle; the spec records no dependency, so it is present whether
            // or not that mod is installed.
            hideJoinWhenVanished = builder.comment("联动 Vanishmod：玩家处于隐身状态时登录不广播加入消息（需已安装 Vanishmod，modid=vmod）")
                    .define("hide_join_when_vanished", true);
            builder.pop();
        }
    }
}
