package com.valtevio.server_utilities.ac.antixray;

import com.valtevio.server_utilities.ServerUtilities;
import com.valtevio.server_utilities.ac.AcConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side anti-xray: per tick, cast {@code antixrayBlocksPerTick} rays fanned
 * over a Fibonacci sphere of directions (so the whole sphere around the player is
 * eventually covered), each marched in half-block steps with packet-replacement for
 * every block past the first occluding hit. Cursor cycles so spatial coverage grows
 * over a few ticks. Optionally runs on a background thread.
 */
public final class AntiXrayService {
    /**
     * Ray directions are built once. The per-player cursor indexes them modulo this count, so
     * coverage wraps after 512 rays.
     */
    private static final int RAY_COUNT = 512;
    private static final Vec3[] RAYS;
    /**
     * A half-block step samples most voxels twice. rayMarch skips consecutive repeats of the same
     * position.
     */
    private static final double RAY_STEP = 0.5;

    static {
        RAYS = buildRays(RAY_COUNT);
    }

    /**
     * A single daemon thread runs scans one at a time and never keeps the JVM alive at shutdown.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        final Thread t = new Thread(r, "server_utilities-antixray");
        t.setDaemon(true);
        return t;
    });

    /**
     * Players with a scan in flight. In async mode each player has at most one queued scan.
     */
    private static final Set<UUID> PENDING = ConcurrentHashMap.newKeySet();
    /**
     * Per player, the positions currently sent as the fill block. A position is re-sent only when
     * it switches between hidden and real.
     */
    private static final Map<UUID, Map<BlockPos, Boolean>> FAKED = new ConcurrentHashMap<>();
    /**
     * Per player, the server tick at which some ray last saw each position.
     */
    private static final Map<UUID, Map<BlockPos, Integer>> SEEN = new ConcurrentHashMap<>();
    /**
     * Per player, a running ray offset that advances by the per-tick budget on every sample.
     */
    private static final Map<UUID, Integer> CURSOR = new ConcurrentHashMap<>();

    private AntiXrayService() {
    }

    public static void onServerTick(final MinecraftServer server) {
        if (!AcConfig.INSTANCE.antixrayEnabled.get()) return;

        // Resolved once per tick and shared by every player processed this tick.
        final BlockState fill = resolveFillState();
        // Iterates a copy, so changes to the player list during processing do not affect this
        // loop.
        for (final ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            // A player no longer masked gets the real blocks back.
            if (!shouldApply(player)) { restore(player); continue; }
            if (AcConfig.INSTANCE.antixrayAsync.get()) {
                asyncProcess(player, server, fill);
            } else {
                syncProcess(player, fill);
            }
        }
    }

    /**
     * Drops all per-player state. The next scan starts with an empty faked set and a fresh cursor.
     */
    public static void clearPlayer(final UUID uuid) {
        FAKED.remove(uuid);
        SEEN.remove(uuid);
        PENDING.remove(uuid);
        CURSOR.remove(uuid);
    }

    private static boolean shouldApply(final ServerPlayer player) {
        // Creative and spectator players are never masked.
        if (player.isCreative() || player.isSpectator()) return false;
        // Only players at or below the configured Y level are processed.
        return player.blockPosition().getY() <= AcConfig.INSTANCE.antixrayMaxPlayerY.get();
    }

    private static void syncProcess(final ServerPlayer player, final BlockState fill) {
        if (!(player.level() instanceof ServerLevel level)) return;
        // Rays start from the hitbox centre, not the feet.
        final Vec3 origin = player.getBoundingBox().getCenter();
        final BlockPos center = player.blockPosition();
        final List<Result> results = sample(level, origin, center, player.getUUID());
        apply(player, results, fill);
    }

    private static void asyncProcess(final ServerPlayer player, final MinecraftServer server,
                                     final BlockState fill) {
        // add returns false while a scan is already queued, so this tick is skipped for that
        // player.
        if (!PENDING.add(player.getUUID())) return;
        final UUID uuid = player.getUUID();
        // Level, origin and centre are captured here on the server thread, so the worker never
        // reads player state.
        final ServerLevel level = player.serverLevel();
        final Vec3 origin = player.getBoundingBox().getCenter();
        final BlockPos center = player.blockPosition();

        // The worker only reads blocks. Results go back to the server thread through
        // server.execute, where packets and FAKED are touched.
        EXECUTOR.submit(() -> {
            try {
                final List<Result> results = sample(level, origin, center, uuid);
                server.execute(() -> {
                    // The player is looked up again because they may have left while the scan ran.
                    // If they are gone, nothing is applied.
                    final ServerPlayer p = server.getPlayerList().getPlayer(uuid);
                    if (p != null) apply(p, results, fill);
                });
            } catch (final Exception e) {
                ServerUtilities.LOGGER.warn("[AC] Anti-Xray async scan failed", e);
            } finally {
                // Released even on failure, so later ticks can scan this player again.
                PENDING.remove(uuid);
            }
        });
    }

    private static List<Result> sample(final ServerLevel level, final Vec3 origin, final BlockPos center,
                                       final UUID uuid) {
        final int rh = AcConfig.INSTANCE.antixrayRadiusHorizontal.get();
        final int rv = AcConfig.INSTANCE.antixrayRadiusVertical.get();
        final int budget = AcConfig.INSTANCE.antixrayBlocksPerTick.get();

        // The capacity estimate allows roughly rh distinct voxels per ray, since each block gets
        // two samples.
        final List<Result> results = new ArrayList<>(budget * rh);
        // merge returns the new sum, so the first call yields budget, not 0. With budget 64,
        // cursors run 64, 128, … and the first tick uses rays 64..127.
        final int cursor = CURSOR.merge(uuid, budget, Integer::sum);
        for (int k = 0; k < budget; k++) {
            // floorMod keeps the index within 0..511 even after the summed cursor overflows to
            // negative.
            final Vec3 dir = RAYS[Math.floorMod(cursor + k, RAY_COUNT)];
            rayMarch(level, origin, center, dir, rh, rv, results);
        }
        return results;
    }

    /**
     * Blocks up to and including the first occluding block keep their real state;
     * every block further along the ray is marked to be hidden behind the fill block.
     */
    private static void rayMarch(final ServerLevel level, final Vec3 origin, final BlockPos center,
                                 final Vec3 dir, final int rh, final int rv, final List<Result> results) {
        boolean blocked = false;
        // Dedupe consecutive identical voxel positions while sampling at sub-block steps.
        BlockPos prev = null;
        Vec3 cur = origin;
        double dist = 0;
        // For example, rh 16 gives 16.5 blocks, which is 33 steps. This distance applies in every
        // direction, and rv only trims it vertically.
        final double maxDist = rh + 0.5;
        while (dist < maxDist) {
            cur = cur.add(dir.x * RAY_STEP, dir.y * RAY_STEP, dir.z * RAY_STEP);
            dist += RAY_STEP;
            final BlockPos pos = BlockPos.containing(cur);
            if (pos.equals(prev)) continue;
            prev = pos;
            // The vertical limit is measured from the player's block row.
            if (Math.abs(pos.getY() - center.getY()) > rv) continue;
            // The player's own block is never recorded.
            if (pos.equals(center)) continue;

            final BlockState state = level.getBlockState(pos);
            if (!blocked) {
                // The first occluding block is kept real. Only blocks behind it are hidden.
                if (state.canOcclude()) blocked = true;
                results.add(new Result(pos, state, false));
            } else {
                // state is null for hidden entries, and apply never reads it for them.
                results.add(new Result(pos, null, true));
            }
        }
    }

    private static void apply(final ServerPlayer player, final List<Result> results, final BlockState fill) {
        final Map<BlockPos, Boolean> faked = FAKED.computeIfAbsent(player.getUUID(), k -> new ConcurrentHashMap<>());
        // A voxel that any ray has seen within one full cycle of the rays stays real, whatever the
        // order of the rays and batches.
        final Map<BlockPos, Integer> seen = SEEN.computeIfAbsent(player.getUUID(), k -> new ConcurrentHashMap<>());
        final int now = player.server.getTickCount();
        final int budget = AcConfig.INSTANCE.antixrayBlocksPerTick.get();
        final int cycle = (RAY_COUNT + budget - 1) / budget;
        seen.values().removeIf(tick -> now - tick > cycle);
        for (final Result r : results) if (!r.hide) seen.put(r.pos, now);
        for (final Result r : results) {
            if (r.hide) {
                // Sent only on the first hide, so repeated scans do not resend the fill.
                if (!seen.containsKey(r.pos) && faked.putIfAbsent(r.pos, Boolean.TRUE) == null) {
                    player.connection.send(new ClientboundBlockUpdatePacket(r.pos, fill));
                }
            } else if (faked.remove(r.pos) != null) {
                player.connection.send(new ClientboundBlockUpdatePacket(r.pos, r.state));
            }
        }
        // Soft cap to avoid unbounded growth; the faked blocks are shown real again first.
        if (faked.size() > 131072) restore(player);
    }

    /** Sends the real state of every faked position and forgets them. */
    private static void restore(final ServerPlayer player) {
        final Map<BlockPos, Boolean> faked = FAKED.remove(player.getUUID());
        if (faked == null) return;
        for (final BlockPos pos : faked.keySet()) {
            player.connection.send(new ClientboundBlockUpdatePacket(pos, player.level().getBlockState(pos)));
        }
    }

    /**
     * Falls back to stone when the id does not parse, the lookup yields null or air, or anything
     * throws.
     */
    private static BlockState resolveFillState() {
        final String id = AcConfig.INSTANCE.antixrayFillBlock.get();
        try {
            final ResourceLocation rl = ResourceLocation.tryParse(id);
            if (rl != null) {
                final Block block = BuiltInRegistries.BLOCK.get(rl);
                // Air is rejected, so a hidden voxel is always sent as a solid-looking block.
                if (block != null && block != Blocks.AIR) return block.defaultBlockState();
            }
        } catch (final Exception ignored) {
            // fall through
        }
        return Blocks.STONE.defaultBlockState();
    }

    /**
     * Evenly distribute {@code count} unit vectors on the sphere using the
     * Fibonacci lattice, then cycle through them across ticks.
     */
    private static Vec3[] buildRays(final int count) {
        final Vec3[] out = new Vec3[count];
        // The golden angle π(3−√5), about 2.39996 rad (roughly 137.5°).
        final double golden = Math.PI * (3.0 - Math.sqrt(5.0));
        for (int i = 0; i < count; i++) {
            // y runs from just below 1 to just above −1. With 512 rays, i=0 gives 1−1/512 ≈ 0.998.
            final double y = 1.0 - (2.0 * (i + 0.5) / count);
            // max guards against a tiny negative value from rounding near the poles.
            final double r = Math.sqrt(Math.max(0.0, 1.0 - y * y));
            final double theta = golden * i;
            out[i] = new Vec3(Math.cos(theta) * r, y, Math.sin(theta) * r);
        }
        return out;
    }

    /**
     * state is meaningful only when hide is false.
     */
    private record Result(BlockPos pos, BlockState state, boolean hide) {
    }
}
