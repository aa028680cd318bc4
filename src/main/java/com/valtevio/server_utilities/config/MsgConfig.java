/*
 * Holds one switch under a msg TOML section that turns monitoring of vanilla private messages on
 * or off; it is on by default.
 */
package com.valtevio.server_utilities.config;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/** 原版私聊监控（/msg 监控）功能配置：server_utilities/msg.toml */
public final class MsgConfig {
    public static final ModConfigSpec SPEC;
    public static final Msg INSTANCE;

    static {
        // SPEC and INSTANCE come from one configure call, so reads through INSTANCE use this
        // spec's values.
        Pair<Msg, ModConfigSpec> pair = new ModConfigSpec.Builder().configure(Msg::new);
        SPEC = pair.getRight();
        INSTANCE = pair.getLeft();
    }

    public static class Msg {
        public final ModConfigSpec.BooleanValue msgMonitorEnabled;

        Msg(ModConfigSpec.Builder builder) {
            builder.push("msg");
            msgMonitorEnabled = builder.comment("监控原版 /msg /tell 私聊，并将内容通知给在线管理员（权限等级 2 及以上）")
                    .define("msg_monitor_enabled", true);
            builder.pop();
        }
    }
}
