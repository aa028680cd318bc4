/*
 * Declares the server-side settings for the mod's TPA, login, invsee/endersee, private-message
 * monitor, anticheat and checkmods features, and builds the NeoForge spec from them once, when the
 * class loads. The static initializer hands a builder to the Server constructor. That constructor
 * walks the sections in order: it pushes a section name, defines each entry with a description, a
 * default and sometimes a range, then pops. The builder then returns the spec paired with the
 * filled Server instance. Callers read settings through the shared SERVER fields, getSpec exposes
 * the spec for registration, and onLoad only logs when a file is loaded.
 */
package com.valtevio.server_utilities.config;

import com.valtevio.server_utilities.ServerUtilities;

import java.util.List;

import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public class ServerUtilitiesConfig {
    /**
     * The built spec that describes every key, default and range. It is package-private, so code
     * outside this package must obtain it through getSpec.
     */
    static final ModConfigSpec spec;
    /**
     * Single shared holder of the config handles. Each field is a handle whose current value is
     * read with get(), not a copied value, so the same objects are used for every read.
     */
    public static final Server SERVER;

    static {
        // configure runs Server::new against this builder first, so every define call happens
        // before the spec is built. The returned pair holds the populated Server on the left and
        // the finished spec on the right.
        Pair<Server, ModConfigSpec> specPair = new ModConfigSpec.Builder().configure(Server::new);
        // Both static finals come from the one pair, which ties SERVER's handles to exactly this
        // spec; handles belong to the spec they were defined on.
        spec = specPair.getRight();
        SERVER = specPair.getLeft();
    }

    /**
     * Holds one handle per config entry, grouped by the section its define call sits in. Java
     * field names do not always match the file keys, so the key strings in the constructor are the
     * names that appear in the file.
     */
    static public class Server {
        // tpa
        public final ModConfigSpec.BooleanValue tpaEnabled;
        /**
         * Only governs the lock command and is a separate switch from tpaEnabled. Its file key is
         * lock_enabled under tpa.
         */
        public final ModConfigSpec.BooleanValue tpaLockEnabled;
        /**
         * Measured in milliseconds, not ticks or seconds: the default 30000 is 30 s, and the spec
         * limits values to 1000..120000, i.e. 1 s to 2 min.
         */
        public final ModConfigSpec.IntValue tpaTimeoutMs;
        public final ModConfigSpec.ConfigValue<String> tpaDisabledMessage;
        public final ModConfigSpec.ConfigValue<String> tpaSelfLockedMessage;
        public final ModConfigSpec.ConfigValue<String> tpaTargetLockedMessage;
        public final ModConfigSpec.ConfigValue<String> tpaSelfMessage;
        public final ModConfigSpec.ConfigValue<String> tpaPendingMessage;
        public final ModConfigSpec.ConfigValue<String> tpaSentMessage;
        public final ModConfigSpec.ConfigValue<String> tpaReceivedMessage;
        public final ModConfigSpec.ConfigValue<String> tpaReceivedHint;
        public final ModConfigSpec.ConfigValue<String> tpaNoRequestMessage;
        public final ModConfigSpec.ConfigValue<String> tpaExpiredMessage;
        public final ModConfigSpec.ConfigValue<String> tpaSenderOfflineMessage;
        public final ModConfigSpec.ConfigValue<String> tpaDenySenderMessage;
        public final ModConfigSpec.ConfigValue<String> tpaDenyReceiverMessage;
        public final ModConfigSpec.ConfigValue<String> tpaTeleportedMessage;
        public final ModConfigSpec.ConfigValue<String> tpaLockedMessage;
        public final ModConfigSpec.ConfigValue<String> tpaUnlockedMessage;
        /**
         * Measured in game ticks at 20 per second, unlike tpaTimeoutMs (milliseconds) and
         * loginTimeoutSeconds (seconds). The default 100 is 5 s, and the allowed 20..600 is 1..30
         * s. Despite lacking a tpa prefix, it is defined inside the tpa section.
         */
        public final ModConfigSpec.IntValue standStillDurationTicks;
        public final ModConfigSpec.ConfigValue<String> tpaNotEnoughLevelsMessage;
        public final ModConfigSpec.ConfigValue<String> tpaStandStillStartMessage;
        public final ModConfigSpec.ConfigValue<String> tpaStandStillMoveMessage;
        // tpa 等级消耗
        public final ModConfigSpec.BooleanValue tpaLevelCostEnabled;
        /**
         * Per its description, distance divided by this value gives the base level cost; for
         * example, 160 blocks at the default 16 gives a base of 10. The range floor of 1 means a
         * valid value is never zero.
         */
        public final ModConfigSpec.IntValue tpaLevelCostDivisor;
        /**
         * Per its description, these levels are added for a cross-dimension teleport. Default 8,
         * maximum 100, and 0 is allowed, which removes the surcharge.
         */
        public final ModConfigSpec.IntValue tpaLevelCostCrossDimension;
        /**
         * Per its description, this is the lowest level cost. Default 1, and 0 lies within the
         * allowed 0..100.
         */
        public final ModConfigSpec.IntValue tpaLevelCostMinimum;
        public final ModConfigSpec.ConfigValue<String> tpaReceiverNotEnoughLevelsMessage;
        public final ModConfigSpec.ConfigValue<String> tpaRequestActionTpa;
        public final ModConfigSpec.ConfigValue<String> tpaRequestActionTpaHere;
        public final ModConfigSpec.ConfigValue<String> tpaStandStillRemainingTimeFormat;
        public final ModConfigSpec.ConfigValue<String> tpaStandStillProgressFormat;
        public final ModConfigSpec.ConfigValue<String> tpaCostMessage;
        public final ModConfigSpec.ConfigValue<String> tpaTeleportedToSideMessage;
        public final ModConfigSpec.ConfigValue<String> tpaDestinationOfflineMessage;
        public final ModConfigSpec.ConfigValue<String> tpaInitiatorOfflineMessage;

        // login
        public final ModConfigSpec.BooleanValue loginEnabled;
        public final ModConfigSpec.IntValue loginTimeoutSeconds;
        public final ModConfigSpec.ConfigValue<String> loginTitle;
        public final ModConfigSpec.ConfigValue<String> loginActionBar;
        public final ModConfigSpec.ConfigValue<String> loginReminderChatMessage;
        public final ModConfigSpec.ConfigValue<String> loginBlockedMessage;
        public final ModConfigSpec.ConfigValue<String> loginSuccessMessage;
        public final ModConfigSpec.ConfigValue<String> registerTitle;
        public final ModConfigSpec.ConfigValue<String> registerActionBar;
        public final ModConfigSpec.ConfigValue<String> registerSuccessMessage;
        public final ModConfigSpec.ConfigValue<String> loginDisabledMessage;
        public final ModConfigSpec.ConfigValue<String> loginNotRegisteredMessage;
        public final ModConfigSpec.ConfigValue<String> loginAlreadyLoggedInMessage;
        public final ModConfigSpec.ConfigValue<String> loginWrongPasswordMessage;
        public final ModConfigSpec.ConfigValue<String> registerAlreadyRegisteredMessage;
        public final ModConfigSpec.ConfigValue<String> registerPasswordMismatchMessage;
        public final ModConfigSpec.ConfigValue<String> registerPasswordTooShortMessage;
        public final ModConfigSpec.ConfigValue<String> registerFailedMessage;
        public final ModConfigSpec.ConfigValue<String> logoutNotLoggedInMessage;
        public final ModConfigSpec.ConfigValue<String> logoutSuccessMessage;
        public final ModConfigSpec.ConfigValue<String> loginBossbarFormat;
        public final ModConfigSpec.ConfigValue<String> loginTimeoutKickMessage;

        // invsee / endersee —— 查看其他玩家的物品栏 / 末影箱
        public final ModConfigSpec.BooleanValue invseeEnabled;
        public final ModConfigSpec.BooleanValue enderseeEnabled;
        public final ModConfigSpec.ConfigValue<String> invseeInventoryMenuTitle;
        public final ModConfigSpec.ConfigValue<String> invseeEnderChestMenuTitle;
        public final ModConfigSpec.ConfigValue<String> invseeInventoryMenuTitleOffline;
        public final ModConfigSpec.ConfigValue<String> invseeEnderChestMenuTitleOffline;
        public final ModConfigSpec.ConfigValue<String> invseeOpenedInventoryMessage;
        public final ModConfigSpec.ConfigValue<String> invseeOpenedEnderChestMessage;
        public final ModConfigSpec.ConfigValue<String> invseeOpenedInventoryOfflineMessage;
        public final ModConfigSpec.ConfigValue<String> invseeOpenedEnderChestOfflineMessage;
        public final ModConfigSpec.ConfigValue<String> invseePlayerNotFoundMessage;
        public final ModConfigSpec.ConfigValue<String> invseeNoTargetMessage;
        public final ModConfigSpec.ConfigValue<String> enderseeNoTargetMessage;
        /**
         * A double in blocks, default 5.0, limited to 1.0..64.0. Its description says it applies
         * only when no player name is given.
         */
        public final ModConfigSpec.DoubleValue invseeLookRange;

        // msg / tell —— 原版私聊监控（监控私聊并通知在线管理员）
        public final ModConfigSpec.BooleanValue msgMonitorEnabled;
        public final ModConfigSpec.ConfigValue<String> msgMonitorFormat;

        // anticheat —— 惯性反作弊（Inertia Anti Cheat）
        public final ModConfigSpec.BooleanValue anticheatEnabled;
        /**
         * The wildcard list type is what defineListAllowEmpty returns. Entries are mod IDs, and
         * the list may be empty.
         */
        public final ModConfigSpec.ConfigValue<List<? extends String>> anticheatBlacklistedMods;
        /**
         * A single mod ID string, not a list.
         */
        public final ModConfigSpec.ConfigValue<String> anticheatRequiredMod;
        public final ModConfigSpec.ConfigValue<String> anticheatKickBlacklistMessage;
        public final ModConfigSpec.ConfigValue<String> anticheatKickMissingMessage;

        // checkmods —— 模组列表对比（惯性反作弊客户端上报）
        public final ModConfigSpec.ConfigValue<String> checkmodsSelfNotReportedMessage;
        public final ModConfigSpec.ConfigValue<String> checkmodsTargetNotReportedMessage;
        public final ModConfigSpec.ConfigValue<String> checkmodsTitleFormat;
        public final ModConfigSpec.ConfigValue<String> checkmodsEntryFormat;
        public final ModConfigSpec.ConfigValue<String> checkmodsVersionDiffEntryFormat;
        public final ModConfigSpec.ConfigValue<String> checkmodsNoneLine;
        public final ModConfigSpec.ConfigValue<String> checkmodsExtraHeaderFormat;
        public final ModConfigSpec.ConfigValue<String> checkmodsExtraLineFormat;
        public final ModConfigSpec.ConfigValue<String> checkmodsMissingHeaderFormat;
        public final ModConfigSpec.ConfigValue<String> checkmodsMissingLineFormat;
        public final ModConfigSpec.ConfigValue<String> checkmodsVersionDiffHeaderFormat;
        public final ModConfigSpec.ConfigValue<String> checkmodsVersionDiffLineFormat;

        /**
         * Package-private and reached only through configure above. Each final field must be
         * assigned exactly once here, so a new field needs its own define call. Push and pop calls
         * must stay paired, or later sections nest under the one left open.
         */
        Server(ModConfigSpec.Builder builder) {
            // Keys defined until the matching pop are stored under tpa, which lets several
            // sections reuse the short key enabled without clashing.
            builder.push("tpa");

            // comment attaches its text to the next define only, so each description must come
            // right before its own define call.
            tpaEnabled = builder
                    .comment("启用 TPA 传送请求系统")
                    .define("enabled", true);

            tpaLockEnabled = builder
                    .comment("启用 /tpalock 指令")
                    .define("lock_enabled", true);

            // defineInRange checks the file value against the bounds; a value outside them fails
            // the spec's validation and is corrected by the spec rather than passed through as
            // written.
            tpaTimeoutMs = builder
                    .comment("TPA 请求超时时间（毫秒）")
                    .defineInRange("timeout_ms", 30000, 1000, 120000);

            // Message strings carry Minecraft § formatting codes, such as §c for red and §a for
            // green, inside the value. The config system stores and returns them as plain text.
            tpaDisabledMessage = builder
                    .comment("TPA 系统禁用时显示的提示")
                    .define("tpa_disabled_message", "§c传送系统已禁用");

            tpaSelfLockedMessage = builder
                    .comment("发送者锁定 TPA 时显示的提示")
                    .define("tpa_self_locked_message", "§c你已锁定传送请求，无法发送");

            tpaTargetLockedMessage = builder
                    .comment("目标锁定 TPA 时显示的提示")
                    .define("tpa_target_locked_message", "§c对方已拒绝接收传送请求");

            tpaSelfMessage = builder
                    .comment("向自己发送 TPA 时显示的提示")
                    .define("tpa_self_message", "§c不能向自己发送传送请求");

            tpaPendingMessage = builder
                    .comment("目标有已待处理的请求时显示的提示")
                    .define("tpa_pending_message", "§c该玩家已有待处理的传送请求");

            // Braced tokens like {name} are ordinary characters to the config system, which
            // performs no substitution. The replacement text has to be supplied when the message
            // is formatted, using the same token spelling.
            tpaSentMessage = builder
                    .comment("显示给发送者的提示，{name} 是目标玩家名")
                    .define("tpa_sent_message", "§a已向 §e{name} §a发送传送请求");

            // Takes two tokens. Per the descriptions, {action} takes one of the two action texts
            // defined further down, tpa_request_action_tpa or tpa_request_action_tpa_here.
            tpaReceivedMessage = builder
                    .comment("显示给目标的提示，{name} 是发送者，{action} 是 TPA 动作文本")
                    .define("tpa_received_message", "§e{name} §r想要{action}");

            tpaReceivedHint = builder
                    .comment("目标收到 TPA 请求后的操作提示")
                    .define("tpa_received_hint", "§7使用 §a/tpaccept §7接受，§c/tpdeny §7拒绝");

            tpaNoRequestMessage = builder
                    .comment("没有待处理请求时显示的提示")
                    .define("tpa_no_request_message", "§c没有待处理的传送请求");

            tpaExpiredMessage = builder
                    .comment("TPA 请求过期时显示的提示")
                    .define("tpa_expired_message", "§c传送请求已过期");

            tpaSenderOfflineMessage = builder
                    .comment("TPA 发送者离线时显示的提示")
                    .define("tpa_sender_offline_message", "§c请求发送者已离线");

            tpaDenySenderMessage = builder
                    .comment("显示给发送者的拒绝提示，{name} 是拒绝者")
                    .define("tpa_deny_sender_message", "§e{name} §c拒绝了你的传送请求");

            tpaDenyReceiverMessage = builder
                    .comment("显示给接收者的拒绝提示")
                    .define("tpa_deny_receiver_message", "§a已拒绝传送请求");

            tpaTeleportedMessage = builder
                    .comment("传送成功后显示的提示，{name} 是目标")
                    .define("tpa_teleported_message", "§a已传送至 §e{name}");

            tpaLockedMessage = builder
                    .comment("开启 TPA 锁定后显示的提示")
                    .define("tpa_locked_message", "§e已开启传送锁定，将不会收到传送请求");

            tpaUnlockedMessage = builder
                    .comment("解除 TPA 锁定后显示的提示")
                    .define("tpa_unlocked_message", "§a已解除传送锁定");

            standStillDurationTicks = builder
                    .comment("接受 TPA 后需要站立不动的时长（tick，20 tick = 1 秒）")
                    .defineInRange("stand_still_duration_ticks", 100, 20, 600);

            tpaNotEnoughLevelsMessage = builder
                    .comment("经验等级不足时显示的提示，{cost} 为所需等级，{have} 为当前等级")
                    .define("tpa_not_enough_levels_message", "§c经验等级不足，需要 {cost} 级，你只有 {have} 级");

            tpaStandStillStartMessage = builder
                    .comment("开始站立不动检测时显示的提示")
                    .define("tpa_stand_still_start_message", "§a请保持站立不动 {duration} 秒...");

            tpaStandStillMoveMessage = builder
                    .comment("站立检测期间移动时显示的提示")
                    .define("tpa_stand_still_move_message", "§c移动了，重新计时");

            // tpa 等级消耗
            tpaLevelCostEnabled = builder
                    .comment("启用 TPA 经验等级消耗")
                    .define("level_cost_enabled", true);

            // No push comes before the level-cost entries, so they share the tpa section with the
            // messages above; for example, the switch before this line is tpa.level_cost_enabled.
            tpaLevelCostDivisor = builder
                    .comment("经验等级消耗距离除数（距离 ÷ 此值 = 基础消耗）")
                    .defineInRange("level_cost_divisor", 16, 1, 1000);

            tpaLevelCostCrossDimension = builder
                    .comment("跨维度传送额外消耗等级数")
                    .defineInRange("level_cost_cross_dimension", 8, 0, 100);

            tpaLevelCostMinimum = builder
                    .comment("最低消耗等级数")
                    .defineInRange("level_cost_minimum", 1, 0, 100);

            tpaReceiverNotEnoughLevelsMessage = builder
                    .comment("发送者经验不足时显示给接收者的提示，{cost} 为所需等级，{have} 为对方等级")
                    .define("tpa_receiver_not_enough_levels_message", "§c对方等级不足，需要 {cost} 级，对方只有 {have} 级");

            // Plain action phrases without § codes, meant for the {action} token of
            // tpa_received_message. The template places §r just before {action}, so these phrases
            // appear in the reset, default colour.
            tpaRequestActionTpa = builder
                    .comment("TPA 请求动作文本（用于 {action} 占位符，传送到对方身边）")
                    .define("tpa_request_action_tpa", "传送到你身边");

            tpaRequestActionTpaHere = builder
                    .comment("TPA HERE 请求动作文本（用于 {action} 占位符，邀请对方传送过来）")
                    .define("tpa_request_action_tpa_here", "邀请你传送到TA身边");

            // The countdown template takes {seconds}, while the progress template below takes
            // {current} and {total}. The two boss bar formats do not share tokens.
            tpaStandStillRemainingTimeFormat = builder
                    .comment("站立检测 BOSS 条倒计时格式，{seconds} = 剩余秒数")
                    .define("tpa_stand_still_remaining_time_format", "§e剩余时间 {seconds}s");

            tpaStandStillProgressFormat = builder
                    .comment("站立检测进行中 BOSS 条格式，{current} = 已站立秒数，{total} = 总秒数")
                    .define("tpa_stand_still_progress_format", "§a站立中 {current}s/{total}s");

            tpaCostMessage = builder
                    .comment("TPA 经验消耗提示，{cost} = 消耗等级数")
                    .define("tpa_cost_message", "§7将消耗 §e{cost} §7级经验值");

            tpaTeleportedToSideMessage = builder
                    .comment("目的地玩家收到传送者到达的提示，{name} = 传送者")
                    .define("tpa_teleported_to_side_message", "§a{name} §a已传送至你身边");

            tpaDestinationOfflineMessage = builder
                    .comment("传送目标离线时显示的提示")
                    .define("tpa_destination_offline_message", "§c目标玩家已离线");

            tpaInitiatorOfflineMessage = builder
                    .comment("传送发起者离线时显示的提示")
                    .define("tpa_initiator_offline_message", "§c发起者已离线，传送取消");

            // Closes tpa before opening login; without this pop, login would become a subsection
            // nested inside tpa.
            builder.pop();
            builder.push("login");

            // Same short key as the tpa switch; the section prefix turns it into login.enabled.
            loginEnabled = builder
                    .comment("启用登录/注册系统")
                    .define("enabled", true);

            // Measured in seconds: default 120 (2 min), limited to 10..600, i.e. 10 s to 10 min.
            loginTimeoutSeconds = builder
                    .comment("未验证玩家被踢出前的超时时间（秒）")
                    .defineInRange("timeout_seconds", 120, 10, 600);

            loginTitle = builder
                    .comment("需要登录的玩家显示的标题")
                    .define("login_title", "§c§l请登录§r§r");

            loginActionBar = builder
                    .comment("需要登录的玩家显示的动作栏")
                    .define("login_action_bar", "§6§o使用§r§r§e/login <密码>§r§6§o或§r§r§e/l <密码>§r");

            // The field name says chat, but its description says it is shown as a title subtitle.
            // Its key, reminder_chat_message, also drops the login_ prefix that the field name
            // carries.
            loginReminderChatMessage = builder
                    .comment("未验证玩家的标题副标题提示（不再向聊天栏刷屏，成功消息仍显示在聊天栏）")
                    .define("reminder_chat_message", "§6请在下方输入登录指令§r");

            loginBlockedMessage = builder
                    .comment("未验证玩家尝试聊天或使用指令时显示的提示")
                    .define("blocked_message", "§4§l你需要先登录才能聊天或输入指令§r§r");

            loginSuccessMessage = builder
                    .comment("登录成功后显示的提示")
                    .define("login_success_message", "§2§l登录成功!§r§r");

            registerTitle = builder
                    .comment("需要注册的玩家显示的标题")
                    .define("register_title", "§c§l请注册§r§r");

            registerActionBar = builder
                    .comment("需要注册的玩家显示的动作栏")
                    .define("register_action_bar", "§6§o使用§r§r§e/register <密码> <确认密码>§r§6§o或§r§r§e/reg <密码> <确认密码>§r");

            registerSuccessMessage = builder
                    .comment("注册成功后显示的提示")
                    .define("register_success_message", "§2§l注册成功!§r§r");

            loginDisabledMessage = builder
                    .comment("登录系统禁用时显示的提示")
                    .define("login_disabled_message", "§c登录系统已禁用");

            loginNotRegisteredMessage = builder
                    .comment("未注册玩家尝试登录时显示的提示")
                    .define("login_not_registered_message", "§c你还未注册，请使用 §e/register <密码> <确认密码> §c注册");

            loginAlreadyLoggedInMessage = builder
                    .comment("已登录玩家再次登录时显示的提示")
                    .define("login_already_logged_in_message", "§a你已经登录了");

            loginWrongPasswordMessage = builder
                    .comment("密码错误时显示的提示")
                    .define("login_wrong_password_message", "§c密码错误");

            registerAlreadyRegisteredMessage = builder
                    .comment("已注册玩家尝试注册时显示的提示")
                    .define("register_already_registered_message", "§c你已经注册过了，请使用 §e/login <密码> §c登录");

            registerPasswordMismatchMessage = builder
                    .comment("两次密码不一致时显示的提示")
                    .define("register_password_mismatch_message", "§c两次输入的密码不一致");

            // The 4 here is only part of the message text; the config defines no password-length
            // entry.
            registerPasswordTooShortMessage = builder
                    .comment("密码太短时显示的提示")
                    .define("register_password_too_short_message", "§c密码长度不能少于4位");

            registerFailedMessage = builder
                    .comment("注册失败时显示的提示")
                    .define("register_failed_message", "§c注册失败");

            logoutNotLoggedInMessage = builder
                    .comment("未登录玩家尝试退出时显示的提示")
                    .define("logout_not_logged_in_message", "§c你还未登录");

            logoutSuccessMessage = builder
                    .comment("注销成功后显示的提示（账号将被删除）")
                    .define("logout_success_message", "§a账号已注销，下次进入需要重新注册");

            // Per the description, {remaining} and {total} are seconds, the same unit as
            // timeout_seconds above. With 90 of 120 seconds left, the default would read 剩余时间
            // 90s/120s.
            loginBossbarFormat = builder
                    .comment("BOSS 条文本格式，{remaining} = 剩余秒数，{total} = 总秒数")
                    .define("bossbar_format", "§e剩余时间 {remaining}s/{total}s");

            loginTimeoutKickMessage = builder
                    .comment("登录超时被踢出时显示的提示")
                    .define("login_timeout_kick_message", "§c登录超时");

            builder.pop();
            // Opens invsee. Both the invsee and endersee switches and all their titles and
            // messages sit here, so endersee_enabled is stored as invsee.endersee_enabled.
            builder.push("invsee");

            invseeEnabled = builder
                    .comment("启用 /invsee 指令（查看玩家背包）")
                    .define("invsee_enabled", true);

            enderseeEnabled = builder
                    .comment("启用 /endersee 指令（查看玩家末影箱）")
                    .define("endersee_enabled", true);

            invseeInventoryMenuTitle = builder
                    .comment("在线背包菜单标题，{name} = 目标玩家名")
                    .define("invsee_inventory_menu_title", "§6{name} 的背包");

            invseeEnderChestMenuTitle = builder
                    .comment("在线末影箱菜单标题，{name} = 目标玩家名")
                    .define("invsee_ender_chest_menu_title", "§5{name} 的末影箱");

            invseeInventoryMenuTitleOffline = builder
                    .comment("离线玩家背包菜单标题，{name} = 目标玩家名")
                    .define("invsee_inventory_menu_title_offline", "§6{name} 的背包 §7(离线)");

            invseeEnderChestMenuTitleOffline = builder
                    .comment("离线玩家末影箱菜单标题，{name} = 目标玩家名")
                    .define("invsee_ender_chest_menu_title_offline", "§5{name} 的末影箱 §7(离线)");

            invseeOpenedInventoryMessage = builder
                    .comment("在线打开背包成功提示，{name} = 目标玩家名")
                    .define("invsee_opened_inventory_message", "§a已打开 §e{name} §a的背包");

            invseeOpenedEnderChestMessage = builder
                    .comment("在线打开末影箱成功提示，{name} = 目标玩家名")
                    .define("invsee_opened_ender_chest_message", "§a已打开 §e{name} §a的末影箱");

            invseeOpenedInventoryOfflineMessage = builder
                    .comment("离线打开背包成功提示，{name} = 目标玩家名")
                    .define("invsee_opened_inventory_offline_message", "§a已打开 §e{name} §7(离线)§a 的背包");

            invseeOpenedEnderChestOfflineMessage = builder
                    .comment("离线打开末影箱成功提示，{name} = 目标玩家名")
                    .define("invsee_opened_ender_chest_offline_message", "§a已打开 §e{name} §7(离线)§a 的末影箱");

            invseePlayerNotFoundMessage = builder
                    .comment("找不到玩家时显示的提示，{name} = 目标玩家名")
                    .define("invsee_player_not_found_message", "§c未找到玩家: {name}");

            invseeNoTargetMessage = builder
                    .comment("未指定玩家且视线内没有玩家时显示的提示")
                    .define("invsee_no_target_message", "§c请看向一名玩家，或输入玩家名");

            // Has the same default text as invsee_no_target_message but its own key, so the two
            // messages can be changed independently.
            enderseeNoTargetMessage = builder
                    .comment("未指定玩家且视线内没有玩家时显示的提示（末影箱版）")
                    .define("endersee_no_target_message", "§c请看向一名玩家，或输入玩家名");

            invseeLookRange = builder
                    .comment("不指定玩家时，识别视线内目标玩家的最大距离（格）")
                    .defineInRange("invsee_look_range", 5.0d, 1.0d, 64.0d);

            builder.pop();
            builder.push("msg");

            // The permission level 2 threshold appears only in the description text; it is not a
            // config entry.
            msgMonitorEnabled = builder
                    .comment("监控原版 /msg /tell 私聊，并将内容通知给在线管理员（权限等级 2 及以上）")
                    .define("msg_monitor_enabled", true);

            // The default holds no § codes. The description calls grey italic the default look, so
            // that styling does not come from this string.
            msgMonitorFormat = builder
                    .comment("管理员看到的私聊监控格式，{sender} = 发送者，{target} = 接收者，{message} = 内容（默认灰色斜体）")
                    .define("msg_monitor_format", "{sender} 悄悄地对 {target} 说：{message}");

            builder.pop();
            // Opens anticheat. No other push follows, so every key up to the final pop, the
            // checkmods entries included, is stored under this section.
            builder.push("anticheat");

            anticheatEnabled = builder
                    .comment("启用惯性反作弊（Inertia Anti Cheat）：要求客户端上报模组列表并校验黑名单/必需模组")
                    .define("enabled", true);

            // The default is an empty List.of(), which defineListAllowEmpty accepts. The validator
            // accepts only String elements, so a number in the file's list fails validation.
            anticheatBlacklistedMods = builder
                    .comment("黑名单模组 ID 列表，客户端上报的模组中包含这些 ID 即被踢出")
                    .defineListAllowEmpty("blacklisted_mods", List.of(), o -> o instanceof String);

            // The default ID is the literal anticheat. Because anticheat.enabled defaults to true,
            // the descriptions say a client without a mod of this ID is kicked.
            anticheatRequiredMod = builder
                    .comment("必需的客户端反作弊模组 ID（未安装则踢出）")
                    .define("required_mod", "anticheat");

            anticheatKickBlacklistMessage = builder
                    .comment("使用黑名单模组被踢出时的提示，{mod} = 模组 ID")
                    .define("kick_blacklist_message", "§c检测到你使用了禁用模组: {mod}");

            anticheatKickMissingMessage = builder
                    .comment("未安装必需反作弊模组被踢出时的提示")
                    .define("kick_missing_message", "§c服务器要求安装反作弊模组，请安装后重新加入");

            checkmodsSelfNotReportedMessage = builder
                    .comment("/checkmods：执行者自己还没有上报模组列表时的提示")
                    .define("checkmods_self_not_reported_message", "§c你还没有上报模组列表（请重新加入服务器触发上报）");

            checkmodsTargetNotReportedMessage = builder
                    .comment("/checkmods：目标玩家还没有上报模组列表时的提示，{target} = 目标玩家名")
                    .define("checkmods_target_not_reported_message", "§c{target} 还没有上报模组列表");

            checkmodsTitleFormat = builder
                    .comment("/checkmods：对比标题格式，{target} = 目标玩家名")
                    .define("checkmods_title_format", "§6=== 模组对比: 你 vs {target} ===");

            checkmodsEntryFormat = builder
                    .comment("/checkmods：单个模组条目格式，{id} = 模组 ID，{version} = 版本")
                    .define("checkmods_entry_format", "{id} §7{version}");

            // Takes three tokens, {id}, {my_version} and {their_version}, whereas
            // checkmods_entry_format takes only {id} and {version}.
            checkmodsVersionDiffEntryFormat = builder
                    .comment("/checkmods：版本不同条目的格式，{id}/{my_version}/{their_version}")
                    .define("checkmods_version_diff_entry_format", "{id} §7(你: §a{my_version} §7vs 他: §c{their_version}§7)");

            // Used as a whole line, not a template. It carries its own two-space indent to line up
            // with the line formats below.
            checkmodsNoneLine = builder
                    .comment("/checkmods：某分类为空时显示的行")
                    .define("checkmods_none_line", "  §8无");

            checkmodsExtraHeaderFormat = builder
                    .comment("/checkmods：多的模组标题格式，{count} = 数量")
                    .define("checkmods_extra_header_format", "§7—— 多的模组（{count}）——");

            // Each line format indents by two spaces and wraps {mod} with a coloured marker: green
            // + here, red - for missing entries and yellow * for version differences.
            checkmodsExtraLineFormat = builder
                    .comment("/checkmods：多的模组条目行格式，{mod} = 模组条目")
                    .define("checkmods_extra_line_format", "  §a+ {mod}");

            checkmodsMissingHeaderFormat = builder
                    .comment("/checkmods：少的模组标题格式，{count} = 数量")
                    .define("checkmods_missing_header_format", "§7—— 少的模组（{count}）——");

            checkmodsMissingLineFormat = builder
                    .comment("/checkmods：少的模组条目行格式，{mod} = 模组条目")
                    .define("checkmods_missing_line_format", "  §c- {mod}");

            checkmodsVersionDiffHeaderFormat = builder
                    .comment("/checkmods：版本不同的模组标题格式，{count} = 数量")
                    .define("checkmods_version_diff_header_format", "§7—— 版本不同的模组（{count}）——");

            checkmodsVersionDiffLineFormat = builder
                    .comment("/checkmods：版本不同的模组条目行格式，{mod} = 模组条目")
                    .define("checkmods_version_diff_line_format", "  §e* {mod}");

            // Closes anticheat, returning the builder to the root so configure can build the spec
            // after this constructor returns.
            builder.pop();
        }
    }

    /**
     * Exposes the package-private spec so it can be registered elsewhere. It returns the same
     * instance on every call.
     */
    public static ModConfigSpec getSpec() {
        return spec;
    }

    /**
     * The signature fits a ModConfigEvent.Loading listener. The method only logs and reads no
     * setting values.
     */
    public static void onLoad(final ModConfigEvent.Loading event) {
        // getConfig().getFileName() supplies the name of the loaded file, so the log line
        // identifies which config was read.
        ServerUtilities.LOGGER.info("Loaded config file {}", event.getConfig().getFileName());
    }
}
