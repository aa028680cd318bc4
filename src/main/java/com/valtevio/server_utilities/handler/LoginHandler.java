/*
 * Gates each player behind register or login while the login feature is on, moving them between a
 * locked state and their real saved data. On join, a player who must register or log in is locked:
 * runtime data is wiped, the game mode is switched, and the player is moved to a configured point
 * with a countdown boss bar and optional blindness and invisibility. Every server tick, locked
 * players are held in place, shown titles and kicked once the timeout runs out, while their
 * commands (other than the auth ones) and chat are blocked. unlockPlayer undoes the lock and
 * reloads the real data. On logout, a logged-in player's runtime state is saved as real data
 * before the vanilla save is overwritten with a blank template. The five static maps, keyed by
 * player name, hold the per-lock state and are cleared on unlock or logout.
 */
package com.valtevio.server_utilities.handler;

import com.valtevio.server_utilities.ServerUtilities;
import com.valtevio.server_utilities.config.Lang;
import com.valtevio.server_utilities.config.LoginConfig;
import com.valtevio.server_utilities.config.PlayerInfoConfig;
import com.valtevio.server_utilities.manager.AccountManager;
import com.valtevio.server_utilities.manager.PlayerDataManager;
import com.valtevio.server_utilities.manager.PlayerLocationManager;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "server_utilities")
public class LoginHandler {
    /**
     * Effects the lock itself applied, so unlockPlayer can take exactly those off again.
     */
    private static final Map<String, Set<Holder<MobEffect>>> ADDED_EFFECTS = new ConcurrentHashMap<>();
    /**
     * Yaw at index 0 and pitch at index 1, captured when the lock starts and re-imposed while
     * looking around is disallowed.
     */
    private static final Map<String, float[]> LOCKED_ROTATION = new ConcurrentHashMap<>();
    /**
     * One countdown bar per locked player, replaced whenever that player is locked again.
     */
    private static final Map<String, ServerBossEvent> BOSS_BARS = new ConcurrentHashMap<>();
    /**
     * Server tick count at the moment of locking; the timeout and the bar progress are measured
     * from it.
     */
    private static final Map<String, Integer> LOCK_START_TICK = new ConcurrentHashMap<>();
    /**
     * Game mode from before the first lock. It is only written when absent, so a repeated lock
     * keeps the original mode and not the forced login mode.
     */
    private static final Map<String, GameType> LOCKED_GAME_TYPE = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players carry the connection and game mode this handler uses.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!LoginConfig.INSTANCE.enabled.get()) return;

        // Called before any lock teleport, so it sees the player at the position loaded on join.
        PlayerLocationManager.recordLogin(player);

        // Registration is checked first, then login. A player matching neither and not logged in
        // gets no handling here.
        if (AccountManager.needsRegister(player)) {
            ServerUtilities.LOGGER.info("[Auth] {} joined the server and requires registration", player.getName().getString());
            lockPlayer(player, true);
        } else if (AccountManager.needsLogin(player)) {
            ServerUtilities.LOGGER.info("[Auth] {} joined the server and requires login", player.getName().getString());
            lockPlayer(player, false);
        } else if (AccountManager.isLoggedIn(player.getName().getString())) {
            // 已登录状态重新加入：恢复真实数据
            ServerUtilities.LOGGER.info("[Auth] {} rejoined (logged in), restoring real data", player.getName().getString());
            // Unlike a fresh login, this path never locks the player; the real data is applied
            // directly.
            restoreFromRealData(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Player player = event.getEntity();
        String name = player.getName().getString();
        ServerUtilities.LOGGER.info("[Auth] {} left the server", name);
        ServerPlayer serverPlayer = player instanceof ServerPlayer sp ? sp : null;

        // Read before AccountManager.cleanup below, which may reset the lock state for this name.
        boolean wasLocked = AccountManager.isLocked(name);

        // 第一步：已登录时，把 runtime 中的真实数据写入 real 文件
        // 必须先写 real，再覆盖 vanilla，这里顺序不能反
        if (!wasLocked && serverPlayer != null) {
            saveRealPlayerFromRuntime(serverPlayer);
        }
        // 第二步：覆盖 vanilla 侧为空白模板
        if (serverPlayer != null && LoginConfig.INSTANCE.enabled.get()) {
            // This runs for locked players too, so the vanilla save never keeps the real data
            // between sessions. restoreFromRealData falls back to that vanilla copy only when it
            // is not a blank template. With the login feature off nothing restores the real data
            // at the next join, so the vanilla save is kept then.
            PlayerDataManager.writeBlankTemplateToVanilla(serverPlayer.server, serverPlayer.getUUID());
        }

        // Runs for locked and unlocked players alike, after both save steps have used the lock
        // state.
        AccountManager.cleanup(name);
        if (serverPlayer != null) {
            PlayerLocationManager.recordLogout(serverPlayer);
            // 发送 quit 消息，点击执行 /sutp <uuid> logout
            if (PlayerInfoConfig.INSTANCE.enabled.get()) {
                serverPlayer.server.getPlayerList().broadcastSystemMessage(buildQuitMessage(serverPlayer), false);
            }
        }
        // Map removals are harmless for names that were never locked, so this clears state for
        // every leaving player.
        ADDED_EFFECTS.remove(name);
        LOCKED_ROTATION.remove(name);
        LOCKED_GAME_TYPE.remove(name);
        ServerBossEvent bossBar = BOSS_BARS.remove(name);
        // The bar is detached and hidden so it cannot stay on any client after the player leaves.
        if (bossBar != null) {
            bossBar.removeAllPlayers();
            bossBar.setVisible(false);
        }
        LOCK_START_TICK.remove(name);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (!LoginConfig.INSTANCE.enabled.get()) return;

        // Looked up once per tick and shared by every locked player in the loop.
        String reminderMsg = Lang.get("login.reminder");

        // Read once per tick; it is used for both the countdown and the boss bar total.
        int totalSec = LoginConfig.INSTANCE.timeoutSeconds.get();
        int currentTick = event.getServer().getTickCount();

        // Iterates a copy because the timeout kick further down can change the live player list
        // during the loop.
        for (ServerPlayer player : List.copyOf(event.getServer().getPlayerList().getPlayers())) {
            String name = player.getName().getString();
            if (!AccountManager.isLocked(name)) continue;

            // Position and rotation enforcement runs every 4th tick, five times a second at 20
            // ticks per second.
            if (currentTick % 4 == 0) {
                double sx = LoginConfig.INSTANCE.spawnX.get();
                double sy = LoginConfig.INSTANCE.spawnY.get();
                double sz = LoginConfig.INSTANCE.spawnZ.get();
                boolean allowMove = LoginConfig.INSTANCE.allowMove.get();
                boolean allowLook = LoginConfig.INSTANCE.allowLook.get();

                float[] rot = LOCKED_ROTATION.get(name);

                // 1. 转头控制
                if (!allowLook && rot != null) {
                    // Teleporting to the player's own coordinates with the stored yaw and pitch
                    // resets only the view direction.
                    player.teleportTo(player.serverLevel(), player.getX(), player.getY(), player.getZ(), rot[0], rot[1]);
                }

                // 2. 位置固定：误差超过 1 格才回弹
                if (!allowMove) {
                    double dx = player.getX() - sx;
                    double dy = player.getY() - sy;
                    double dz = player.getZ() - sz;
                    // The squared distance is compared with 1.0, avoiding a square root. For
                    // example, 0.6 off on x and 0.9 off on y gives 0.36 + 0.81 = 1.17, so the
                    // player snaps back; small drift is tolerated.
                    if (dx * dx + dy * dy + dz * dz > 1.0) {
                        if (rot != null) {
                            // Snaps back within the player's current level at the configured
                            // coordinates, keeping the locked rotation when one is stored.
                            player.teleportTo(player.serverLevel(), sx, sy, sz, rot[0], rot[1]);
                        } else {
                            player.teleportTo(player.serverLevel(), sx, sy, sz, player.getYRot(), player.getXRot());
                        }
                    }
                }

                // 3. 防坠落/防掉虚空兜底
                player.setNoGravity(true);
            }

            // Every 80 ticks, four seconds. The animation lasts 10 + 70 + 20 = 100 ticks, longer
            // than the interval, so the title is resent before it fully fades.
            if (currentTick % 80 == 0) {
                // 每 4 秒重新发送标题（根据注册/登录状态发不同文案）
                boolean isRegister = AccountManager.needsRegister(player);
                String titleText;
                String actionBarText;
                if (isRegister) {
                    titleText = Lang.get("login.register_title");
                    actionBarText = Lang.get("login.register_action_bar");
                } else {
                    titleText = Lang.get("login.title");
                    actionBarText = Lang.get("login.action_bar");
                }
                player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
                player.connection.send(new ClientboundSetTitleTextPacket(Component.literal(titleText)));
                player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal(reminderMsg)));
                player.connection.send(new ClientboundSetActionBarTextPacket(Component.literal(actionBarText)));
            }

            Integer startTick = LOCK_START_TICK.get(name);
            if (startTick != null) {
                // Example: timeout 60 s, locked at tick 1000, now tick 1300. Elapsed is 300,
                // remaining is 1200 − 300 = 900 ticks, which is 45 s, and the bar shows 45/60 =
                // 0.75.
                int elapsedTicks = currentTick - startTick;
                // Clamped at 0 so the bar never shows negative seconds once the deadline has
                // passed.
                int remainingTicks = Math.max(0, totalSec * 20 - elapsedTicks);
                int remainingSec = remainingTicks / 20;

                ServerBossEvent bossBar = BOSS_BARS.get(name);
                if (bossBar != null) {
                    // A timeout of 0 gives progress 0 instead of dividing by zero; such a player
                    // is also kicked on the first tick with a start entry.
                    float progress = totalSec > 0 ? (float) remainingSec / totalSec : 0f;
                    bossBar.setProgress(Math.max(0f, Math.min(1f, progress)));
                    bossBar.setName(Lang.component("login.bossbar_format", "remaining", remainingSec, "total", totalSec));
                }

                // Checked every tick, not only every 4th, so the kick lands within one tick of the
                // deadline.
                if (remainingTicks <= 0) {
                    player.connection.disconnect(Lang.component("login.timeout_kick"));
                }
            }
        }
    }

    @SubscribeEvent
    public static void onCommand(CommandEvent event) {
        if (!LoginConfig.INSTANCE.enabled.get()) return;
        // Commands on the server are parsed with a CommandSourceStack source, which makes the cast
        // hold.
        CommandSourceStack source = (CommandSourceStack) event.getParseResults().getContext().getSource();
        if (!source.isPlayer()) return; // 控制台和命令方块不拦截

        ServerPlayer player = source.getPlayer();
        String name = player.getName().getString();
        if (!AccountManager.isLocked(name)) return;

        // The root is the text before the first space. For example, "login abc" gives "login" and
        // passes, while "tp a b" gives "tp" and is blocked. The match is exact and case-sensitive.
        String cmd = event.getParseResults().getReader().getString();
        int space = cmd.indexOf(' ');
        String root = space < 0 ? cmd : cmd.substring(0, space);
        if (root.equals("login") || root.equals("register") || root.equals("logout") || root.equals("l") || root.equals("reg")) return;
        // Cancelling here stops the command from executing; the player only sees the blocked
        // notice.
        event.setCanceled(true);
        player.sendSystemMessage(Lang.component("login.blocked"));
    }

    @SubscribeEvent
    public static void onChat(ServerChatEvent event) {
        if (!LoginConfig.INSTANCE.enabled.get()) return;
        ServerPlayer sender = event.getPlayer();
        String name = sender.getName().getString();

        // A locked player's own message is dropped entirely and reaches nobody.
        if (AccountManager.isLocked(name)) {
            event.setCanceled(true);
            sender.sendSystemMessage(Lang.component("login.blocked"));
            return;
        }

        // 有人被锁定时，锁中玩家看不到聊天内容
        boolean anyLocked = false;
        // While nobody is locked, the event is left alone and vanilla chat delivery is unchanged.
        for (ServerPlayer p : sender.server.getPlayerList().getPlayers()) {
            if (AccountManager.isLocked(p.getName().getString())) {
                anyLocked = true;
                break;
            }
        }
        if (!anyLocked) return;

        // Vanilla delivery is cancelled, and the message is re-sent below only to unlocked
        // players.
        event.setCanceled(true);

        // 仅向未锁定的玩家下发消息（分别发送，使用临时 ClientboundSystemChatPacket）
        // A system packet carries no sender, so the name is put in front as vanilla chat shows it.
        Component msg = Component.translatable("chat.type.text", sender.getDisplayName(), event.getMessage());
        // Iterates a copy of the player list, as the tick handler does.
        for (ServerPlayer p : List.copyOf(sender.server.getPlayerList().getPlayers())) {
            if (!AccountManager.isLocked(p.getName().getString())) {
                // The false flag puts the message in the chat area rather than the action bar
                // overlay.
                p.connection.send(new ClientboundSystemChatPacket(msg, false));
            }
        }
    }

    /**
     * Marks the account locked first, so the tick, command and chat handlers treat the player as
     * locked from here on. The runtime state is then wiped, the mode is forced, the player is
     * moved, and the display and effects are set up.
     */
    private static void lockPlayer(ServerPlayer player, boolean isRegister) {
        String name = player.getName().getString();
        AccountManager.markLocked(name);
        // Only the live runtime copy is wiped; unlockPlayer later replaces it through
        // restoreFromRealData.
        resetLockedPlayerData(player);

        // 记录锁定前的游戏模式（只在首次锁定时记录，避免被锁定后再次记录）
        if (!LOCKED_GAME_TYPE.containsKey(name)) {
            GameType currentGameType = player.gameMode.getGameModeForPlayer();
            LOCKED_GAME_TYPE.put(name, currentGameType);
        }
        // 锁定期间强制设为配置的登录游戏模式
        GameType lockMode = parseLoginGameMode();
        player.setGameMode(lockMode);

        // The login dimension falls back to the overworld when it is not found, so a teleport
        // target is normally available.
        ServerLevel level = resolveLoginLevel(player);
        if (level != null) {
            player.teleportTo(level, LoginConfig.INSTANCE.spawnX.get(), LoginConfig.INSTANCE.spawnY.get(), LoginConfig.INSTANCE.spawnZ.get(), player.getYRot(), player.getXRot());
        }
        // 防坠落/防掉虚空兜底：无重力
        player.setNoGravity(true);

        String titleText;
        String actionBarText;
        if (isRegister) {
            titleText = Lang.get("login.register_title");
            actionBarText = Lang.get("login.register_action_bar");
        } else {
            titleText = Lang.get("login.title");
            actionBarText = Lang.get("login.action_bar");
        }
        // The same packets the tick handler resends, but with an empty subtitle; the reminder
        // subtitle first appears on the next 80-tick resend.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
        player.connection.send(new ClientboundSetTitleTextPacket(Component.literal(titleText)));
        player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("")));
        player.connection.send(new ClientboundSetActionBarTextPacket(Component.literal(actionBarText)));

        // Captured after the teleport, which keeps the player's current yaw and pitch, so this is
        // the view that gets enforced.
        LOCKED_ROTATION.put(name, new float[]{player.getYRot(), player.getXRot()});
        LOCK_START_TICK.put(name, player.server.getTickCount());

        // A bar left from an earlier lock is detached before a new one replaces it in the map.
        ServerBossEvent bossBar = BOSS_BARS.get(name);
        if (bossBar != null) {
            bossBar.removeAllPlayers();
        }
        int totalSec = LoginConfig.INSTANCE.timeoutSeconds.get();
        // Starts full, showing the whole timeout as both remaining and total seconds.
        bossBar = new ServerBossEvent(
                Lang.component("login.bossbar_format", "remaining", totalSec, "total", totalSec),
                BossEvent.BossBarColor.YELLOW,
                BossEvent.BossBarOverlay.PROGRESS
        );
        bossBar.setProgress(1.0f);
        bossBar.addPlayer(player);
        BOSS_BARS.put(name, bossBar);

        Set<Holder<MobEffect>> added = new HashSet<>();
        // Effects last the whole timeout. The two false flags make them non-ambient and hide their
        // particles.
        int timeoutTicks = LoginConfig.INSTANCE.timeoutSeconds.get() * 20;
        // An effect is only recorded in the set when this call added it.
        if (LoginConfig.INSTANCE.blindnessUntilLogin.get() && !player.hasEffect(MobEffects.BLINDNESS)) {
            player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, timeoutTicks, 0, false, false));
            added.add(MobEffects.BLINDNESS);
        }
        // 旁观模式下不加隐身效果
        if (LoginConfig.INSTANCE.invisibleUntilLogin.get() && lockMode != GameType.SPECTATOR
                && !player.hasEffect(MobEffects.INVISIBILITY)) {
            player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, timeoutTicks, 0, false, false));
            added.add(MobEffects.INVISIBILITY);
        }
        // Stored even when empty, so unlock finds an entry for every locked player.
        ADDED_EFFECTS.put(name, added);
    }

    /**
     * Resets the runtime inventory, ender chest, experience, health, food, air, effects, fire,
     * vehicle and flight to a fresh state while the player is locked.
     */
    private static void resetLockedPlayerData(ServerPlayer player) {
        player.getInventory().clearContent();
        player.getInventory().selected = 0;
        player.getEnderChestInventory().clearContent();
        player.setExperienceLevels(0);
        player.setExperiencePoints(0);
        player.setHealth(player.getMaxHealth());
        player.getFoodData().setFoodLevel(20);
        player.getFoodData().setSaturation(5.0f);
        player.getFoodData().setExhaustion(0.0f);
        player.removeAllEffects();
        player.clearFire();
        player.setAirSupply(player.getMaxAirSupply());
        player.stopRiding();
        player.getAbilities().flying = false;
        player.getAbilities().mayfly = false;
        // Sends the changed flight flags to the client.
        player.onUpdateAbilities();
    }

    /**
     * 把 runtime 数据保存为玩家的真实数据。
     */
    private static void saveRealPlayerFromRuntime(ServerPlayer player) {
        // Exceptions are logged and swallowed, so logout continues to the blank-template step
        // either way.
        try {
            CompoundTag tag = new CompoundTag();
            // The entity NBT includes Pos, Rotation and Dimension, which teleportToDataPosition
            // reads back on restore.
            player.saveWithoutId(tag);
            PlayerDataManager.saveRealPlayerData(player.getUUID(), tag);
            ServerUtilities.LOGGER.info("[Auth] Saved real player data for {}", player.getName().getString());
        } catch (Exception e) {
            ServerUtilities.LOGGER.error("[Auth] Failed to save real data for {}", player.getName().getString(), e);
        }
    }

    /**
     * 载入玩家的真实数据并应用到 runtime，再传送到数据中记录的位置。
     * 没有真实数据时传送到主世界出生点。
     */
    private static void restoreFromRealData(ServerPlayer player) {
        String name = player.getName().getString();
        // Returns null when no real data has been stored for this UUID.
        CompoundTag data = PlayerDataManager.loadRealPlayerData(player.getUUID());

        // 专属区为空时，再看 vanilla 侧存的是不是真实数据（崩溃恢复）
        if (data == null) {
            CompoundTag vanilla = PlayerDataManager.loadVanillaPlayerData(player.server, player.getUUID());
            // The vanilla copy is used only when its Dimension differs from the login dimension; a
            // blank template written at logout is therefore never applied as real data.
            if (vanilla != null && !isBlankTemplate(vanilla)) {
                data = vanilla;
                ServerUtilities.LOGGER.info("[Auth] Fallback to vanilla-stored data for {} (crash recovery)", name);
            }
        }

        if (data != null) {
            // The data is applied first, then the player is teleported to the position the same
            // data records.
            PlayerDataManager.applyPlayerDataToRuntime(player, data);
            ServerUtilities.LOGGER.info("[Auth] Restored real player data for {}", name);
            // 登录成功后，传送到存档数据中记录的位置
            if (!teleportToDataPosition(player, data)) {
                // Spawn is the fallback whenever the stored position cannot be used.
                teleportToSpawn(player);
            }
        } else {
            // 首次登录（无数据）：传送到主世界世界出生点
            teleportToSpawn(player);
            ServerUtilities.LOGGER.info("[Auth] No real data for {} yet", name);
        }
    }

    /**
     * 判断一份 NBT 数据是不是“空白模板”。
     * 简单判定：Dimension 字段等于 login_dimension 配置值。
     */
    private static boolean isBlankTemplate(CompoundTag data) {
        if (data == null) return true;
        // The comparison ignores case. A real save whose Dimension matches the login dimension is
        // also classed as blank.
        String dim = data.contains("Dimension") ? data.getString("Dimension") : "";
        return dim.equalsIgnoreCase(LoginConfig.INSTANCE.loginDimension.get());
    }

    /**
     * 登录成功后传送到存档数据中的位置。
     *
     * @param player 目标玩家
     * @param data   包含位置数据的 NBT
     * @return 传送是否成功
     */
    private static boolean teleportToDataPosition(ServerPlayer player, CompoundTag data) {
        try {
            // A missing Dimension defaults to the overworld. resolveLevel also maps unknown ids to
            // the overworld, so a null level is uncommon.
            String dim = data.contains("Dimension") ? data.getString("Dimension") : "minecraft:overworld";
            ServerLevel level = resolveLevel(player, dim);
            if (level == null) return false;

            // A missing or mistyped Pos gives an empty list, caught by the size check.
            ListTag pos = data.getList("Pos", Tag.TAG_DOUBLE);
            if (pos.size() < 3) return false;

            float yaw = 0f, pitch = 0f;
            // Rotation is a list of floats. Yaw and pitch stay 0 when it is absent or short.
            if (data.contains("Rotation", Tag.TAG_LIST)) {
                ListTag rot = data.getList("Rotation", Tag.TAG_FLOAT);
                if (rot.size() >= 2) {
                    yaw = rot.getFloat(0);
                    pitch = rot.getFloat(1);
                }
            }

            // Pos holds x, y, z in order as doubles.
            player.teleportTo(level, pos.getDouble(0), pos.getDouble(1), pos.getDouble(2), yaw, pitch);
            return true;
        } catch (Exception e) {
            ServerUtilities.LOGGER.error("[Auth] Failed to teleport {} to data position",
                    player.getName().getString(), e);
            return false;
        }
    }

    /**
     * 将玩家传送到主世界的世界出生点。
     */
    private static void teleportToSpawn(ServerPlayer player) {
        ServerLevel overworld = player.server.overworld();
        BlockPos spawn = overworld.getSharedSpawnPos();
        // Adds 0.5 to centre on the block and 1.0 to stand above it. For example, spawn (10, 64,
        // −3) gives (10.5, 65.0, −2.5).
        player.teleportTo(overworld, spawn.getX() + 0.5, spawn.getY() + 1.0, spawn.getZ() + 0.5,
                player.getYRot(), player.getXRot());
    }

    /**
     * Public entry point for ending a lock. The countdown state is cleared first, then game mode
     * and real data are restored, the account is marked unlocked, and the lock-only effects are
     * removed.
     */
    public static void unlockPlayer(ServerPlayer player) {
        String name = player.getName().getString();
        ServerBossEvent bossBar = BOSS_BARS.remove(name);
        if (bossBar != null) {
            bossBar.removeAllPlayers();
            bossBar.setVisible(false);
        }
        LOCK_START_TICK.remove(name);

        // 恢复锁定前的游戏模式，避免spectator模式在登录后生效
        GameType prevGameType = LOCKED_GAME_TYPE.remove(name);
        // A missing previous mode, or a previous spectator mode, gives the server's default game
        // mode instead.
        if (prevGameType != null && prevGameType != GameType.SPECTATOR) {
            player.setGameMode(prevGameType);
        } else {
            player.setGameMode(player.server.getDefaultGameType());
        }
        restoreFromRealData(player);

        AccountManager.markUnlocked(name);
        // Clears fall distance built up while moving, so the restore teleport does not cause fall
        // damage.
        player.fallDistance = 0.0f;
        player.setNoGravity(false); // 解除防坠落兜底

        // 恢复可飞行状态：创造可飞行，其他模式不可飞行
        player.getAbilities().flying = false;
        // Flight is allowed only when the player has instant building, which creative mode grants.
        player.getAbilities().mayfly = player.getAbilities().instabuild;
        player.onUpdateAbilities();

        // Removes the effects the lock added, whose set was recorded in lockPlayer.
        Set<Holder<MobEffect>> added = ADDED_EFFECTS.remove(name);
        if (added != null) {
            for (Holder<MobEffect> effect : added) {
                player.removeEffect(effect);
            }
        }
        // 兜底：无条件清除隐身/失明效果
        player.removeEffect(MobEffects.INVISIBILITY);
        player.removeEffect(MobEffects.BLINDNESS);

        // Rotation is dropped last, once the player no longer counts as locked.
        LOCKED_ROTATION.remove(name);

        // 向所有玩家重新同步该玩家的 Tab 列表信息
        player.server.getPlayerList().broadcastAll(
                ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(player))
        );

        // Vanish 模式下隐藏加入消息，否则直接广播
        if (PlayerInfoConfig.INSTANCE.hideJoinWhenVanished.get() && isVanishedByVanishmod(player)) {
            // A vanished player gets no join message of either kind.
            return;
        }
        // With player info on, the join message is clickable; otherwise a plain yellow
        // vanilla-style line is sent.
        if (PlayerInfoConfig.INSTANCE.enabled.get()) {
            player.server.getPlayerList().broadcastSystemMessage(buildJoinMessage(player), false);
        } else {
            player.server.getPlayerList().broadcastSystemMessage(
                    Component.translatable("multiplayer.player.joined", player.getDisplayName())
                            .withStyle(ChatFormatting.YELLOW),
                    false
            );
        }
    }

    private static boolean isVanishedByVanishmod(ServerPlayer player) {
        try {
            // Uses reflection so the class needs no compile-time dependency on that mod. Any
            // Throwable, such as a missing class or method, counts as not vanished.
            if (!ModList.get().isLoaded("vmod")) return false;
            Class<?> clazz = Class.forName("redstonedubstep.mods.vanishmod.VanishUtil");
            Method m = clazz.getMethod("isVanished", Player.class);
            // The method is static, so the receiver is null.
            Object res = m.invoke(null, player);
            return Boolean.TRUE.equals(res);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Component buildJoinMessage(ServerPlayer player) {
        String uuid = player.getUUID().toString();
        // Clicking runs "/sutp <uuid> login" for this player, and hovering shows the localized
        // join hint.
        Style joinStyle = Style.EMPTY
                .withColor(ChatFormatting.YELLOW)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/sutp " + uuid + " login"))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Lang.component("playerinfo.join_hover")));
        return Component.translatable("multiplayer.player.joined", player.getDisplayName())
                .withStyle(joinStyle);
    }

    private static Component buildQuitMessage(ServerPlayer player) {
        String uuid = player.getUUID().toString();
        // The quit counterpart of the join message; clicking runs "/sutp <uuid> logout".
        Style quitStyle = Style.EMPTY
                .withColor(ChatFormatting.YELLOW)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/sutp " + uuid + " logout"))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Lang.component("playerinfo.quit_hover")));
        return Component.translatable("multiplayer.player.left", player.getDisplayName())
                .withStyle(quitStyle);
    }

    private static GameType parseLoginGameMode() {
        String s = LoginConfig.INSTANCE.gameMode.get();
        // A null value gives adventure mode.
        if (s == null) return GameType.ADVENTURE;
        // Trimmed and lowercased first, so " Creative " gives CREATIVE. Any unrecognized value
        // gives ADVENTURE.
        return switch (s.trim().toLowerCase()) {
            case "survival" -> GameType.SURVIVAL;
            case "creative" -> GameType.CREATIVE;
            case "adventure" -> GameType.ADVENTURE;
            case "spectator" -> GameType.SPECTATOR;
            default -> GameType.ADVENTURE;
        };
    }

    /** 解析登录传送目的维度，找不到时回退到主世界 */
    private static ServerLevel resolveLoginLevel(ServerPlayer player) {
        // Uses the same lookup and overworld fallback as resolveLevel.
        return resolveLevel(player, LoginConfig.INSTANCE.loginDimension.get());
    }

    /**
     * 根据维度 ID 字符串解析 ServerLevel，找不到时回退到主世界。
     */
    private static ServerLevel resolveLevel(ServerPlayer player, String dimensionId) {
        // Matches the full id string exactly, such as "minecraft:the_nether". A null or blank id,
        // no match, or a match whose level is not loaded all end at the overworld.
        if (dimensionId != null && !dimensionId.isBlank()) {
            for (ResourceKey<Level> key : player.server.levelKeys()) {
                if (key.location().toString().equals(dimensionId)) {
                    ServerLevel level = player.server.getLevel(key);
                    if (level != null) return level;
                }
            }
        }
        return player.server.overworld();
    }
}
