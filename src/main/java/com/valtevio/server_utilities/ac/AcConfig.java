/*
 * Defines the anti-cheat settings as a NeoForge ModConfigSpec and exposes a single shared instance
 * of them. A static initializer runs the builder once over the Ac constructor. That constructor
 * opens the sections general, client, antixray, params and checks in order, closing each before
 * the next. Each key gets a default and, for numbers, an allowed range. The built spec and the
 * filled Ac object are kept side by side in SPEC and INSTANCE. Callers read settings through
 * INSTANCE's fields, and read the per-check switches through isCheckEnabled.
 */
package com.valtevio.server_utilities.ac;

import com.valtevio.server_utilities.ac.check.CheckType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 反作弊配置
 */
public final class AcConfig {
    /**
     * The built schema. Its values are read through the handles held by INSTANCE, not through this
     * field.
     */
    public static final ModConfigSpec SPEC;
    public static final Ac INSTANCE;

    static {
        // configure passes a fresh builder to the Ac constructor and builds the spec only after
        // that constructor returns, so every key is defined before SPEC exists. Both fields are
        // assigned the first time AcConfig is initialized.
        Pair<Ac, ModConfigSpec> pair = new ModConfigSpec.Builder().configure(Ac::new);
        SPEC = pair.getRight();
        INSTANCE = pair.getLeft();
    }

    /**
     * Holds one value handle per config key. All handles are final and set only in the
     * constructor, because the builder must see every definition before build is called.
     */
    public static class Ac {
        // general 总开关
        public final ModConfigSpec.BooleanValue enabled;
        /**
         * When true, detections are only logged and announced, and the automatic kick or ban is
         * skipped.
         */
        public final ModConfigSpec.BooleanValue alertOnly;
        public final ModConfigSpec.BooleanValue alertOps;
        /**
         * Per the key descriptions, punishment needs this total level together with enough
         * distinct checks. With the defaults of 50, 2 and 10, speed at 45 plus fly at 8 reaches
         * 53, but only speed reaches 10, so one distinct check is short of the minimum.
         */
        public final ModConfigSpec.IntValue kickViolationThreshold;   // 总违规等级阈值
        public final ModConfigSpec.IntValue minDistinctChecksForKick; // 不同检测项下限
        public final ModConfigSpec.IntValue minVlToCountAsDistinct;   // 单项计入不同检测项的等级
        /**
         * Described as a floor on consecutive triggers: with the default of 2, a single isolated
         * flag does not count as a violation.
         */
        public final ModConfigSpec.IntValue minFlagStreak;            // 同项连续阈值（低于不计违规）
        public final ModConfigSpec.IntValue tempBanMinutes;
        /**
         * Allowed range is 1.0 to 3.0, so a value of 1.0 gives no extra tolerance.
         */
        public final ModConfigSpec.DoubleValue lagMultiplier;
        public final ModConfigSpec.IntValue sampleEveryNTicks;
        public final ModConfigSpec.IntValue clientRescanIntervalTicks;
        public final ModConfigSpec.IntValue spawnGraceTicks;
        // 拉回（rubberband）
        public final ModConfigSpec.BooleanValue rubberbandEnabled;
        /**
         * Bounded 1 to 128 blocks. A target farther away than this is not used for a pull-back.
         */
        public final ModConfigSpec.DoubleValue rubberbandMaxDistance;
        public final ModConfigSpec.IntValue rubberbandCooldownTicks;
        public final ModConfigSpec.ConfigValue<List<? extends String>> rubberbandChecks;
        // client 客户端检测
        public final ModConfigSpec.BooleanValue vanillaOnly;
        public final ModConfigSpec.BooleanValue forbiddenWarnBeforeKick;
        public final ModConfigSpec.ConfigValue<List<? extends String>> forbiddenClientMods;
        public final ModConfigSpec.ConfigValue<List<? extends String>> forbiddenClientChannels;
        // antixray 反 X-ray（射线遮蔽：被固体方块完全遮挡、玩家看不到的一切方块都过滤）
        public final ModConfigSpec.BooleanValue antixrayEnabled;
        public final ModConfigSpec.BooleanValue antixrayAsync;
        public final ModConfigSpec.IntValue antixrayRadiusHorizontal;
        public final ModConfigSpec.IntValue antixrayRadiusVertical;
        public final ModConfigSpec.IntValue antixrayBlocksPerTick;
        public final ModConfigSpec.ConfigValue<String> antixrayFillBlock;
        public final ModConfigSpec.IntValue antixrayMaxPlayerY;
        // 各 CheckType 参数
        public final ModConfigSpec.DoubleValue speedMaxHorizontal;
        public final ModConfigSpec.DoubleValue speedMaxVertical;
        public final ModConfigSpec.DoubleValue speedSprintMultiplier;
        public final ModConfigSpec.IntValue flyMaxAirTicks;
        public final ModConfigSpec.DoubleValue highJumpMaxVy;
        public final ModConfigSpec.DoubleValue jesusMaxVy;
        public final ModConfigSpec.IntValue jesusMinTicks;
        public final ModConfigSpec.DoubleValue noFallMinDrop;
        public final ModConfigSpec.DoubleValue noFallMaxFallDistance;
        public final ModConfigSpec.DoubleValue noFallFallVy;
        public final ModConfigSpec.IntValue noFallMinFallTicks;
        public final ModConfigSpec.DoubleValue freecamMaxBreakDistance;
        public final ModConfigSpec.DoubleValue freecamExtremeDistance;
        public final ModConfigSpec.IntValue freecamStillTicksMin;
        public final ModConfigSpec.IntValue phaseMaxTicks;
        public final ModConfigSpec.DoubleValue phaseMinHorizontalSpeed;
        public final ModConfigSpec.IntValue phaseExtraTicks;
        public final ModConfigSpec.DoubleValue stepMaxDeltaY;
        public final ModConfigSpec.DoubleValue stepMaxVy;
        public final ModConfigSpec.DoubleValue velocityMaxAirHorizontal;
        public final ModConfigSpec.IntValue velocityAirStreakMin;
        public final ModConfigSpec.DoubleValue elytraMaxSpeed;
        public final ModConfigSpec.DoubleValue motionMinError;
        public final ModConfigSpec.IntValue motionFlagWeight;
        public final ModConfigSpec.DoubleValue motionMaxJumpDistance;
        public final ModConfigSpec.DoubleValue reachMaxDistance;
        public final ModConfigSpec.DoubleValue reachCreativeBonus;
        public final ModConfigSpec.DoubleValue hitboxTolerance;
        public final ModConfigSpec.DoubleValue aimSnapMaxDelta;
        public final ModConfigSpec.IntValue autoClickerMaxCps;
        public final ModConfigSpec.DoubleValue combatMinIntervalStddevMs;
        public final ModConfigSpec.IntValue killAuraMaxCps;
        public final ModConfigSpec.IntValue killAuraMultiTargetMin;
        public final ModConfigSpec.IntValue autoTotemMaxMs;
        public final ModConfigSpec.IntValue afkStillTicks;
        public final ModConfigSpec.IntValue afkMinCps;
        public final ModConfigSpec.DoubleValue afkMaxStddevMs;
        public final ModConfigSpec.IntValue fastBreakMaxPerSecond;
        public final ModConfigSpec.IntValue nukerMaxPerSecond;
        public final ModConfigSpec.IntValue towerMaxPerSecond;
        public final ModConfigSpec.IntValue scaffoldMinStreak;
        public final ModConfigSpec.DoubleValue scaffoldMinTurnDeg;
        public final ModConfigSpec.IntValue oreRatioMinTotal;
        public final ModConfigSpec.DoubleValue oreRatioMin;
        public final ModConfigSpec.IntValue branchMiningMaxStreak;
        /**
         * LinkedHashMap keeps the entries in CheckType declaration order. It is filled by the loop
         * at the end of the constructor, with one entry per enum constant.
         */
        public final Map<CheckType, ModConfigSpec.BooleanValue> checkEnabled = new LinkedHashMap<>();

        Ac(ModConfigSpec.Builder b) {
            // The comment set before push attaches to the section itself. Every push must be
            // matched by a pop, or the following keys would nest under the wrong section.
            b.comment("反作弊总开关").push("general");
            enabled = b.comment("启用反作弊").define("enabled", true);
            alertOnly = b.comment("仅记录并提示，不自动踢出/封禁").define("alert_only", false);
            alertOps = b.comment("玩家触发检测时提示在线管理员（2 级 OP）").define("alert_ops", true);
            // Values from the file outside 1 to 1000 fail the range check of defineInRange.
            kickViolationThreshold = b.comment("累计违规等级达到该值且不同检测项达到下限时处罚")
                    .defineInRange("kick_violation_threshold", 50, 1, 1000);
            minDistinctChecksForKick = b.comment("处罚所需的最少不同检测项数")
                    .defineInRange("min_distinct_checks_for_kick", 2, 1, 10);
            minVlToCountAsDistinct = b.comment("某项违规等级达到该值才计入不同检测项")
                    .defineInRange("min_vl_to_count_as_distinct", 10, 1, 100);
            minFlagStreak = b.comment("连续触发的最小次数（低于此不计违规）")
                    .defineInRange("min_flag_streak", 2, 1, 20);
            // The upper bound of 10080 minutes is 7 × 24 × 60, that is, one week. A value of 0
            // means kick only.
            tempBanMinutes = b.comment("临时封禁时长（分钟，0 = 仅踢出）")
                    .defineInRange("temp_ban_minutes", 0, 0, 10080);
            lagMultiplier = b.comment("网络延迟宽容乘子")
                    .defineInRange("lag_multiplier", 1.35, 1.0, 3.0);
            // Measured in ticks. At the usual 20 ticks per second, the maximum of 20 samples once
            // per second.
            sampleEveryNTicks = b.comment("检测采样间隔（tick）")
                    .defineInRange("sample_every_n_ticks", 1, 1, 20);
            // The default of 200 ticks is about 10 seconds. The range spans about 1 to 60 seconds.
            clientRescanIntervalTicks = b.comment("周期性重扫客户端模组的间隔（tick）")
                    .defineInRange("client_rescan_interval_ticks", 200, 20, 1200);
            // The default of 200 ticks gives about 10 seconds after joining before checks apply. A
            // value of 0 disables the grace period.
            spawnGraceTicks = b.comment("玩家进服后的检测宽限（tick），避免刚进服误判")
                    .defineInRange("spawn_grace_ticks", 200, 0, 1200);
            rubberbandEnabled = b.comment("移动类作弊触发时把玩家拉回最近的安全位置（而非仅警告）")
                    .define("rubberband_enabled", true);
            rubberbandMaxDistance = b.comment("拉回的最大距离（格，超过该距离不拉回，避免异常传送）")
                    .defineInRange("rubberband_max_distance", 16.0, 1.0, 128.0);
            // A value of 0 allows pull-backs on consecutive ticks. The default of 20 is about one
            // second between pull-backs.
            rubberbandCooldownTicks = b.comment("同一玩家两次拉回之间的最小间隔（tick），避免误报导致反复拉回死锁")
                    .defineInRange("rubberband_cooldown_ticks", 20, 0, 200);
            // Entries must match the lowercase check keys generated at the end of the constructor,
            // for example "motion_prediction". The validator only requires each element to be a
            // String. An empty list is accepted and disables pull-back for every check.
            rubberbandChecks = b.comment("参与拉回（rubberband）的检测项列表（名称小写，与 [checks] 段键一致）。从列表移除某项即可关闭该项的拉回。")
                    .defineListAllowEmpty("rubberband_checks",
                            List.of("speed", "fly", "freecam", "high_jump", "step", "jesus", "phase",
                                    "elytra_boost", "motion_prediction", "velocity"),
                            value -> value instanceof String);
            b.pop();

            b.comment("客户端检测").push("client");
            vanillaOnly = b.comment("仅允许原版客户端加入（brand 必须为 vanilla）").define("vanilla_only", false);
            // Per the description, a client flagged for a forbidden mod gets two warnings before
            // the kick when this is true.
            forbiddenWarnBeforeKick = b.comment("检测到禁用模组时先警告 2 次再踢出").define("forbidden_warn_before_kick", true);
            // The default is empty. Each element only has to be a String.
            forbiddenClientMods = b.comment("额外禁止的客户端模组 ID 列表")
                    .defineListAllowEmpty("forbidden_client_mods", List.of(), v -> v instanceof String);
            // Entries are described as fragments of channel names rather than full names.
            forbiddenClientChannels = b.comment("额外禁止的客户端网络通道片段列表")
                    .defineListAllowEmpty("forbidden_client_channels", List.of(), v -> v instanceof String);
            b.pop();

            // Per the description, hidden blocks are replaced only in what is sent to the client.
            // The server's world data is left unchanged.
            b.comment("反 X-ray：从玩家位置向四面八方发射射线（只被固体方块阻挡，可穿过非固体），\n"
                    + "凡是被遮挡、玩家看不到的方块（包括空气在内的一切方块）都按填充方块发送给客户端，\n"
                    + "仅客户端显示、不改真实世界")
                    .push("antixray");
            // The key name "enabled" also appears under general. The two do not collide because
            // their paths are antixray.enabled and general.enabled.
            antixrayEnabled = b.comment("启用反 X-ray").define("enabled", false);
            antixrayAsync = b.comment("异步模式：在独立线程计算射线可见性（需服务器支持并发读区块，如 C2ME），默认关闭")
                    .define("async", false);
            antixrayRadiusHorizontal = b.comment("检测水平半径（格）").defineInRange("radius_horizontal", 16, 1, 64);
            antixrayRadiusVertical = b.comment("检测垂直半径（格）").defineInRange("radius_vertical", 12, 1, 64);
            // Spreads the work across ticks. At the default of 24 and 20 ticks per second, each
            // player gets about 480 blocks processed per second.
            antixrayBlocksPerTick = b.comment("每 tick 每玩家处理的方块数（负载平摊到每帧，卡顿时调小）")
                    .defineInRange("blocks_per_tick", 24, 1, 256);
            // Stored as a plain string ID. The spec checks only that the value is a string, not
            // that it names an existing block.
            antixrayFillBlock = b.comment("被遮挡方块对客户端显示的方块 ID（默认石头）").define("fill_block", "minecraft:stone");
            antixrayMaxPlayerY = b.comment("高于该 Y 坐标的玩家不处理（地表以上无需遮蔽）").defineInRange("max_player_y", 100, -64, 320);
            b.pop();

            b.comment("各检测项参数").push("params");
            speedMaxHorizontal = b.comment("速度检测：水平位移上限（格/tick）")
                    .defineInRange("speed_max_horizontal", 0.65, 0.1, 5.0);
            speedMaxVertical = b.comment("速度检测：垂直位移上限（格/tick）")
                    .defineInRange("speed_max_vertical", 0.9, 0.1, 5.0);
            // Per the description, this scales the movement limit while sprinting. For example,
            // 0.65 × 1.35 ≈ 0.88 blocks per tick.
            speedSprintMultiplier = b.comment("速度检测：冲刺时的阈值放大系数")
                    .defineInRange("speed_sprint_multiplier", 1.35, 1.0, 3.0);
            flyMaxAirTicks = b.comment("飞行检测：悬空 tick 上限")
                    .defineInRange("fly_max_air_ticks", 55, 5, 400);
            highJumpMaxVy = b.comment("高跳检测：垂直速度上限")
                    .defineInRange("high_jump_max_vy", 1.6, 0.1, 5.0);
            jesusMaxVy = b.comment("水上行走检测：垂直速度阈值")
                    .defineInRange("jesus_max_vy", 0.08, 0.0, 1.0);
            jesusMinTicks = b.comment("水上行走检测：判定所需的站在水面上的连续 tick")
                    .defineInRange("jesus_min_ticks", 8, 1, 100);
            // The no-fall keys work together. A drop counts once vertical speed exceeds
            // no_fall_fall_vy for at least no_fall_min_fall_ticks, covers at least
            // no_fall_min_drop blocks, and still leaves a recorded fall distance no greater than
            // no_fall_max_fall_distance.
            noFallMinDrop = b.comment("无摔落检测：最小下落高度（格）")
                    .defineInRange("no_fall_min_drop", 8.0, 1.0, 64.0);
            noFallMaxFallDistance = b.comment("无摔落检测：摔落伤害距离上限")
                    .defineInRange("no_fall_max_fall_distance", 3.0, 0.0, 20.0);
            noFallFallVy = b.comment("无摔落检测：开始累计下落的最小垂直速度（绝对值）")
                    .defineInRange("no_fall_fall_vy", 0.2, 0.0, 2.0);
            noFallMinFallTicks = b.comment("无摔落检测：判定为下落所需的最少累计 tick")
                    .defineInRange("no_fall_min_fall_ticks", 15, 1, 200);
            freecamMaxBreakDistance = b.comment("自由视角：拆方块最大距离")
                    .defineInRange("freecam_max_break_distance", 5.0, 1.0, 12.0);
            freecamExtremeDistance = b.comment("自由视角：静止时极端距离")
                    .defineInRange("freecam_extreme_distance", 5.5, 1.0, 12.0);
            freecamStillTicksMin = b.comment("自由视角：判定静止的 tick 数")
                    .defineInRange("freecam_still_ticks_min", 60, 5, 600);
            phaseMaxTicks = b.comment("穿墙检测：卡进方块的最大 tick")
                    .defineInRange("phase_max_ticks", 22, 5, 200);
            // Below this horizontal speed, phase_extra_ticks of extra allowance apply on top of
            // phase_max_ticks. With the defaults that is 22 + 12 = 34 ticks.
            phaseMinHorizontalSpeed = b.comment("穿墙检测：最小水平速度")
                    .defineInRange("phase_min_horizontal_speed", 0.12, 0.0, 1.0);
            phaseExtraTicks = b.comment("穿墙检测：低速时额外宽限的 tick")
                    .defineInRange("phase_extra_ticks", 12, 0, 200);
            stepMaxDeltaY = b.comment("阶梯检测：单 tick 最大上升高度")
                    .defineInRange("step_max_delta_y", 0.6, 0.1, 3.0);
            stepMaxVy = b.comment("阶梯检测：判定时的最大垂直速度")
                    .defineInRange("step_max_vy", 0.3, 0.0, 2.0);
            velocityMaxAirHorizontal = b.comment("反击退：空中水平速度上限")
                    .defineInRange("velocity_max_air_horizontal", 0.035, 0.0, 1.0);
            velocityAirStreakMin = b.comment("反击退：连续触发次数")
                    .defineInRange("velocity_air_streak_min", 10, 1, 100);
            elytraMaxSpeed = b.comment("鞘翅加速：最大速度")
                    .defineInRange("elytra_max_speed", 2.5, 0.5, 10.0);
            motionMinError = b.comment("运动预测：最小预测误差")
                    .defineInRange("motion_min_error", 2.0, 0.1, 20.0);
            // Described as the violation weight added per motion-prediction flag. It is larger
            // than a single step, so this check reaches kick_violation_threshold faster.
            motionFlagWeight = b.comment("运动预测：违规权重")
                    .defineInRange("motion_flag_weight", 5, 1, 50);
            // A jump larger than this in one tick is treated as a teleport or dimension change and
            // skipped, rather than counted as a prediction error.
            motionMaxJumpDistance = b.comment("运动预测：单 tick 位移超过该距离（格）时跳过（视为传送/跨维度）")
                    .defineInRange("motion_max_jump_distance", 8.0, 1.0, 64.0);
            reachMaxDistance = b.comment("攻击距离：最大距离（格）")
                    .defineInRange("reach_max_distance", 3.2, 1.0, 10.0);
            // Described as a creative-mode bonus. With the defaults, a creative player's limit
            // would be 3.2 + 2.0 = 5.2 blocks.
            reachCreativeBonus = b.comment("攻击距离：创造模式加成")
                    .defineInRange("reach_creative_bonus", 2.0, 0.0, 10.0);
            hitboxTolerance = b.comment("命中框：额外宽容距离")
                    .defineInRange("hitbox_tolerance", 1.0, 0.0, 5.0);
            aimSnapMaxDelta = b.comment("瞬狙检测：两次攻击间最大角度跳变（度）")
                    .defineInRange("aim_snap_max_delta", 45.0, 5.0, 180.0);
            autoClickerMaxCps = b.comment("自动点击：每秒点击上限")
                    .defineInRange("autoclicker_max_cps", 28, 5, 100);
            // Measured in milliseconds. A click-interval spread below this counts as too regular
            // to be human.
            combatMinIntervalStddevMs = b.comment("战斗检测：最小点击间隔标准差（ms）")
                    .defineInRange("combat_min_interval_stddev_ms", 12.0, 0.0, 100.0);
            killAuraMaxCps = b.comment("杀戮光环：每秒攻击上限")
                    .defineInRange("kill_aura_max_cps", 20, 5, 100);
            // The key string is kill_aura_multi_target, not the field name, so configuration files
            // must use that spelling.
            killAuraMultiTargetMin = b.comment("杀戮光环：多目标切换次数")
                    .defineInRange("kill_aura_multi_target", 4, 1, 50);
            autoTotemMaxMs = b.comment("自动图腾：受伤到使用图腾的最大反应（ms）")
                    .defineInRange("autototem_max_ms", 80, 0, 1000);
            afkStillTicks = b.comment("挂机战斗：静止判定 tick")
                    .defineInRange("afk_still_ticks", 80, 5, 1200);
            afkMinCps = b.comment("挂机战斗：每秒攻击下限")
                    .defineInRange("afk_min_cps", 16, 1, 100);
            afkMaxStddevMs = b.comment("挂机战斗：点击间隔标准差上限（ms）")
                    .defineInRange("afk_max_stddev_ms", 14.0, 0.0, 200.0);
            fastBreakMaxPerSecond = b.comment("快速破坏：每秒破坏上限")
                    .defineInRange("fast_break_max_per_second", 18, 1, 200);
            nukerMaxPerSecond = b.comment("Nuker：每秒破坏上限")
                    .defineInRange("nuker_max_per_second", 35, 1, 300);
            towerMaxPerSecond = b.comment("搭塔：每秒放置上限")
                    .defineInRange("tower_max_per_second", 5, 1, 100);
            // Counted within a 20-tick window. The lower bound of 2 means a single fast turn
            // followed by a placement can never trigger on its own.
            scaffoldMinStreak = b.comment("空中搭路：20 tick 窗口内连续“快速转头+脚下放置”的最少次数（低于此不判定）")
                    .defineInRange("scaffold_min_streak", 3, 2, 50);
            scaffoldMinTurnDeg = b.comment("空中搭路：判定为快速转头的最小 yaw 角度变化（度）")
                    .defineInRange("scaffold_min_turn_deg", 120.0, 30.0, 180.0);
            oreRatioMinTotal = b.comment("矿石比例：统计的最小挖掘总数")
                    .defineInRange("ore_ratio_min_total", 50, 1, 10000);
            // The value is a fraction from 0 to 1. Combined with ore_ratio_min_total of 50, a
            // ratio of 0.5 corresponds to 25 ore blocks out of 50 mined.
            oreRatioMin = b.comment("矿石比例：矿石占比上限")
                    .defineInRange("ore_ratio_min", 0.5, 0.0, 1.0);
            branchMiningMaxStreak = b.comment("直线挖矿：最大连续直线挖掘数")
                    .defineInRange("branch_mining_max_streak", 20, 1, 500);
            b.pop();

            b.comment("各检测项独立开关（false = 关闭该项检测）").push("checks");
            // Generates one switch per CheckType constant, so adding a constant automatically adds
            // a key with a default of true.
            for (CheckType type : CheckType.values()) {
                // Locale.ROOT keeps the lowercasing independent of the server's default locale, so
                // the key names stay stable everywhere.
                String key = type.name().toLowerCase(Locale.ROOT);
                checkEnabled.put(type, b.define(key, true));
            }
            b.pop();
        }
    }

    /**
     * Static holder only. It is never instantiated.
     */
    private AcConfig() {}

    /**
     * Reads the current value of a check's switch from the loaded config. A type with no map entry
     * counts as enabled rather than disabled.
     */
    public static boolean isCheckEnabled(CheckType type) {
        ModConfigSpec.BooleanValue v = INSTANCE.checkEnabled.get(type);
        return v == null || v.get();
    }
}
