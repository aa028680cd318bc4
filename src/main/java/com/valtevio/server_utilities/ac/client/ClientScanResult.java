/*
 * Immutable result of one client scan: what was found, the forbidden hit if any, and the tick.
 */
package com.valtevio.server_utilities.ac.client;

import java.util.List;

public record ClientScanResult(
        List<String> mods,
        List<String> channels,
        String brand,
        List<String> resourcePacks,
        String forbiddenHit,
        boolean clean,
        long tick
) {}
