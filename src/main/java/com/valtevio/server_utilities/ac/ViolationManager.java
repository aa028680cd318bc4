/*
 * Turns a check flag into consequences. handle records the flag and lets CheckIntelligence scale
 * the weight into a violation level. When that level is positive, handle adds it to the player's
 * data, alerts operators and, for configured movement checks, teleports the player back. Unless
 * alert-only mode is on, the accumulated total is then tested against a threshold and a
 * distinct-checks requirement before a kick or temporary ban. Switches and limits come from
 * AcConfig, read on each call.
 */
package com.valtevio.server_utilities.ac;

import com.valtevio.server_utilities.ServerUtilities;
import com.valtevio.server_utilities.ac.check.CheckCategory;
import com.valtevio.server_utilities.ac.check.CheckIntelligence;
import com.valtevio.server_utilities.ac.check.CheckType;
import com.valtevio.server_utilities.ac.client.TempBanStore;
import com.valtevio.server_utilities.ac.player.PlayerData;
import com.valtevio.server_utilities.config.Lang;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Central place that converts a check flag into a violation, alert and rubberband. */
public final class ViolationManager {
    private ViolationManager() {}

    public static void handle(ServerPlayer player, PlayerData data, CheckType type, String detail, int weight) {
        if (!AcConfig.INSTANCE.enabled.get()) return;

        data.recordFlag(type); // record regardless of alertOnly so history is preserved

        // A weight of 0 or less means the check type's default weight, so a result carrying weight
        // 0 still counts.
        int w = weight > 0 ? weight : type.defaultViolationWeight();
        // plausibility evaluation may reduce or drop the violation level
        int vl = CheckIntelligence.evaluate(data, type, w);
        // A level of 0 or less skips recording, alerting and rubberbanding, but the kick test
        // below still runs against the existing total.
        if (vl > 0) {
            data.addViolation(type, vl);
            ServerUtilities.LOGGER.debug("[AC] {} flagged {} (vl+{} => total {}) detail={}",
                    player.getName().getString(), type.name(), vl, data.totalViolationLevel(), detail);
            alertOps(player, type, detail, data.totalViolationLevel());
            if (AcConfig.INSTANCE.rubberbandEnabled.get() && isRubberbandable(type)) {
                rubberband(player, data, type);
            }
        }

        // Alert-only mode still records, alerts and rubberbands, but returns before any kick or
        // ban.
        if (AcConfig.INSTANCE.alertOnly.get()) return;
        if (shouldKick(data)) sanction(player);
    }

    private static void alertOps(ServerPlayer player, CheckType type, String detail, int total) {
        // Nothing is sent when alerts are off or the player has no server reference.
        if (!AcConfig.INSTANCE.alertOps.get() || player.server == null) return;
        Component msg = Lang.component("ac.op_alert",
                "player", player.getName().getString(),
                "check", type.name(),
                "detail", detail == null ? "" : detail,
                "vl", total);
        // Recipients are players with permission level 2 or higher; the message is built once and
        // sent to each.
        List.copyOf(player.server.getPlayerList().getPlayers()).stream()
                .filter(op -> op.hasPermissions(2))
                .forEach(op -> op.sendSystemMessage(msg));
    }

    // ---------- Rubberband (teleport-back) ----------

    private static void rubberband(ServerPlayer player, PlayerData data, CheckType type) {
        // Without a server reference the cooldown test uses tick 0.
        long tick = player.server == null ? 0L : player.server.getTickCount();
        // The configured cooldown stops repeated flags from teleporting the player again before it
        // has passed.
        if (!data.shouldRubberband(tick, AcConfig.INSTANCE.rubberbandCooldownTicks.get())) return;

        Vec3 safe = data.safePosition();
        // For FLY flags, prefer the highest ground below the player over the recorded safe spot.
        if (type == CheckType.FLY) {
            Vec3 ground = findGroundBelow(player);
            if (ground != null) safe = ground;
        }
        // A FLY flag with no ground found and no recorded safe position ends here without
        // teleporting.
        if (safe == null) return;
        double max = AcConfig.INSTANCE.rubberbandMaxDistance.get();
        // Squared distances avoid a square root: with max 8, a safe point whose squared distance
        // exceeds 64 is left alone.
        if (player.position().distanceToSqr(safe) > max * max) return; // safe point too far -> don't warp

        player.connection.teleport(safe.x, safe.y, safe.z, player.getYRot(), player.getXRot());
        // Clearing velocity and fall distance stops the player from carrying momentum or
        // accumulated fall distance across the teleport.
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0f;
        // The counter that fed the flagged check is reset, so the same streak doesn't flag again
        // straight after the teleport.
        switch (type) {
            case FLY -> data.resetAirTicks();
            case JESUS -> data.resetWaterWalkTicks();
            case PHASE -> data.setPhaseTicks(0);
            case VELOCITY -> data.resetVelocityLowStreak();
            default -> {
            }
        }
        ServerUtilities.LOGGER.info("[AC] Rubberbanded {} to ({}, {}, {})",
                player.getName().getString(),
                String.format("%.2f", safe.x), String.format("%.2f", safe.y), String.format("%.2f", safe.z));
    }

    /**
     * Scans downward from the player's current column to the highest non-air,
     * full-block-shaped surface below them and returns a spot on top of it (x,z at
     * the column center, y = that block + 1). Returns null when nothing solid is
     * found down to the world's minimum height.
     */
    private static Vec3 findGroundBelow(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        BlockPos pos = player.blockPosition();
        // The scan starts one block under the player's block and includes the minimum build
        // height; a player at y 70 over stone at y 64 gets y 65.
        for (int y = pos.getY() - 1; y >= level.getMinBuildHeight(); y--) {
            BlockPos p = new BlockPos(pos.getX(), y, pos.getZ());
            BlockState st = level.getBlockState(p);
            // Slabs, fences and other non-full collision shapes are skipped, so the returned spot
            // sits on a full cube.
            if (st.isAir() || !st.isCollisionShapeFullBlock(level, p)) continue;
            return new Vec3(pos.getX() + 0.5, y + 1.0, pos.getZ() + 0.5);
        }
        return null;
    }

    private static boolean isRubberbandable(CheckType type) {
        // Only MOVEMENT checks qualify, and only if the lower-cased enum name (FLY becomes "fly")
        // is in rubberbandChecks; a missing or empty list turns rubberbanding off.
        if (type.category() != CheckCategory.MOVEMENT) return false;
        List<? extends String> allowed = AcConfig.INSTANCE.rubberbandChecks.get();
        if (allowed == null || allowed.isEmpty()) return false;
        return allowed.contains(type.name().toLowerCase(Locale.ROOT));
    }

    // ---------- Sanctions (consensus gated) ----------

    private static boolean shouldKick(PlayerData data) {
        int total = data.totalViolationLevel();
        int threshold = AcConfig.INSTANCE.kickViolationThreshold.get();
        int minDistinct = AcConfig.INSTANCE.minDistinctChecksForKick.get();
        int minVl = AcConfig.INSTANCE.minVlToCountAsDistinct.get();
        // Both tests must pass. With a threshold of 20, a total of 19 never kicks, whatever the
        // distinct count.
        return total >= threshold
                && data.distinctWithMinVl(minVl) >= minDistinct;
    }

    private static void sanction(ServerPlayer player) {
        int minutes = AcConfig.INSTANCE.tempBanMinutes.get();
        // A positive tempBanMinutes stores a ban for the UUID before disconnecting; 0 or less
        // gives a plain kick with no stored ban.
        if (minutes > 0) {
            TempBanStore.ban(player.getUUID(), minutes);
            player.connection.disconnect(Lang.component("ac.temp_ban", "minutes", minutes));
            ServerUtilities.LOGGER.warn("[AC] Temp-banned {} for {}min (excessive violations)",
                    player.getName().getString(), minutes);
        } else {
            player.connection.disconnect(Lang.component("ac.kick_violations"));
            ServerUtilities.LOGGER.warn("[AC] Kicked {} for excessive violations", player.getName().getString());
        }
    }
}
