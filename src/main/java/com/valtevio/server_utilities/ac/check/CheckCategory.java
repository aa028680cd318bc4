/*
 * Six categories; CheckIntelligence scales violation weights by these.
 */
package com.valtevio.server_utilities.ac.check;

public enum CheckCategory {
    MOVEMENT,
    COMBAT,
    WORLD,
    NETWORK,
    CLIENT,
    AUTOMATION
}
