/*
 * Applies scan verdicts to players: a join first refuses anyone still under a temporary ban, then
 * sends a forbidden hit to the kick-or-ban path, while a rescan only logs. CheatRejoinStore counts
 * join detections toward a temporary ban, PlayerWarnStore counts warnings before a kick, and a
 * kick or ban clears the player's entries in ClientModTracker.
 */
package com.valtevio.server_utilities.ac.client;

import com.valtevio.server_utilities.ServerUtilities;
import com.valtevio.server_utilities.ac.AcConfig;
import com.valtevio.server_utilities.config.Lang;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public final class ClientModEnforcer {

    private ClientModEnforcer() {}

    public static void onPlayerJoin(ServerPlayer player) {
        if (TempBanStore.isBanned(player.getUUID())) {
            // Integer division rounds down, so 119,999 ms left is shown as 1 minute and anything
            // under a minute as 0.
            long minutes = TempBanStore.remainingMs(player.getUUID()) / 60_000;
            player.connection.disconnect(Lang.component("ac.temp_ban", "minutes", minutes));
            return;
        }
        ClientScanResult scan = PlayerScanService.scan(player, false);
        if (!scan.clean() && scan.forbiddenHit() != null) {
            onCheatDetectedJoin(player, scan.forbiddenHit());
            return;
        }
        enforceFromResult(player, scan, true);
    }

    public static void rescan(ServerPlayer player) {
        ClientScanResult scan = PlayerScanService.scan(player, true);
        enforceFromResult(player, scan, false);
    }

    private static void enforceFromResult(ServerPlayer player, ClientScanResult scan, boolean onJoin) {
        if (scan == null || scan.clean() || scan.forbiddenHit() == null) return;
        String forbidden = scan.forbiddenHit();

        // A rescan neither kicks nor warns; it only writes the finding to the log.
        if (!onJoin) {
            ServerUtilities.LOGGER.warn("[AC] {} detected {} (log only)", player.getName().getString(), forbidden);
            return;
        }
        if (AcConfig.INSTANCE.forbiddenWarnBeforeKick.get()) {
            int strikes = PlayerWarnStore.incrementForbiddenWarn(player.getUUID());
            // With warnings enabled and a limit of 2, a returned count of 1 sends a warning and
            // stops, while 2 or more falls through to the kick.
            int max = 2;
            if (strikes < max) {
                ServerUtilities.LOGGER.warn("[AC] Warning {} — forbidden: {} (strike {}/{})",
                        player.getName().getString(), forbidden, strikes, max);
                player.sendSystemMessage(Lang.component("ac.warn_strikes", "current", strikes, "max", max,
                        "detail", forbidden));
                return;
            }
        }
        kickForForbidden(player, forbidden);
    }

    private static void onCheatDetectedJoin(ServerPlayer player, String forbidden) {
        int strikes = CheatRejoinStore.recordCheatEvent(player.getUUID());
        // The count is cumulative and is not reset here: the first detection is a plain kick, and
        // the second and every later one is a temporary ban when the ban length is positive, or a
        // kick when it is zero or less.
        if (strikes > 1) {
            int banMinutes = AcConfig.INSTANCE.tempBanMinutes.get();
            if (banMinutes > 0) {
                TempBanStore.ban(player.getUUID(), banMinutes);
                player.connection.disconnect(
                        Lang.component("ac.temp_ban", "minutes", banMinutes));
            } else {
                kickForForbidden(player, forbidden);
            }
            ClientModTracker.clear(player.getUUID());
        } else {
            kickForForbidden(player, forbidden);
        }
    }

    private static void kickForForbidden(ServerPlayer player, String forbidden) {
        ServerUtilities.LOGGER.warn("[AC] Kicking {} — forbidden client: {}",
                player.getName().getString(), forbidden);
        // A "mod:" prefix is stripped for the message, so "mod:freecam" shows freecam; a
        // "channel:" hit gets a message with no detail; anything else is shown whole.
        if (forbidden.startsWith("mod:")) {
            player.connection.disconnect(Lang.component("ac.kick_forbidden_mod", "mod", forbidden.substring("mod:".length())));
        } else if (forbidden.startsWith("channel:")) {
            player.connection.disconnect(Lang.component("ac.kick_channel_blacklist"));
        } else {
            player.connection.disconnect(Lang.component("ac.kick_forbidden_mod", "mod", forbidden));
        }
        ClientModTracker.clear(player.getUUID());
        PlayerWarnStore.clear(player.getUUID());
    }

    public static void recordPayloadChannel(ServerPlayer player, String logicalId) {
        ClientModTracker.recordChannel(player.getUUID(), logicalId);
        // The channel id is stored in both the channel set and the mod set.
        ClientModTracker.recordMods(player.getUUID(), List.of(logicalId));
    }
}
