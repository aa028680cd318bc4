/*
 * Records the mod list each player's client reports and applies the server's anticheat config to
 * it. onModListReceived stores an unmodifiable copy under the player's UUID before any check runs,
 * so getModList and toModMap can still read it after a kick. The blacklist is checked before the
 * required mod, and the first blacklisted id found ends the call. Entries stay in the map until
 * remove is called for that UUID.
 */
package com.valtevio.server_utilities.manager;

import com.valtevio.server_utilities.ServerUtilities;
import com.valtevio.server_utilities.config.ServerUtilitiesConfig;
import com.valtevio.server_utilities.network.ModListPayload;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class InertiaManager {

    public static final String ANTICHEAT_MOD_ID = "anticheat";

    /**
     * A later report for the same UUID replaces the earlier list.
     */
    private static final Map<UUID, List<ModListPayload.ModEntry>> PLAYER_MODS = new ConcurrentHashMap<>();

    public static void onModListReceived(ServerPlayer player, List<ModListPayload.ModEntry> mods) {
        UUID uuid = player.getUUID();
        // List.copyOf keeps later changes to the caller's list out of the stored data, and it
        // throws if any entry is null.
        PLAYER_MODS.put(uuid, List.copyOf(mods));
        ServerUtilities.LOGGER.info("[AntiCheat] {} reported {} mods", player.getName().getString(), mods.size());

        // Storing and logging happen even when the anticheat is off; only the checks below are
        // skipped.
        if (!ServerUtilitiesConfig.SERVER.anticheatEnabled.get()) return;

        // Check blacklisted mods
        List<? extends String> blacklist = ServerUtilitiesConfig.SERVER.anticheatBlacklistedMods.get();
        for (ModListPayload.ModEntry entry : mods) {
            // Ids must match exactly, including case.
            if (blacklist.contains(entry.id())) {
                String msg = ServerUtilitiesConfig.SERVER.anticheatKickBlacklistMessage.get()
                        .replace("{mod}", entry.id());
                player.connection.disconnect(Component.literal(msg));
                ServerUtilities.LOGGER.info("[AntiCheat] Kicked {}: using blacklisted mod {}", player.getName().getString(), entry.id());
                // Returning here keeps a kicked player from being checked and disconnected a
                // second time for a missing mod.
                return;
            }
        }

        // Check required mod
        String required = ServerUtilitiesConfig.SERVER.anticheatRequiredMod.get();
        // For example, with required "anticheat" and a report of only ("jei", "1.0"), nothing
        // matches, so the player is kicked with {mod} replaced by "anticheat".
        boolean hasRequired = mods.stream().anyMatch(e -> e.id().equals(required));
        if (!hasRequired) {
            String msg = ServerUtilitiesConfig.SERVER.anticheatKickMissingMessage.get()
                    .replace("{mod}", required);
            player.connection.disconnect(Component.literal(msg));
            ServerUtilities.LOGGER.info("[AntiCheat] Kicked {}: missing required client mod {}", player.getName().getString(), required);
        }
    }

    public static List<ModListPayload.ModEntry> getModList(UUID uuid) {
        // An unknown UUID gives an empty immutable list, not null.
        return PLAYER_MODS.getOrDefault(uuid, List.of());
    }

    /**
     * Returns a map of modId → version for all mods the player reported.
     */
    public static Map<String, String> toModMap(UUID uuid) {
        // If an id appears twice, the version of its later entry replaces the earlier one.
        Map<String, String> map = new HashMap<>();
        for (ModListPayload.ModEntry e : getModList(uuid)) {
            map.put(e.id(), e.version());
        }
        return map;
    }

    public static void remove(UUID uuid) {
        PLAYER_MODS.remove(uuid);
    }
}
