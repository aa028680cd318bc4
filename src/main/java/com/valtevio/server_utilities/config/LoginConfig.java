/*
 * Defines the login and registration settings in a login TOML section: a master switch and the
 * kick timeout. It also sets where and in which game mode unverified players are placed, and
 * whether they may move or look around. Two further switches control invisibility and blindness
 * until login.
 */
package com.valtevio.server_utilities.config;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/** 登录/注册系统配置：server_utilities/login.toml */
public final class LoginConfig {
    public static final ModConfigSpec SPEC;
    public static final Login INSTANCE;

    static {
        // Uses the same configure pattern: the Login constructor registers every key on the
        // builder, and the built spec is paired with it.
        Pair<Login, ModConfigSpec> pair = new ModConfigSpec.Builder().configure(Login::new);
        SPEC = pair.getRight();
        INSTANCE = pair.getLeft();
    }

    public static class Login {
        public final ModConfigSpec.BooleanValue enabled;
        public final ModConfigSpec.IntValue timeoutSeconds;
        public final ModConfigSpec.ConfigValue<String> loginDimension;
        public final ModConfigSpec.DoubleValue spawnX;
        public final ModConfigSpec.DoubleValue spawnY;
        public final ModConfigSpec.DoubleValue spawnZ;
        public final ModConfigSpec.ConfigValue<String> gameMode;
        public final ModConfigSpec.BooleanValue allowMove;
        public final ModConfigSpec.BooleanValue allowLook;
        public final ModConfigSpec.BooleanValue invisibleUntilLogin;
        public final ModConfigSpec.BooleanValue blindnessUntilLogin;

        Login(ModConfigSpec.Builder builder) {
            builder.push("login");
            enabled = builder.comment("启用登录/注册系统")
                    .define("enabled", true);
            // The default is 120 seconds, and the spec holds the value between 10 and 600.
            timeoutSeconds = builder.comment("未验证玩家被踢出前的超时时间（秒）")
                    .defineInRange("timeout_seconds", 120, 10, 600);
            // Kept as a plain string in namespace:path form; the spec does not check that the
            // dimension exists.
            loginDimension = builder.comment("登录维度 ID（本模组注册的全虚空登录维度，默认 server_utilities:login）")
                    .define("login_dimension", "server_utilities:login");
            spawnX = builder.comment("登录出生点 X 坐标（默认 0,0,0）")
                    .defineInRange("spawn_x", 0.0, -30000000.0, 30000000.0);
            // X and Z share a range of ±30,000,000, while Y is limited to -64 through 4096.
            spawnY = builder.comment("登录出生点 Y 坐标（默认 0,0,0）")
                    .defineInRange("spawn_y", 0.0, -64.0, 4096.0);
            spawnZ = builder.comment("登录出生点 Z 坐标（默认 0,0,0）")
                    .defineInRange("spawn_z", 0.0, -30000000.0, 30000000.0);
            // Any string is accepted; the spec does not limit it to the four mode names listed in
            // the comment.
            gameMode = builder.comment("登录时的游戏模式：survival/creative/adventure/spectator（默认冒险，禁止破坏/放置之外的交互）")
                    .define("game_mode", "adventure");
            allowMove = builder.comment("是否允许未登录玩家在登录维度内自由移动（false = 锁定在原地）")
                    .define("allow_move", true);
            allowLook = builder.comment("是否允许未登录玩家转动视角（false = 锁定视角方向）")
                    .define("allow_look", true);
            invisibleUntilLogin = builder.comment("未登录玩家在登录大厅是否隐形（注意：隐形会导致玩家看不到自己的身体/手臂）")
                    .define("invisible_until_login", false);
            blindnessUntilLogin = builder.comment("未登录玩家在登录大厅是否失明（黑屏遮罩以提示登录）")
                    .define("blindness_until_login", true);
            builder.pop();
        }
    }
}
