/*
 * Runs request-based teleports between players: a request is stored under the target's UUID until
 * the target accepts or denies it, or it expires. Acceptance computes a level cost and opens a
 * stand-still session with a boss bar. The server tick handler advances that session each tick.
 * When the timer fills, the handler re-checks players and levels, then takes the levels from the
 * requester and teleports. Command methods and the tick handler share the static request map, lock
 * set and session map. The map and set are concurrent, and players are held only by UUID and
 * looked up again when needed.
 */
package com.valtevio.server_utilities.manager;

import com.valtevio.server_utilities.ServerUtilities;
import com.valtevio.server_utilities.config.Lang;
import com.valtevio.server_utilities.config.TpaConfig;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * TPA system: request-based teleportation
 * with experience level costs and a stand-still timer.
 */
@EventBusSubscriber(modid = "server_utilities")
public class TpaManager {

    /**
     * Chosen by the sender. In acceptRequest it decides who moves: TPA moves the requester to the
     * receiver, and TPA_HERE moves the receiver to the requester.
     */
    public enum RequestType {
        TPA,
        TPA_HERE // sender brings receiver to themselves
    }

    // --- Request ---

    public static class TpaRequest {
        /**
         * Immutable record of one pending request, held in PENDING_REQUESTS under targetId.
         */
        private final UUID senderId;
        private final String senderName;
        private final UUID targetId;
        private final RequestType type;
        private final long timestamp;

        public TpaRequest(UUID senderId, String senderName, UUID targetId, RequestType type) {
            this.senderId = senderId;
            this.senderName = senderName;
            this.targetId = targetId;
            this.type = type;
            // Wall-clock milliseconds, so expiry is measured in real time, not in server ticks.
            this.timestamp = System.currentTimeMillis();
        }

        public UUID getSenderId() { return senderId; }
        public String getSenderName() { return senderName; }
        public UUID getTargetId() { return targetId; }
        public RequestType getType() { return type; }
        public long getTimestamp() { return timestamp; }
        /**
         * Reads the timeout from config on every call, so a config change also applies to requests
         * already pending. The comparison is strict: with a 60000 ms timeout, a request is still
         * valid at exactly 60000 ms and expired at 60001.
         */
        public boolean isExpired() { return System.currentTimeMillis() - timestamp > getTimeoutMs(); }
    }

    private static long getTimeoutMs() {
        return TpaConfig.INSTANCE.timeoutMs.get();
    }

    // --- Stand-still session ---

    private static class TpaStandStillSession {
        /**
         * Players are kept as UUIDs and resolved through the player list each tick or at
         * completion, so a player who logs out makes the lookup return null and ends the session.
         */
        final UUID standStillPlayerId;
        final UUID teleportingPlayerId;
        final UUID destinationPlayerId;
        final UUID costPlayerId;
        final int totalStandTicks;

        /**
         * stillTicks counts consecutive still ticks and drops to 0 on any movement. remainingTicks
         * is a movement budget that falls only on ticks with movement, and those ticks need not be
         * consecutive. With totalStandTicks 100, the 100th moving tick cancels the session.
         */
        int stillTicks;
        int remainingTicks; // counts down from totalStandTicks
        /**
         * Position from the previous tick. Movement is measured tick to tick, not from where the
         * session started.
         */
        double lastX, lastY, lastZ;
        /**
         * Lets the bar colour switch to green once per still streak instead of being set on every
         * still tick.
         */
        boolean wasStoodStill; // was stood still at least once since last move

        /**
         * Shown only to the stand-still player, and hidden whenever the session ends.
         */
        final ServerBossEvent bossBar;
        /**
         * Fixed at accept time. Distance is not recomputed before the levels are taken.
         */
        final int experienceCost;

        TpaStandStillSession(ServerPlayer standStillPlayer, ServerPlayer teleportingPlayer,
                              ServerPlayer destinationPlayer, ServerPlayer costPlayer, int totalStandTicks, int experienceCost) {
            this.standStillPlayerId = standStillPlayer.getUUID();
            this.teleportingPlayerId = teleportingPlayer.getUUID();
            this.destinationPlayerId = destinationPlayer.getUUID();
            this.costPlayerId = costPlayer.getUUID();
            this.totalStandTicks = totalStandTicks;
            this.stillTicks = 0;
            this.remainingTicks = totalStandTicks;
            this.lastX = standStillPlayer.getX();
            this.lastY = standStillPlayer.getY();
            this.lastZ = standStillPlayer.getZ();
            this.wasStoodStill = false;
            this.experienceCost = experienceCost;

            // Integer division by 20 ticks per second: 100 ticks shows 5 seconds, 90 ticks shows
            // 4.
            this.bossBar = new ServerBossEvent(
                    Lang.component("tpa.stand_still_remaining", "seconds", remainingTicks / 20),
                    BossEvent.BossBarColor.YELLOW,
                    BossEvent.BossBarOverlay.PROGRESS
            );
            this.bossBar.setProgress(1.0F);
            this.bossBar.addPlayer(standStillPlayer);
        }
    }

    // --- State ---

    /** Pending TPA-Anfragen keyed by target player UUID */
    private static final Map<UUID, TpaRequest> PENDING_REQUESTS = new ConcurrentHashMap<>();

    /** Spieler mit deaktiviertem TPA */
    private static final Set<UUID> TPA_LOCKED = ConcurrentHashMap.newKeySet();
    /**
     * Compared against tickCounter, which counts handler calls and is never reset.
     */
    private static final long CLEANUP_INTERVAL_TICKS = 20L;
    private static long tickCounter = 0;

    /** Aktive Stand-still-Sessions keyed by standStillPlayer UUID */
    private static final Map<UUID, TpaStandStillSession> STAND_STILL_SESSIONS = new ConcurrentHashMap<>();

    // --- Public API ---

    /** Spieler-spezifisches TPA-Lock umschalten. Gibt den neuen Status zurück. */
    public static boolean toggleLock(ServerPlayer player) {
        // Returns the new state: true when the lock is now on. A locked player can neither send
        // requests nor receive them, because sendRequest checks both sides.
        UUID id = player.getUUID();
        if (TPA_LOCKED.contains(id)) {
            TPA_LOCKED.remove(id);
            ServerUtilities.LOGGER.info("[TPA] {} disabled teleport lock", player.getName().getString());
            player.sendSystemMessage(Lang.component("tpa.unlocked"));
            return false;
        } else {
            TPA_LOCKED.add(id);
            ServerUtilities.LOGGER.info("[TPA] {} enabled teleport lock", player.getName().getString());
            player.sendSystemMessage(Lang.component("tpa.locked"));
            return true;
        }
    }

    public static boolean isLocked(UUID playerId) {
        return TPA_LOCKED.contains(playerId);
    }

    /**
     * Send a TPA/TPAHERE request.
     * @return true on success, false on error.
     */
    public static boolean sendRequest(ServerPlayer source, ServerPlayer target, RequestType type) {
        // Checks run in this order: global switch, sender lock, target lock, existing request for
        // the target, then self-request. A locked player who targets themselves therefore gets the
        // self_locked message, not tpa.self.
        if (!TpaConfig.INSTANCE.enabled.get()) {
            source.sendSystemMessage(Lang.component("tpa.disabled"));
            return false;
        }

        UUID sourceId = source.getUUID();
        UUID targetId = target.getUUID();

        if (TPA_LOCKED.contains(sourceId)) {
            source.sendSystemMessage(Lang.component("tpa.self_locked"));
            return false;
        }

        if (TPA_LOCKED.contains(targetId)) {
            source.sendSystemMessage(Lang.component("tpa.target_locked"));
            return false;
        }

        // Only one pending request per target, from any sender. An expired request keeps blocking
        // new ones until the periodic sweep or an accept or deny removes it. A sender may have
        // requests open to several targets at once.
        if (PENDING_REQUESTS.containsKey(targetId)) {
            source.sendSystemMessage(Lang.component("tpa.pending"));
            return false;
        }

        if (sourceId.equals(targetId)) {
            source.sendSystemMessage(Lang.component("tpa.self"));
            return false;
        }

        // The sender's name is captured now and used later when the deny is logged, even if the
        // sender is offline by then.
        TpaRequest request = new TpaRequest(sourceId, source.getName().getString(), targetId, type);
        PENDING_REQUESTS.put(targetId, request);

        ServerUtilities.LOGGER.info("[TPA] {} sent a {} request to {}",
            source.getName().getString(),
            type == RequestType.TPA ? "TPA" : "TPAHERE",
            target.getName().getString()
        );

        String actionText = type == RequestType.TPA
                ? Lang.get("tpa.request_action_tpa")
                : Lang.get("tpa.request_action_tpa_here");
        target.sendSystemMessage(Lang.component(
                "tpa.received",
                "name", source.getName().getString(),
                "action", actionText));
        target.sendSystemMessage(Lang.component("tpa.received_hint"));

        source.sendSystemMessage(Lang.component("tpa.sent", "name", target.getName().getString()));
        return true;
    }

    /**
     * Accept a TPA request and start the stand-still timer.
     */
    public static boolean acceptRequest(ServerPlayer receiver) {
        UUID receiverId = receiver.getUUID();
        // The request is removed before any check, so an expired request or an offline sender also
        // consumes it, and the receiver must get a new request.
        TpaRequest request = PENDING_REQUESTS.remove(receiverId);

        if (request == null) {
            receiver.sendSystemMessage(Lang.component("tpa.no_request"));
            return false;
        }

        if (request.isExpired()) {
            receiver.sendSystemMessage(Lang.component("tpa.expired"));
            return false;
        }

        MinecraftServer server = receiver.server;
        // Returns null when the sender is offline. The sender is looked up by UUID, so a
        // reconnected sender is still found.
        ServerPlayer requester = server.getPlayerList().getPlayer(request.getSenderId());

        if (requester == null) {
            receiver.sendSystemMessage(Lang.component("tpa.sender_offline"));
            return false;
        }

        // Determine who stands still and who gets teleported
        ServerPlayer standStillPlayer;
        ServerPlayer teleportingPlayer;
        ServerPlayer destinationPlayer;

        // In both branches the stand-still player is the one who is teleported. Only the
        // destination changes.
        if (request.getType() == RequestType.TPA) {
            // Requester teleports to Receiver
            standStillPlayer = requester;
            teleportingPlayer = requester;
            destinationPlayer = receiver;
        } else {
            // TPAHERE: Receiver teleports to Requester
            standStillPlayer = receiver;
            teleportingPlayer = receiver;
            destinationPlayer = requester;
        }

        // Calculate experience cost from the distance between teleporting player and destination
        int cost = calculateCost(teleportingPlayer, destinationPlayer);

        // Always check Requester's experience
        if (cost > 0 && requester.experienceLevel < cost) {
            // The cost is charged to the requester even for TPA_HERE, where the receiver is the
            // one who travels. A cost of 0 skips this check entirely.
            requester.sendSystemMessage(Lang.component(
                    "tpa.not_enough_levels",
                    "cost", cost,
                    "have", requester.experienceLevel));
            receiver.sendSystemMessage(Lang.component(
                    "tpa.receiver_not_enough_levels",
                    "cost", cost,
                    "have", requester.experienceLevel));
            return false;
        }

        // Start stand-still session
        int standTicks = TpaConfig.INSTANCE.standStillDurationTicks.get();
        // The duration is read from config here. Later config changes do not alter a running
        // session.
        TpaStandStillSession session = new TpaStandStillSession(
                standStillPlayer, teleportingPlayer, destinationPlayer, requester, standTicks, cost);
        // Sessions are keyed by the stand-still player, who is always the teleporting player as
        // well. A second session for the same player replaces the first one, whose bar is hidden.
        cancelStandStillSession(standStillPlayer.getUUID());
        STAND_STILL_SESSIONS.put(standStillPlayer.getUUID(), session);

        ServerUtilities.LOGGER.info("[TPA] {} accepted {}'s {} request",
            receiver.getName().getString(),
            requester.getName().getString(),
            request.getType().name()
        );

        // Truncated to whole seconds for the message, so 30 ticks reads as 1 second.
        int seconds = standTicks / 20;
        standStillPlayer.sendSystemMessage(Lang.component("tpa.stand_still_start", "duration", seconds));

        if (cost > 0) {
            String costMsg = Lang.get("tpa.cost", "cost", cost);
            requester.sendSystemMessage(Component.literal(costMsg));
            // Reference comparison. For TPA the teleporting player is the requester and is told
            // once. For TPA_HERE the receiver is told as well.
            if (teleportingPlayer != requester) {
                teleportingPlayer.sendSystemMessage(Component.literal(costMsg));
            }
        }

        return true;
    }

    /**
     * Deny a TPA request.
     */
    public static boolean denyRequest(ServerPlayer receiver) {
        UUID receiverId = receiver.getUUID();
        // Unlike accept, deny does not check expiry. An expired request that has not been swept
        // still produces the deny messages.
        TpaRequest request = PENDING_REQUESTS.remove(receiverId);

        if (request == null) {
            receiver.sendSystemMessage(Lang.component("tpa.no_request"));
            return false;
        }

        MinecraftServer server = receiver.server;
        ServerPlayer requester = server.getPlayerList().getPlayer(request.getSenderId());
        // An offline requester is skipped, and only the receiver is told.
        if (requester != null) {
            requester.sendSystemMessage(Lang.component("tpa.deny_sender", "name", receiver.getName().getString()));
        }
        receiver.sendSystemMessage(Lang.component("tpa.deny_receiver"));

        ServerUtilities.LOGGER.info("[TPA] {} denied {}'s TPA request",
            receiver.getName().getString(), request.getSenderName());
        return true;
    }

    // --- Internal ---

    private static int calculateCost(ServerPlayer from, ServerPlayer to) {
        // When cost is disabled, 0 is returned and acceptRequest skips the level check.
        if (!TpaConfig.INSTANCE.levelCostEnabled.get()) return 0;

        double dx = from.getX() - to.getX();
        double dy = from.getY() - to.getY();
        double dz = from.getZ() - to.getZ();
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);

        String fromDim = from.level().dimension().location().toString();
        String toDim = to.level().dimension().location().toString();
        // Dimensions are compared by their resource location text.
        boolean sameDimension = fromDim.equals(toDim);

        int minCost = TpaConfig.INSTANCE.levelCostMinimum.get();
        int divisor = TpaConfig.INSTANCE.levelCostDivisor.get();
        int crossDimCost = TpaConfig.INSTANCE.levelCostCrossDimension.get();

        // The cast truncates. Example: distance 1050, divisor 100 and minimum 1 give max(1, 10) =
        // 10. A different dimension with a cross-dimension cost of 5 makes it 15.
        int cost = Math.max(minCost, (int) (distance / divisor));
        if (!sameDimension) {
            cost += crossDimCost;
        }

        return cost;
    }

    /**
     * Called only from the tick handler, after the destination, the cost player and the levels
     * have been re-checked. The levels are removed by giving a negative amount.
     */
    private static void completeTeleport(ServerPlayer traveler, ServerPlayer destination, ServerPlayer costPlayer, int levelCost) {
        // Deduct experience only after the stand-still timer finished
        costPlayer.giveExperienceLevels(-levelCost);

        ServerLevel targetLevel = destination.serverLevel();
        // Moves the traveler to the destination's level, at the destination's exact position and
        // facing.
        traveler.teleportTo(targetLevel, destination.getX(), destination.getY(), destination.getZ(),
            destination.getYRot(), destination.getXRot());

        traveler.sendSystemMessage(Lang.component("tpa.teleported", "name", destination.getName().getString()));
        destination.sendSystemMessage(Lang.component("tpa.teleported_to_side", "name", traveler.getName().getString()));

        ServerUtilities.LOGGER.info("[TPA] {} teleported to {}", traveler.getName().getString(), destination.getName().getString());
    }

    /**
     * Sends no message. Callers that need to tell the player do so themselves.
     */
    private static void cancelStandStillSession(UUID playerId) {
        TpaStandStillSession session = STAND_STILL_SESSIONS.remove(playerId);
        if (session != null) {
            session.bossBar.removeAllPlayers();
            session.bossBar.setVisible(false);
        }
    }

    // --- Cleanup ---

    public static void removeRequestsForPlayer(UUID playerId) {
        // Removes the request addressed to this player. The session cancel below finds only a
        // session keyed by this player. Sessions where the player is the destination or cost
        // player stay, and fail at completion through the null lookups.
        PENDING_REQUESTS.remove(playerId);
        // Also cancel sender's pending requests
        PENDING_REQUESTS.values().removeIf(r -> r.getSenderId().equals(playerId));
        // Cancel stand-still session
        cancelStandStillSession(playerId);
    }

    /**
     * Handles the post-tick server event. Pending requests are swept every CLEANUP_INTERVAL_TICKS
     * calls, and every session is advanced on each call.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Periodically clean expired TPA requests
        tickCounter++;
        // The counter counts handler calls, not game ticks. With 20, expired requests are swept
        // about once a second.
        if (tickCounter % CLEANUP_INTERVAL_TICKS == 0) {
            // Expired requests are dropped without notifying either player.
            PENDING_REQUESTS.values().removeIf(TpaRequest::isExpired);
        }

        // Tick stand-still sessions (runs every tick)
        STAND_STILL_SESSIONS.values().removeIf(session -> {
            // Returning true from this lambda removes the session from the map. Every exit path
            // that returns true first hides the bar, or has hidden it before the completion
            // checks.
            ServerPlayer standStillPlayer = event.getServer().getPlayerList().getPlayer(session.standStillPlayerId);
            if (standStillPlayer == null) {
                session.bossBar.removeAllPlayers();
                session.bossBar.setVisible(false);
                return true;
            }

            // By construction this is the same player as the stand-still player. The separate
            // lookup keeps the two roles independent.
            ServerPlayer traveler = event.getServer().getPlayerList().getPlayer(session.teleportingPlayerId);
            if (traveler == null) {
                session.bossBar.removeAllPlayers();
                session.bossBar.setVisible(false);
                return true;
            }

            // Delta since the previous tick's stored position.
            double dx = standStillPlayer.getX() - session.lastX;
            double dy = standStillPlayer.getY() - session.lastY;
            double dz = standStillPlayer.getZ() - session.lastZ;
            double movedSq = dx * dx + dy * dy + dz * dz;

            // Squared distance 0.01 equals a 0.1-block move within one tick. Vertical motion
            // counts too, so falling or being pushed counts as moving.
            boolean moved = movedSq > 0.01; // threshold > 0.1 Blocks

            if (moved) {
                // Player moved → reset timer
                session.stillTicks = 0;
                // Moving wipes all still progress and also spends one tick of the movement budget.
                session.remainingTicks--;
                session.wasStoodStill = false;

                // Bossbar: Yellow = moving
                session.bossBar.setColor(BossEvent.BossBarColor.YELLOW);
                // Remaining budget in whole seconds, clamped so it never shows a negative number.
                session.bossBar.setName(Lang.component(
                        "tpa.stand_still_remaining",
                        "seconds", Math.max(0, session.remainingTicks / 20)));
                // Bar fill shows the budget left: 60 of 100 remaining gives 0.6.
                float progress = Math.max(0f, (float) session.remainingTicks / session.totalStandTicks);
                session.bossBar.setProgress(progress);

                // Out of remaining time → cancel session
                if (session.remainingTicks <= 0) {
                    // Only reached once the movement budget runs out. The still timer itself has
                    // no limit on how long the player takes.
                    standStillPlayer.sendSystemMessage(Lang.component("tpa.stand_still_move"));
                    session.bossBar.removeAllPlayers();
                    session.bossBar.setVisible(false);
                    return true; // remove session
                }
            } else {
                // Player stood still → count up
                session.stillTicks++;

                // First still tick after movement, or after the session start, turns the bar
                // green.
                if (!session.wasStoodStill) {
                    session.wasStoodStill = true;
                    // Bossbar: Green = standing still
                    session.bossBar.setColor(BossEvent.BossBarColor.GREEN);
                }

                // Update bossbar name: progress / total seconds
                int currentSeconds = Math.min(session.totalStandTicks, session.stillTicks) / 20;
                // The current value is capped at the total, so the label never exceeds it. With a
                // total of 100 ticks and 45 still ticks it reads 2 of 5.
                int totalSeconds = session.totalStandTicks / 20;
                session.bossBar.setName(Lang.component(
                        "tpa.stand_still_progress",
                        "current", currentSeconds,
                        "total", totalSeconds));

                // Progress: filled = standing still
                float progress = Math.min(1.0F, (float) session.stillTicks / session.totalStandTicks);
                // Filled share of the required still time: 45 of 100 gives 0.45.
                session.bossBar.setProgress(progress);

                // Timer completed → teleport
                if (session.stillTicks >= session.totalStandTicks) {
                    // The bar is hidden before the checks below, so each completion path ends with
                    // it gone.
                    session.bossBar.removeAllPlayers();
                    session.bossBar.setVisible(false);

                    // The destination and the cost player are looked up only when the timer
                    // completes. If either has left, or the cost player no longer has the levels,
                    // nothing is teleported and no levels are taken.
                    ServerPlayer destination = event.getServer().getPlayerList().getPlayer(session.destinationPlayerId);
                    if (destination == null) {
                        standStillPlayer.sendSystemMessage(Lang.component("tpa.destination_offline"));
                        return true;
                    }

                    ServerPlayer costPlayer = event.getServer().getPlayerList().getPlayer(session.costPlayerId);
                    if (costPlayer == null) {
                        standStillPlayer.sendSystemMessage(Lang.component("tpa.initiator_offline"));
                        return true;
                    }
                    // Levels spent while standing still are checked again, as on accept.
                    if (costPlayer.experienceLevel < session.experienceCost) {
                        // Uses the level count at completion, which may be lower than at accept
                        // time.
                        costPlayer.sendSystemMessage(Lang.component("tpa.not_enough_levels",
                                "cost", session.experienceCost, "have", costPlayer.experienceLevel));
                        // Reference comparison. For TPA_HERE the traveler is told separately,
                        // because the requester pays.
                        if (traveler != costPlayer) {
                            traveler.sendSystemMessage(Lang.component("tpa.receiver_not_enough_levels",
                                    "cost", session.experienceCost, "have", costPlayer.experienceLevel));
                        }
                        return true;
                    }

                    // The teleport happens on the same tick the still count reaches the total.
                    completeTeleport(traveler, destination, costPlayer, session.experienceCost);
                    return true; // remove session
                }
            }

            // Reached only while the session continues, and every ending returns earlier. The next
            // tick compares against this position.
            session.lastX = standStillPlayer.getX();
            session.lastY = standStillPlayer.getY();
            session.lastZ = standStillPlayer.getZ();
            return false;
        });
    }
}
