/*
 * Lists each kind of check with its category and default violation weight.
 * CheckIntelligence.evaluate multiplies a weight by its category's factor (MOVEMENT 1.0, COMBAT
 * 0.65, any other 0.4), rounds the result and returns at least 1.
 */
package com.valtevio.server_utilities.ac.check;

public enum CheckType {
    SPEED(CheckCategory.MOVEMENT, 8),
    FLY(CheckCategory.MOVEMENT, 12),
    FREECAM(CheckCategory.MOVEMENT, 10),
    NO_FALL(CheckCategory.MOVEMENT, 10),
    HIGH_JUMP(CheckCategory.MOVEMENT, 8),
    STEP(CheckCategory.MOVEMENT, 6),
    JESUS(CheckCategory.MOVEMENT, 10),
    PHASE(CheckCategory.MOVEMENT, 14),
    TIMER(CheckCategory.MOVEMENT, 12),
    ELYTRA_BOOST(CheckCategory.MOVEMENT, 6),
    MOTION_PREDICTION(CheckCategory.MOVEMENT, 8),
    VELOCITY(CheckCategory.MOVEMENT, 6),

    /**
     * Combat weights shrink in evaluation: REACH gives 12 × 0.65 = 7.8, which rounds to 8.
     */
    REACH(CheckCategory.COMBAT, 12),
    HITBOX(CheckCategory.COMBAT, 14),
    KILL_AURA(CheckCategory.COMBAT, 10),
    AUTO_CLICKER(CheckCategory.COMBAT, 8),
    AIM_SNAP(CheckCategory.COMBAT, 8),
    AUTO_TOTEM(CheckCategory.COMBAT, 6),

    FAST_BREAK(CheckCategory.WORLD, 10),
    NUKER(CheckCategory.WORLD, 12),
    SCAFFOLD(CheckCategory.WORLD, 8),
    TOWER(CheckCategory.WORLD, 8),
    BEDROCK_BREAK(CheckCategory.WORLD, 20),
    ORE_MINING_RATIO(CheckCategory.WORLD, 10),
    BRANCH_MINING(CheckCategory.WORLD, 6),

    PACKET_SPAM(CheckCategory.NETWORK, 10),
    INVALID_PACKETS(CheckCategory.NETWORK, 12),

    /**
     * Client types fall to the 0.4 factor: FORBIDDEN_XRAY_MOD 30 gives 12, and CHANNEL_BLACKLIST
     * 15 gives 6.
     */
    CHANNEL_BLACKLIST(CheckCategory.CLIENT, 15),
    MOD_BLACKLIST(CheckCategory.CLIENT, 20),
    VANILLA_ONLY(CheckCategory.CLIENT, 20),
    FORBIDDEN_XRAY_MOD(CheckCategory.CLIENT, 30),

    AFK_PATTERN(CheckCategory.AUTOMATION, 8);

    /**
     * Only the category, not the type itself, picks the trust multiplier in CheckIntelligence.
     */
    private final CheckCategory category;
    /**
     * The raw weight, before the category factor is applied.
     */
    private final int defaultViolationWeight;

    CheckType(final CheckCategory category, final int defaultViolationWeight) {
        this.category = category;
        this.defaultViolationWeight = defaultViolationWeight;
    }

    public CheckCategory category() {
        return category;
    }

    public int defaultViolationWeight() {
        return defaultViolationWeight;
    }
}
