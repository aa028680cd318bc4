/*
 * Initialises the check registry during mod construction and logs that the anti-cheat module is
 * ready; CheckRunner repeats the init call before it reads the check lists.
 */
package com.valtevio.server_utilities.ac;

import com.valtevio.server_utilities.ServerUtilities;
import com.valtevio.server_utilities.ac.check.CheckRegistry;

/** Entry point for the Enderchest check module. */
public final class EnderchestAc {
    public static final String NAME = "Enderchest AC";

    private EnderchestAc() {}

    public static void init() {
        CheckRegistry.init();
        ServerUtilities.LOGGER.info("[AC] {} module initialized", NAME);
    }
}
