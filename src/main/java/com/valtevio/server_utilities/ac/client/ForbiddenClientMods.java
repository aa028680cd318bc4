/*
 * Matches client mod ids, payload channels and resource pack names against forbidden lists:
 * built-in immutable sets plus extra sets that reloadFromConfig replaces. All matching ignores
 * case. Mod ids first need an exact match and otherwise fall back to a shared set of cheat
 * fragments, while channels and packs are matched by substring.
 */
package com.valtevio.server_utilities.ac.client;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Blacklist of cheat mods/tools we don't allow.
 */
public final class ForbiddenClientMods {

    /**
     * These sets are built with Set.copyOf, which drops duplicate entries, so repeating a name in
     * these lists does no harm.
     */
    private static final Set<String> BUILTIN_BANNED_IDS = unmodifiableSet(
            "advanced-xray", "advanced_xray", "advancedxray", "advanced-xray-fabric",
            "xray", "x-ray", "xrayultimate", "x-ray-ultimate", "xray_ultimate",
            "freecam", "wurst_client_on_neoforge", "wurst", "wurstclient", "wurst-client",
            "liquidbounce", "liquidbounce-nextgen", "liquidbounce-next", "lb", "lb-next",
            "meteor-client", "meteor", "meteor-client-fabric", "meteordevelopment",
            "baritone", "xaero_minimap", "xaerominimap", "xaero_worldmap",
            "cavefinder", "impact", "aristois", "inertia", "sigma", "future", "futureclient",
            "rusherhack", "phobos", "kami", "konas", "hackclient", "bleachhack", "azura",
            "wintware", "novoline", "exhibition", "remix", "skilled", "moon",
            "moonclient", "cheatbreaker", "ghostclient", "vape", "vapelite", "entropy",
            "zeroday", "prestige", "boze", "gamesense", "salhack", "pyro", "pyroclient",
            "nodus", "huzuni", "wolfram", "flux"
    );

    private static final Set<String> BUILTIN_CHANNEL_FRAGMENTS = unmodifiableSet(
            "advanced_xray", "advanced-xray", "advancedxray",
            "xray", "xrayultimate", "x-ray-ultimate",
            "freecam", "wurst", "wurstclient", "liquidbounce", "meteor",
            "meteor-client", "meteordevelopment", "baritone", "hackclient",
            "aristois", "impact", "futureclient", "rusherhack", "bleach", "wintware",
            "pyro", "gamesense", "salhack", "boze", "prestige", "lb"
    );

    private static final Set<String> BUILTIN_RESOURCE_FRAGMENTS = unmodifiableSet(
            "xray", "x-ray", "xrayultimate", "x-ray ultimate", "xray ultimate",
            "ore visible", "orevisible", "fullbright", "cave finder", "wallhack",
            "cheat pack", "hack pack"
    );

    /**
     * These are plain HashSets that reloadFromConfig clears and refills; they are empty until it
     * first runs.
     */
    private static final Set<String> EXTRA_BANNED_IDS = new HashSet<>();
    private static final Set<String> EXTRA_CHANNEL_FRAGMENTS = new HashSet<>();
    private static final Set<String> EXTRA_RESOURCE_FRAGMENTS = new HashSet<>();

    private ForbiddenClientMods() {}

    private static Set<String> unmodifiableSet(String... items) {
        return Set.copyOf(Arrays.asList(items));
    }

    public static void reloadFromConfig(Collection<? extends String> bannedIds, Collection<? extends String> channels) {
        // All three extra sets are cleared first, so ids removed from the config stop matching; a
        // null collection leaves its extra set empty.
        EXTRA_BANNED_IDS.clear();
        EXTRA_CHANNEL_FRAGMENTS.clear();
        EXTRA_RESOURCE_FRAGMENTS.clear();
        if (bannedIds != null) {
            for (String s : bannedIds) {
                if (s == null || s.isBlank()) continue;
                String lower = s.trim().toLowerCase();
                EXTRA_BANNED_IDS.add(lower);
                // A banned id containing xray or pack also becomes a resource pack fragment, so
                // "myxraypack" then matches any pack name containing it; this is the only way the
                // extra pack fragments get filled.
                if (lower.contains("xray") || lower.contains("pack")) {
                    EXTRA_RESOURCE_FRAGMENTS.add(lower);
                }
            }
        }
        if (channels != null) {
            for (String s : channels) {
                if (s == null || s.isBlank()) continue;
                EXTRA_CHANNEL_FRAGMENTS.add(s.trim().toLowerCase());
            }
        }
    }

    public static boolean isForbiddenMod(String modId) {
        if (modId == null || modId.isBlank()) return false;
        // The id is lowercased but not trimmed, so a padded " freecam " misses the exact lookup;
        // it still matches through the freecam fragment.
        String id = modId.toLowerCase();
        if (BUILTIN_BANNED_IDS.contains(id) || EXTRA_BANNED_IDS.contains(id)) return true;
        return containsCheatFragment(id);
    }

    public static boolean isForbiddenChannel(String channel) {
        if (channel == null || channel.isBlank()) return false;
        String lower = channel.toLowerCase();
        // Matching is by substring: "mymod:wurst_sync" contains wurst and is forbidden, even
        // though it is not an exact name.
        for (String frag : BUILTIN_CHANNEL_FRAGMENTS) {
            if (lower.contains(frag)) return true;
        }
        for (String frag : EXTRA_CHANNEL_FRAGMENTS) {
            if (lower.contains(frag)) return true;
        }
        if (lower.contains("freecam") || lower.contains("free_cam")) return true;
        return containsCheatFragment(lower);
    }

    public static boolean isForbiddenResourcePack(String packId) {
        if (packId == null || packId.isBlank()) return false;
        String lower = packId.toLowerCase();
        for (String frag : BUILTIN_RESOURCE_FRAGMENTS) {
            if (lower.contains(frag)) return true;
        }
        for (String frag : EXTRA_RESOURCE_FRAGMENTS) {
            if (lower.contains(frag)) return true;
        }
        // Pack names are not checked against the shared cheat fragments, only against these lists;
        // "My Ore Visible Pack" lowercases to contain "ore visible" and is forbidden.
        return lower.contains("xray") || lower.contains("x-ray") || lower.contains("wallhack");
    }

    /**
     * Set.of throws on a duplicate element, so adding an entry here twice would fail class
     * initialization.
     */
    private static final Set<String> CHEAT_FRAGMENTS = Set.of(
            "xray", "x-ray", "wallhack", "freecam", "free_cam",
            "meteor", "wurst", "liquidbounce", "liquid_bounce",
            "hackclient", "cheat", "killaura", "aimbot"
    );

    private static boolean containsCheatFragment(String lowerId) {
        // A fragment anywhere in the id is a match: "my_killaura_addon" contains killaura.
        for (String frag : CHEAT_FRAGMENTS) {
            if (lowerId.contains(frag)) return true;
        }
        return false;
    }
}
