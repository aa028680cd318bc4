/*
 * Declares the settings for the inventory and ender chest viewing commands under an invsee TOML
 * section. The spec and its value holder are built together in one static step, so both describe
 * the same keys.
 */
package com.valtevio.server_utilities.config;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/** 查看玩家背包（/invsee /endersee）功能配置：server_utilities/invsee.toml */
public final class InvseeConfig {
    public static final ModConfigSpec SPEC;
    public static final Invsee INSTANCE;

    static {
        // configure runs the Invsee constructor with the builder and then builds the spec; the
        // pair's left is that object and its right is the finished spec.
        Pair<Invsee, ModConfigSpec> pair = new ModConfigSpec.Builder().configure(Invsee::new);
        SPEC = pair.getRight();
        INSTANCE = pair.getLeft();
    }

    public static class Invsee {
        public final ModConfigSpec.BooleanValue invseeEnabled;
        public final ModConfigSpec.BooleanValue enderseeEnabled;
        public final ModConfigSpec.DoubleValue invseeLookRange;
        public final ModConfigSpec.ConfigValue<String> playerDataPath;

        Invsee(ModConfigSpec.Builder builder) {
            builder.push("invsee");
            invseeEnabled = builder.comment("启用 /invsee 指令（查看玩家背包）")
                    .define("invsee_enabled", true);
            enderseeEnabled = builder.comment("启用 /endersee 指令（查看玩家末影箱）")
                    .define("endersee_enabled", true);
            // The default is 5 blocks, and the spec keeps the value between 1 and 64.
            invseeLookRange = builder.comment("不指定玩家时，识别视线内目标玩家的最大距离（格）")
                    .defineInRange("invsee_look_range", 5.0, 1.0, 64.0);
            playerDataPath = builder.comment("离线查看时读取的 playerdata 文件夹路径（留空则用默认的 config/server_utilities/PlayerData）")
                    .define("player_data_path", "");
            builder.pop();
        }
    }
}
