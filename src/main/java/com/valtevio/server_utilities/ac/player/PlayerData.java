/*
 * Holds one player's anti-cheat state: movement samples, counters for air, water, still, phase and
 * fall ticks, block break, place and mining tallies, attack and packet rate windows, and per-check
 * violation levels and flag streaks. Checks write to it through its record, track, on and
 * increment methods and read the results back through the accessors. Most windows are measured in
 * the server ticks that callers pass in, while attack intervals use wall-clock milliseconds. Only
 * the two violation maps are concurrent; every other field is plain and unsynchronised.
 */
package com.valtevio.server_utilities.ac.player;

import com.valtevio.server_utilities.ac.check.CheckType;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Per-player anti-cheat state.
 */
public class PlayerData {

    private final ServerPlayer player;
    private final long joinTick;
    /**
     * Per-check violation level. It grows through addViolation and shrinks through
     * decayViolations, which removes any entry that reaches 0.
     */
    private final Map<CheckType, Integer> violationLevels = new ConcurrentHashMap<>();
    /**
     * Count of consecutive flags per check. recordFlag adds 1, and resetFlagStreak sets the entry
     * back to 0 without removing it.
     */
    private final Map<CheckType, Integer> flagStreaks = new ConcurrentHashMap<>();

    private Vec3 lastPosition = Vec3.ZERO;
    private Vec3 safePosition = Vec3.ZERO;
    private long lastMoveTick = 0;
    /**
     * 0 means no rubberband has happened yet, and shouldRubberband always allows one in that case.
     */
    private long lastRubberbandTick =0;
    private boolean voluntaryMove = false;
    /**
     * Number of consecutive position samples that moved. Any still sample sets it back to 0.
     */
    private int recentMoveTicks = 0;

    // delta tracking
    private double lastX, lastY, lastZ;
    /**
     * Only the coordinate overload of recordPosition sets these fields.
     */
    private double lastDeltaX, lastDeltaY, lastDeltaZ;

    // fly tracking
    private int airTicks = 0;

    // water-walk tracking
    private int waterWalkTicks = 0;

    // fall distance tracking
    private int fallDistanceTicks = 0;
    private double lastFallY = 0;

    // still tracking
    private int stillTicks = 0;

    // aim tracking
    private float lastYaw, lastPitch;

    // combat tracking
    private long lastHurtTick = 0;

    private long lastTotemPopTick = 0;

    // automation tracking
    private int lastBreakSecond = 0, breaksThisSecond = 0;
    private int lastPlaceSecond = 0, placesThisSecond = 0;

    // branch mining tracking
    private int minedOre = 0, minedTotal = 0;
    private int branchMiningStreak = 0;

    // combat tracking
    private int attacksThisSecond = 0;
    /**
     * Tick at which the current 20-tick attack window opened.
     */
    private long attackWindowStart = 0;
    /**
     * Wall-clock time of the previous attack. 0 means there has been none yet, so the first attack
     * records no interval.
     */
    private long lastAttackTimeMs = 0;
    /** Recent inter-attack intervals (ms) for click-pattern analysis. */
    private final Deque<Integer> attackIntervalsMs = new ArrayDeque<>();

    // packet tracking
    private int packetsThisTick = 0;
    /**
     * Tick that packetsThisTick belongs to.
     */
    private long packetWindowTick = 0;

    public PlayerData(ServerPlayer player, long joinTick) {
        this.player = player;
        this.joinTick = joinTick;
        // Seeding lastPosition here means the first recordPosition compares against the join
        // position and not against Vec3.ZERO.
        this.lastPosition = player.position();
        this.safePosition = player.position();
    }

    public ServerPlayer player() { return player; }
    public long joinTick() { return joinTick; }

    public void recordPosition(Vec3 pos, long tick) {
        // The threshold is a squared distance, so 0.0001 means a move of more than 0.01 blocks.
        double moved = lastPosition.distanceToSqr(pos);
        // For example, a step of 0.02 blocks has a squared distance of 0.0004 and counts as
        // movement, while a step of 0.005 blocks gives 0.000025 and counts as still.
        if (moved > 0.0001) {
            voluntaryMove = true;
            lastMoveTick = tick;
            recentMoveTicks++;
        } else {
            recentMoveTicks = 0;
        }
        lastPosition = pos;
    }

    public void recordPosition(double x, double y, double z) {
        // lastX, lastY and lastZ start at 0 and are not seeded by the constructor, so the first
        // delta equals the raw coordinates.
        this.lastDeltaX = x - this.lastX;
        this.lastDeltaY = y - this.lastY;
        this.lastDeltaZ = z - this.lastZ;
        this.lastX = x;
        this.lastY = y;
        this.lastZ = z;
        // Passing lastMoveTick as the tick means this overload never moves lastMoveTick to a newer
        // value. It only updates the position and the recentMoveTicks streak.
        recordPosition(new Vec3(x, y, z), this.lastMoveTick);
    }

    public double lastX() { return lastX; }
    public double lastY() { return lastY; }
    public double lastZ() { return lastZ; }
    public double lastDeltaX() { return lastDeltaX; }
    public double lastDeltaY() { return lastDeltaY; }
    public double lastDeltaZ() { return lastDeltaZ; }
    public Vec3 lastPosition() { return lastPosition; }
    public Vec3 safePosition() { return safePosition; }
    public void updateSafePosition(Vec3 pos) {
        this.safePosition = pos;
    }

    public boolean shouldRubberband(long tick, int cooldownTicks) {
        // The first call always passes and records its tick. After that, with the last rubberband
        // at tick 100 and a cooldown of 10, tick 105 returns false and tick 110 returns true and
        // becomes the new reference.
        if(lastRubberbandTick == 0 || tick - lastRubberbandTick >= cooldownTicks){
            lastRubberbandTick = tick;
            return true;
        }
        return false;
    }

    public long lastMoveTick() { return lastMoveTick; }

    public boolean hasVoluntaryMove() { return voluntaryMove; }
    /** Moving for more than that many samples in a row, or a move within that many ticks. */
    public boolean hasRecentMovement(int ticks) {
        // Passes either when the move streak exceeds ticks, or when the last recorded move is no
        // more than ticks old. For example, with the last move at 200, the current tick 203 and
        // ticks 5, it returns true. This needs player.server to be set.
        return recentMoveTicks > ticks || (lastMoveTick > 0 && player.server.getTickCount() - lastMoveTick <= ticks);
    }

    public int airTicks() { return airTicks; }
    /**
     * Returns the new count so a caller can compare it against a limit in the same step.
     */
    public int incrementAirTicks() { return ++airTicks; }
    public void resetAirTicks() { this.airTicks = 0; }

    public int incrementWaterWalkTicks() { return ++waterWalkTicks; }
    public void resetWaterWalkTicks() { this.waterWalkTicks = 0; }

    public int fallDistanceTicks() { return fallDistanceTicks; }
    public void setFallDistanceTicks(int v) { this.fallDistanceTicks = v; }
    public double lastFallY() { return lastFallY; }
    public void setLastFallY(double v) { this.lastFallY = v; }

    // still time
    public int stillTicks() { return stillTicks; }
    public int incrementStillTicks() { return ++stillTicks; }
    public void resetStillTicks() { this.stillTicks = 0; }

    // phase time
    private int phaseTicks = 0;
    /**
     * Plain counter that the phase check reads and writes directly.
     */
    public int phaseTicks() { return phaseTicks; }
    public void setPhaseTicks(int v) { this.phaseTicks = v; }

    // server side knockback tracking
    private int velocityLowStreak = 0;
    /**
     * Returns the new streak length of consecutive low-velocity samples.
     */
    public int incrementVelocityLowStreak() { return ++velocityLowStreak; }
    public void resetVelocityLowStreak() { this.velocityLowStreak = 0; }

    // aim baseline tracking
    private boolean hasAimBaseline = false;

    /**
     * lastYaw and lastPitch read 0 until the first trackAim, so callers check this first.
     */
    public boolean hasAimBaseline() { return hasAimBaseline; }

    public void trackAim(float yaw, float pitch) {
        this.lastYaw = yaw;
        this.lastPitch = pitch;
        this.hasAimBaseline = true;
    }

    public float lastYaw() { return lastYaw; }
    public float lastPitch() { return lastPitch; }

    public long lastHurtTick() { return lastHurtTick; }
    public void onHurt(long tick) { this.lastHurtTick = tick; }

    public long lastTotemPopTick() { return lastTotemPopTick; }
    public void onTotemPop(long tick) { this.lastTotemPopTick = tick; }

    public int breaksThisSecond() { return breaksThisSecond; }
    /**
     * Counts breaks within one second bucket and restarts at 0 when the caller passes a different
     * second. Three breaks in second 7 followed by one in second 8 leave the count at 1.
     */
    public void onBlockBreak(int currentSecond) {
        if (currentSecond != lastBreakSecond) {
            lastBreakSecond = currentSecond;
            breaksThisSecond = 0;
        }
        breaksThisSecond++;
    }

    public int placesThisSecond() { return placesThisSecond; }
    /**
     * Same bucketing as onBlockBreak, using its own second and counter.
     */
    public void onBlockPlace(int currentSecond) {
        if (currentSecond != lastPlaceSecond) {
            lastPlaceSecond = currentSecond;
            placesThisSecond = 0;
        }
        placesThisSecond++;
    }

    public int minedOre() { return minedOre; }
    public int minedTotal() { return minedTotal; }
    /**
     * The two totals never reset here, so the ratio minedOre/minedTotal covers the whole session.
     */
    public void onBlockMined(boolean isOre) {
        minedTotal++;
        if (isOre) minedOre++;
    }

    public int branchMiningStreak() { return branchMiningStreak; }
    public void setBranchMiningStreak(int v) { this.branchMiningStreak = v; }

    // tower
    private int towerPlacementsThisSecond = 0;
    private long towerWindowStart = 0;

    public void trackTowerPlace(long tick) {
        // A new window opens when none exists or when more than 20 ticks have passed. With the
        // window starting at 100, tick 120 still counts toward it and tick 121 starts a new one.
        if (towerWindowStart == 0 || tick - towerWindowStart > 20) {
            towerWindowStart = tick;
            towerPlacementsThisSecond = 0;
        }
        towerPlacementsThisSecond++;
    }
    // scaffold turn tracking
    private long lastScaffoldPlaceTick = 0;
    private float lastScaffoldYaw = 0;
    private boolean scaffoldHasYaw = false;
    private int scaffoldStreak = 0;

    /** Record one block placement; returns the current streak of placements made after a fast yaw turn. */
    public int noteScaffoldPlace(float yaw, long tick, double minTurnDeg) {
        boolean fastTurn = false;
        // A turn is only measured when the previous placement is known, is at most 20 ticks old
        // and has a recorded yaw.
        if (lastScaffoldPlaceTick != 0 && tick - lastScaffoldPlaceTick <= 20 && scaffoldHasYaw) {
            // wrapDegrees folds the difference into one turn. From a yaw of 170 to -170 the raw
            // difference of -340 wraps to 20, so this is a 20 degree turn, not 340.
            float delta = Math.abs(Mth.wrapDegrees(yaw - lastScaffoldYaw));
            fastTurn = delta >= minTurnDeg;
        }
        // The reference yaw and tick are updated on every placement, fast or not.
        lastScaffoldPlaceTick = tick;
        lastScaffoldYaw = yaw;
        scaffoldHasYaw = true;

        // Any placement that is not a fast turn sets the streak to 0. This includes the first
        // placement and any placement after a gap of more than 20 ticks.
        if (fastTurn) {
            scaffoldStreak++;
        } else {
            scaffoldStreak = 0;
        }
        return scaffoldStreak;
    }

    /**
     * Also forgets the last placement, so the next noteScaffoldPlace cannot count as a fast turn.
     */
    public void resetScaffoldStreak() {
        scaffoldStreak = 0;
        lastScaffoldPlaceTick = 0;
        scaffoldHasYaw = false;
    }
    public int towerPlacementsThisSecond() {
        return towerPlacementsThisSecond;
    }

    // multi-target tracking
    private int lastAttackEntityId = -1;
    private int multiTargetStrikes = 0;

    public void trackAttack(long tick, int entityId) {
        // When more than 20 ticks have passed since the window opened, the attack count and the
        // multi-target count restart together. lastAttackEntityId is kept, so the first attack in
        // a new window can still count as a target switch.
        if (tick - attackWindowStart > 20) {
            attackWindowStart = tick;
            attacksThisSecond = 0;
            multiTargetStrikes = 0;
        }
        long now = System.currentTimeMillis();
        if (lastAttackTimeMs > 0) {
            // Each interval is capped at 500 ms, so long pauses do not dominate the deviation.
            // Intervals of 0 or less, such as two attacks in the same millisecond, are dropped. At
            // most the 24 newest intervals are kept.
            int interval = (int) Math.min(500, now - lastAttackTimeMs);
            if (interval > 0) {
                attackIntervalsMs.addLast(interval);
                while (attackIntervalsMs.size() > 24) attackIntervalsMs.removeFirst();
            }
        }
        lastAttackTimeMs = now;
        attacksThisSecond++;

        // Counts switches between consecutive attack targets. -1 marks that no target has been
        // seen yet.
        if (lastAttackEntityId != -1 && lastAttackEntityId != entityId) {
            multiTargetStrikes++;
        }
        lastAttackEntityId = entityId;
    }

    /** Number of recorded inter-attack intervals. */
    public int attackSampleCount() { return attackIntervalsMs.size(); }

    /** Population std-dev (ms) of recent inter-attack intervals.
     * Returns 50 when there are fewer than 3 samples. */
    public double attackIntervalStdDevMs() {
        // With fewer than 3 samples this returns 50 instead of a real deviation. For example,
        // intervals of 100, 100 and 130 give a mean of 110 and squared deviations of 100, 100 and
        // 400. That is 600/3 = 200, so the result is about 14.1 ms.
        if (attackIntervalsMs.size() < 3) return 50.0d;
        double sum = 0d;
        for (int v : attackIntervalsMs) sum += v;
        double mean = sum / attackIntervalsMs.size();
        double sq = 0d;
        for (int v : attackIntervalsMs) sq += (v - mean) * (v - mean);
        return Math.sqrt(sq / attackIntervalsMs.size());
    }
    public int attacksThisSecond() { return attacksThisSecond; }
    public int multiTargetStrikes() { return multiTargetStrikes; }

    // packet rate tracking
    public void trackPacket(long tick) {
        // The counter restarts whenever the tick changes, so it only ever reflects the latest tick
        // seen.
        if (tick != packetWindowTick) {
            packetWindowTick = tick;
            packetsThisTick = 0;
        }
        packetsThisTick++;
    }

    public int packetsThisTick() { return packetsThisTick; }

    // violation tracking
    public int violationLevel(CheckType type) {
        return violationLevels.getOrDefault(type, 0);
    }

    public void addViolation(CheckType type, int vl) {
        // The amount is added to the current level, and a missing entry starts from 0.
        violationLevels.merge(type, vl, Integer::sum);
    }

    public void recordFlag(CheckType type) {
        flagStreaks.merge(type, 1, Integer::sum);
    }

    public void resetFlagStreak(CheckType type) {
        // Stores 0 rather than removing the entry, so the key stays in flagStreaks.
        flagStreaks.put(type, 0);
    }

    public int totalViolationLevel() {
        return violationLevels.values().stream().mapToInt(Integer::intValue).sum();
    }

    public int distinctFlaggedChecks() {
        // Counts only positive levels, ignoring any entries left at 0 or below.
        return (int) violationLevels.values().stream().filter(v -> v > 0).count();
    }

    /** Distinct checks with VL meeting a threshold. */
    public int distinctWithMinVl(int min) {
        // With min at 0 or below, every stored entry counts.
        return (int) violationLevels.values().stream().filter(v -> v >= min).count();
    }

    public int flagStreak(CheckType type) {
        return flagStreaks.getOrDefault(type, 0);
    }

    public Map<CheckType, Integer> violationLevelsCopy() {
        // Returns an immutable snapshot, so callers cannot change the live map through it.
        return Map.copyOf(violationLevels);
    }

    public void decayViolations() {
        // Every level drops by 1 and entries at 0 are then removed. For example, {A=3, B=1}
        // becomes {A=2}, which keeps the distinct-check counts limited to checks that still have a
        // level.
        violationLevels.replaceAll((t, v) -> Math.max(0, v - 1));
        violationLevels.entrySet().removeIf(e -> e.getValue() <= 0);
    }
}
