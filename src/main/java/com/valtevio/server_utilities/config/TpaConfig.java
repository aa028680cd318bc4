/*
 * Defines the teleport request settings under a tpa TOML section. They cover the feature and lock
 * switches, the request timeout, the stand-still delay after a request is accepted, and the
 * experience level cost parameters. Each number is declared with a bounded range.
 */
package com.valtevio.server_utilities.config;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/** TPA 传送请求系统配置：server_utilities/tpa.toml */
public final class TpaConfig {
    public static final ModConfigSpec SPEC;
    public static final Tpa INSTANCE;

    static {
        Pair<Tpa, ModConfigSpec> pair = new ModConfigSpec.Builder().configure(Tpa::new);
        SPEC = pair.getRight();
        INSTANCE = pair.getLeft();
    }

    public static class Tpa {
        public final ModConfigSpec.BooleanValue enabled;
        public final ModConfigSpec.BooleanValue lockEnabled;
        public final ModConfigSpec.IntValue timeoutMs;
        public final ModConfigSpec.IntValue standStillDurationTicks;
        public final ModConfigSpec.BooleanValue levelCostEnabled;
        public final ModConfigSpec.IntValue levelCostDivisor;
        public final ModConfigSpec.IntValue levelCostCrossDimension;
        public final ModConfigSpec.IntValue levelCostMinimum;

        Tpa(ModConfigSpec.Builder builder) {
            builder.push("tpa");
            enabled = builder.comment("启用 TPA 传送请求系统").define("enabled", true);
            lockEnabled = builder.comment("启用 /tpalock 指令").define("lock_enabled", true);
            // Measured in milliseconds, unlike the tick-based delay below; the default of 30000 ms
            // is 30 seconds, and the range runs from 1 to 120 seconds.
            timeoutMs = builder.comment("TPA 请求超时时间（毫秒）")
                    .defineInRange("timeout_ms", 30000, 1000, 120000);
            // The default of 100 ticks is 5 seconds at 20 ticks per second, and the range spans 1
            // to 30 seconds.
            standStillDurationTicks = builder.comment("接受 TPA 后需要站立不动的时长（tick，20 tick = 1 秒）")
                    .defineInRange("stand_still_duration_ticks", 100, 20, 600);
            levelCostEnabled = builder.comment("启用 TPA 经验等级消耗").define("level_cost_enabled", true);
            // The lower bound of 1 keeps the divisor from being zero; by the key's comment, the
            // default of 16 turns a 160-block distance into a base cost of 10 levels.
            levelCostDivisor = builder.comment("经验等级消耗距离除数（距离 ÷ 此值 = 基础消耗）")
                    .defineInRange("level_cost_divisor", 16, 1, 1000);
            levelCostCrossDimension = builder.comment("跨维度传送额外消耗等级数")
                    .defineInRange("level_cost_cross_dimension", 8, 0, 100);
            levelCostMinimum = builder.comment("最低消耗等级数")
                    .defineInRange("level_cost_minimum", 1, 0, 100);
            builder.pop();
        }
    }
}
