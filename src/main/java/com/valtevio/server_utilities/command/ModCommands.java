/*
 * Registers a set of chat commands with the Brigadier dispatcher when the command-registration
 * event fires: teleport requests, login and registration, inventory and ender chest viewing, and
 * lookup of or teleport to stored login and logout coordinates. Each handler reads its arguments
 * from the command context, checks the matching config switch and player state, hands the real
 * work to TpaManager, AccountManager, InvSeeHandler or PlayerLocationManager, and answers through
 * Lang-keyed system messages. Handlers return 1 or 0 as the Brigadier command result. Aliases such
 * as tpdeny and tpadeny share one private helper, so both spellings build the same node.
 */
package com.valtevio.server_utilities.command;

import com.valtevio.server_utilities.ServerUtilities;
import com.valtevio.server_utilities.config.InvseeConfig;
import com.valtevio.server_utilities.config.Lang;
import com.valtevio.server_utilities.config.LoginConfig;
import com.valtevio.server_utilities.config.PlayerInfoConfig;
import com.valtevio.server_utilities.handler.InvSeeHandler;
import com.valtevio.server_utilities.handler.LoginHandler;
import com.valtevio.server_utilities.manager.AccountManager;
import com.valtevio.server_utilities.manager.PlayerLocationManager;
import com.valtevio.server_utilities.manager.TpaManager;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "server_utilities")
public class ModCommands {

    /**
     * Runs each time the game builds a command dispatcher. The helpers below only add nodes to
     * that dispatcher, so a repeated build registers the same tree again.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // 传送请求
        dispatcher.register(Commands.literal("tpa")
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(ctx -> {
                            // getPlayerOrException makes the command fail with an error for
                            // console or command-block sources, since a request needs a sending
                            // player.
                            ServerPlayer sender = ctx.getSource().getPlayerOrException();
                            ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                            // sendRequest's boolean becomes the Brigadier result: 1 when
                            // TpaManager accepted the request, 0 otherwise.
                            return TpaManager.sendRequest(sender, target, TpaManager.RequestType.TPA) ? 1 : 0;
                        })));

        dispatcher.register(Commands.literal("tpahere")
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(ctx -> {
                            ServerPlayer sender = ctx.getSource().getPlayerOrException();
                            ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                            // The argument and flow match /tpa exactly; only the request type
                            // passed to TpaManager differs.
                            return TpaManager.sendRequest(sender, target, TpaManager.RequestType.TPA_HERE) ? 1 : 0;
                        })));

        dispatcher.register(Commands.literal("tpaccept")
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    // acceptRequest gets only the accepting player, so TpaManager alone decides
                    // which pending request, if any, is accepted.
                    return TpaManager.acceptRequest(player) ? 1 : 0;
                }));

        // Both spellings go through one helper, so their nodes are built by the same code and
        // cannot drift apart.
        registerDenyCommand(dispatcher, "tpdeny");
        registerDenyCommand(dispatcher, "tpadeny");

        dispatcher.register(Commands.literal("tpalock")
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    TpaManager.toggleLock(player);
                    // toggleLock returns nothing, so this command always reports success.
                    return 1;
                }));

        // 登录系统
        registerLoginCommand(dispatcher, "login");
        // Short aliases are registered as separate literals through the same helpers, not as
        // redirects, so their argument nodes match the long forms.
        registerLoginCommand(dispatcher, "l");
        registerRegisterCommand(dispatcher, "register");
        registerRegisterCommand(dispatcher, "reg");

        // 登出
        dispatcher.register(Commands.literal("logout")
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    // The enabled switch is read on every run, so while the login system is off,
                    // logout refuses with login.disabled before any account state is checked.
                    if (!LoginConfig.INSTANCE.enabled.get()) {
                        player.sendSystemMessage(Lang.component("login.disabled"));
                        return 0;
                    }
                    String name = player.getName().getString();
                    // Account state is queried by the player's name string here, the same key the
                    // login and register handlers pass to AccountManager.
                    if (!AccountManager.isLoggedIn(name)) {
                        player.sendSystemMessage(Lang.component("login.logout_not_logged_in"));
                        return 0;
                    }
                    AccountManager.logout(player);
                    player.sendSystemMessage(Lang.component("login.logout_success"));
                    return 1;
                }));

        // 玩家背包/末影箱查看
        registerInvseeCommands(dispatcher);

        // 玩家登录/登出坐标查看
        registerPlayerInfoCommand(dispatcher);

        // 玩家传送
        registerTpCommand(dispatcher);
    }

    /**
     * The requires check hides the whole node unless the source has permission level 2 and the
     * player-info config is on; both must hold. The uuid must be in the dashed form
     * UUID.fromString accepts. Any action word other than logout, compared ignoring case, selects
     * the login record, so "LOGOUT" gives logout coordinates while "login" or "foo" both give
     * login coordinates.
     */
    private static void registerPlayerInfoCommand(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("suplayerinfo")
                .requires(src -> src.hasPermission(2) && PlayerInfoConfig.INSTANCE.enabled.get())
                .then(Commands.argument("uuid", StringArgumentType.word())
                        .then(Commands.argument("action", StringArgumentType.word())
                                .executes(ctx -> {
                                    ServerPlayer viewer = ctx.getSource().getPlayerOrException();
                                    String uuidStr = StringArgumentType.getString(ctx, "uuid");
                                    String action = StringArgumentType.getString(ctx, "action");

                                    UUID uuid;
                                    try {
                                        // A malformed string throws IllegalArgumentException and
                                        // gets the same not_found message as a valid UUID with no
                                        // stored record, so the viewer sees one answer for both
                                        // cases.
                                        uuid = UUID.fromString(uuidStr);
                                    } catch (IllegalArgumentException e) {
                                        viewer.sendSystemMessage(Lang.component("playerinfo.not_found"));
                                        return 0;
                                    }

                                    boolean isLogout = action.equalsIgnoreCase("logout");
                                    PlayerLocationManager.Coords coords = isLogout
                                            ? PlayerLocationManager.getLogoutCoords(uuid)
                                            : PlayerLocationManager.getLoginCoords(uuid);

                                    // A null from the manager means no coordinates are stored for
                                    // this UUID and action.
                                    if (coords == null) {
                                        viewer.sendSystemMessage(Lang.component("playerinfo.not_found"));
                                        return 0;
                                    }

                                    String label = isLogout ? Lang.get("playerinfo.logout_coord_label") : Lang.get("playerinfo.login_coord_label");
                                    // The label is resolved to plain text first and then
                                    // substituted into coord_format as a name/value pair, next to
                                    // the stored player name and the Coords string form.
                                    viewer.sendSystemMessage(Component.literal(
                                            Lang.get("playerinfo.coord_format",
                                                    "name", coords.name(),
                                                    "action", label,
                                                    "coord", coords.toString())));
                                    return 1;
                                }))));
    }

    /**
     * Uses the same permission gate, argument parsing and lookup as suplayerinfo, but moves the
     * executing player to the stored position instead of printing it, so the source must be a
     * player.
     */
    private static void registerTpCommand(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("sutp")
                .requires(src -> src.hasPermission(2) && PlayerInfoConfig.INSTANCE.enabled.get())
                .then(Commands.argument("uuid", StringArgumentType.word())
                        .then(Commands.argument("action", StringArgumentType.word())
                                .executes(ctx -> {
                                    ServerPlayer viewer = ctx.getSource().getPlayerOrException();
                                    String uuidStr = StringArgumentType.getString(ctx, "uuid");
                                    String action = StringArgumentType.getString(ctx, "action");

                                    UUID uuid;
                                    try {
                                        uuid = UUID.fromString(uuidStr);
                                    } catch (IllegalArgumentException e) {
                                        viewer.sendSystemMessage(Lang.component("playerinfo.not_found"));
                                        return 0;
                                    }

                                    boolean isLogout = action.equalsIgnoreCase("logout");
                                    PlayerLocationManager.Coords coords = isLogout
                                            ? PlayerLocationManager.getLogoutCoords(uuid)
                                            : PlayerLocationManager.getLoginCoords(uuid);

                                    if (coords == null) {
                                        viewer.sendSystemMessage(Lang.component("playerinfo.not_found"));
                                        return 0;
                                    }

                                    // The stored dimension id is mapped back to a loaded level. If
                                    // that fails, the teleport still happens, but into the
                                    // overworld at the same x, y and z.
                                    ServerLevel level = resolveLevel(viewer, coords.dimension());
                                    // The viewer's current yaw and pitch are passed through, so
                                    // only position and dimension change.
                                    viewer.teleportTo(level, coords.x(), coords.y(), coords.z(),
                                            viewer.getYRot(), viewer.getXRot());

                                    String label = isLogout ? Lang.get("playerinfo.logout_coord_label") : Lang.get("playerinfo.login_coord_label");
                                    viewer.sendSystemMessage(Lang.component("playerinfo.teleported",
                                            "name", coords.name(), "action", label));
                                    return 1;
                                }))));
    }

    /**
     * Compares each level key's full resource location string with the stored id, so
     * "minecraft:the_nether" matches while a bare "the_nether" does not. A null, blank or
     * unmatched id, or a matching key whose level is null, falls through to the overworld.
     */
    private static ServerLevel resolveLevel(ServerPlayer viewer, String dimensionId) {
        if (dimensionId != null && !dimensionId.isBlank()) {
            for (var key : viewer.server.levelKeys()) {
                if (key.location().toString().equals(dimensionId)) {
                    ServerLevel level = viewer.server.getLevel(key);
                    if (level != null) return level;
                }
            }
        }
        return viewer.server.overworld();
    }

    /**
     * Deny takes no target. TpaManager picks the request to refuse from the denying player alone,
     * and its boolean becomes the command result.
     */
    private static void registerDenyCommand(CommandDispatcher<CommandSourceStack> dispatcher, String literal) {
        dispatcher.register(Commands.literal(literal)
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    return TpaManager.denyRequest(player) ? 1 : 0;
                }));
    }

    /**
     * Each command has two forms. The bare literal opens the executor's own container and needs
     * only a player source plus its config flag. The player argument adds permission level 2 on
     * top, so non-operators see only the bare form. One word() argument type is shared by both
     * trees; it accepts a single unquoted token.
     */
    private static void registerInvseeCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // /invsee - 开启自己的背包
        // /invsee <player> - 开启其他玩家的背包（需要OP权限，支持离线玩家）
        StringArgumentType playerArg = StringArgumentType.word();

        dispatcher.register(Commands.literal("invsee")
                .requires(src -> src.isPlayer() && InvseeConfig.INSTANCE.invseeEnabled.get())
                .executes(ctx -> {
                    ServerPlayer viewer = ctx.getSource().getPlayerOrException();
                    // Even though the viewer is online, the self form goes through the offline
                    // path with the viewer's own UUID and name.
                    InvSeeHandler.openInventoryOffline(viewer, ctx.getSource().getServer(), viewer.getUUID(), viewer.getName().getString());
                    viewer.sendSystemMessage(Lang.component("invsee.opened_self_inventory"));
                    return 1;
                })
                .then(Commands.argument("player", playerArg)
                        .requires(src -> src.hasPermission(2))
                        .suggests((ctx, builder) -> {
                            // Suggestions list only online players, but any word is accepted;
                            // names that are not online are resolved later through the profile
                            // cache.
                            return SharedSuggestionProvider.suggest(
                                    ctx.getSource().getServer().getPlayerList().getPlayers().stream()
                                            .map(p -> p.getName().getString()), builder);
                        })
                        .executes(ctx -> {
                            ServerPlayer viewer = ctx.getSource().getPlayerOrException();
                            String targetName = StringArgumentType.getString(ctx, "player");
                            return openInventoryFor(viewer, ctx.getSource().getServer(), targetName);
                        })));

        dispatcher.register(Commands.literal("endersee")
                .requires(src -> src.isPlayer() && InvseeConfig.INSTANCE.enderseeEnabled.get())
                .executes(ctx -> {
                    ServerPlayer viewer = ctx.getSource().getPlayerOrException();
                    // Mirrors the self form of invsee, using the ender chest path and message.
                    InvSeeHandler.openEnderChestOffline(viewer, ctx.getSource().getServer(), viewer.getUUID(), viewer.getName().getString());
                    viewer.sendSystemMessage(Lang.component("invsee.opened_self_ender_chest"));
                    return 1;
                })
                .then(Commands.argument("player", playerArg)
                        .requires(src -> src.hasPermission(2))
                        .suggests((ctx, builder) -> {
                            return SharedSuggestionProvider.suggest(
                                    ctx.getSource().getServer().getPlayerList().getPlayers().stream()
                                            .map(p -> p.getName().getString()), builder);
                        })
                        .executes(ctx -> {
                            ServerPlayer viewer = ctx.getSource().getPlayerOrException();
                            String targetName = StringArgumentType.getString(ctx, "player");
                            return openEnderChestFor(viewer, ctx.getSource().getServer(), targetName);
                        })));
    }

    /**
     * Checks the online player list first, so a live player's inventory opens directly. Only when
     * no one by that name is online does it look the name up in the server's profile cache to get
     * a UUID for the offline path. Each successful open is logged with viewer and target names and
     * returns 1. A name missing from both places returns 0 with player_not_found.
     */
    private static int openInventoryFor(ServerPlayer viewer, MinecraftServer server, String targetName) {
        // 先检查在线玩家
        ServerPlayer onlineTarget = server.getPlayerList().getPlayerByName(targetName);
        if (onlineTarget != null) {
            InvSeeHandler.openInventory(viewer, onlineTarget);
            ServerUtilities.LOGGER.info("[Invsee] {} opened the inventory of {}", viewer.getName().getString(), targetName);
            viewer.sendSystemMessage(Lang.component("invsee.opened_inventory", "name", targetName));
            return 1;
        }

        // 离线玩家，尝试从缓存获取 UUID
        Optional<GameProfile> profile = server.getProfileCache().get(targetName);
        // An empty Optional means the profile cache has no entry for this name, so no UUID is
        // available to load offline data.
        if (profile.isEmpty()) {
            viewer.sendSystemMessage(Lang.component("invsee.player_not_found", "name", targetName));
            return 0;
        }

        UUID targetUuid = profile.get().getId();
        // The offline path receives the name as the viewer typed it, not the spelling stored in
        // the cached profile.
        InvSeeHandler.openInventoryOffline(viewer, server, targetUuid, targetName);
        ServerUtilities.LOGGER.info("[Invsee] {} opened the offline inventory of {}", viewer.getName().getString(), targetName);
        viewer.sendSystemMessage(Lang.component("invsee.opened_inventory_offline", "name", targetName));
        return 1;
    }

    /**
     * Same online-first, profile-cache-second lookup as openInventoryFor, but for the ender chest,
     * with its own log text and messages.
     */
    private static int openEnderChestFor(ServerPlayer viewer, MinecraftServer server, String targetName) {
        // 先检查在线玩家
        ServerPlayer onlineTarget = server.getPlayerList().getPlayerByName(targetName);
        if (onlineTarget != null) {
            InvSeeHandler.openEnderChest(viewer, onlineTarget);
            ServerUtilities.LOGGER.info("[Invsee] {} opened the ender chest of {}", viewer.getName().getString(), targetName);
            viewer.sendSystemMessage(Lang.component("invsee.opened_ender_chest", "name", targetName));
            return 1;
        }

        // 离线玩家
        Optional<GameProfile> profile = server.getProfileCache().get(targetName);
        if (profile.isEmpty()) {
            viewer.sendSystemMessage(Lang.component("invsee.player_not_found", "name", targetName));
            return 0;
        }

        UUID targetUuid = profile.get().getId();
        InvSeeHandler.openEnderChestOffline(viewer, server, targetUuid, targetName);
        ServerUtilities.LOGGER.info("[Invsee] {} opened the offline ender chest of {}", viewer.getName().getString(), targetName);
        viewer.sendSystemMessage(Lang.component("invsee.opened_ender_chest_offline", "name", targetName));
        return 1;
    }

    /**
     * Checks run in this order: login system enabled, account exists for this name, not already
     * logged in, then the password attempt. A wrong password still returns 1, so the result shows
     * that an attempt ran rather than whether it matched. Only a successful login calls
     * unlockPlayer.
     */
    private static void registerLoginCommand(CommandDispatcher<CommandSourceStack> dispatcher, String literal) {
        dispatcher.register(Commands.literal(literal)
                .then(Commands.argument("password", StringArgumentType.word())
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            // word() limits the password to one unquoted token of letters, digits
                            // and _ - . +, so passwords with spaces or other symbols cannot be
                            // entered through this command.
                            String password = StringArgumentType.getString(ctx, "password");

                            if (!LoginConfig.INSTANCE.enabled.get()) {
                                player.sendSystemMessage(Lang.component("login.disabled"));
                                return 0;
                            }

                            String name = player.getName().getString();
                            if (!AccountManager.isRegistered(name)) {
                                player.sendSystemMessage(Lang.component("login.not_registered"));
                                return 0;
                            }
                            if (AccountManager.isLoggedIn(name)) {
                                player.sendSystemMessage(Lang.component("login.already_logged_in"));
                                return 0;
                            }

                            if (AccountManager.login(player, password)) {
                                player.sendSystemMessage(Lang.component("login.success"));
                                LoginHandler.unlockPlayer(player);
                            } else {
                                player.sendSystemMessage(Lang.component("login.wrong_password"));
                            }
                            return 1;
                        })));
    }

    /**
     * Checks run in this order: enabled, not yet registered, password equals confirm, then a
     * minimum length of 4. So "abc abc" fails on length, "abcd abcd" passes, and "ab xy" reports a
     * mismatch rather than too short, because equality is tested first.
     */
    private static void registerRegisterCommand(CommandDispatcher<CommandSourceStack> dispatcher, String literal) {
        dispatcher.register(Commands.literal(literal)
                .then(Commands.argument("password", StringArgumentType.word())
                        .then(Commands.argument("confirm", StringArgumentType.word())
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                                    String password = StringArgumentType.getString(ctx, "password");
                                    String confirm = StringArgumentType.getString(ctx, "confirm");

                                    if (!LoginConfig.INSTANCE.enabled.get()) {
                                        player.sendSystemMessage(Lang.component("login.disabled"));
                                        return 0;
                                    }

                                    String name = player.getName().getString();
                                    if (AccountManager.isRegistered(name)) {
                                        player.sendSystemMessage(Lang.component("login.already_registered"));
                                        return 0;
                                    }

                                    if (!password.equals(confirm)) {
                                        player.sendSystemMessage(Lang.component("login.password_mismatch"));
                                        return 0;
                                    }

                                    if (password.length() < 4) {
                                        player.sendSystemMessage(Lang.component("login.password_too_short"));
                                        return 0;
                                    }

                                    // Both strings still go to AccountManager.register even though
                                    // they are already known to be equal here. On success the
                                    // player is unlocked at once, with no separate login needed.
                                    if (AccountManager.register(player, password, confirm)) {
                                        player.sendSystemMessage(Lang.component("login.register_success"));
                                        LoginHandler.unlockPlayer(player);
                                    } else {
                                        player.sendSystemMessage(Lang.component("login.register_failed"));
                                    }
                                    return 1;
                                }))));
    }
}
