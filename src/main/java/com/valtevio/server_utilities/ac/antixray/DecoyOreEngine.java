/*
 * Sends per-player fake ore block updates so that ore-like blocks appear inside solid stone for
 * one client while the server world keeps its real blocks. onServerTick drives everything: on each
 * main cycle it advances a shared grid phase, then for each eligible player it may replay cached
 * fakes and then sends new ones by a dense-grid or a random scan. Both scans go through
 * trySendDecoy, which accepts only host stone that is not real ore, picks a block from the
 * dimension's pool and records the entry in that player's cache. Each player's cache is trimmed to
 * 256 entries and is only removed through clearPlayer.
 */
package com.valtevio.server_utilities.ac.antixray;

import com.valtevio.server_utilities.ac.AcConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 主动发送假矿方块以卡视野 XRay（在矿/洞可见矿脉与真矿混淆）。
 *
 * 关键设计：
 * - 主循环（antixrayDecoyIntervalTicks）负责向玩家发送新的假矿位置；
 * - 重发机制（antixrayDecoyResendIntervalTicks）负责重新发送缓存加以维持视觉混淆；
 * - 发送时仅对“实心宿主方块(石头/深板岩/闪长/安山/花岗/凝灰/方解石/平滑玄武岩；下界为下界岩/黑石/玄武岩)”生效；
 * - 对真实矿物严禁覆盖以免误伤正常矿石；
 * - 考虑 Y 轴限制（antixrayDecoyMaxPlayerY）。
 */
public final class DecoyOreEngine {
    /** 主世界假矿池。 */
    private static final List<Block> OVERWORLD_DECOYS = List.of(
        Blocks.DIAMOND_ORE,
        Blocks.DEEPSLATE_DIAMOND_ORE,
        Blocks.GOLD_ORE,
        Blocks.DEEPSLATE_GOLD_ORE,
        Blocks.IRON_ORE,
        Blocks.DEEPSLATE_IRON_ORE,
        Blocks.COPPER_ORE,
        Blocks.DEEPSLATE_COPPER_ORE,
        Blocks.COAL_ORE,
        Blocks.DEEPSLATE_COAL_ORE,
        Blocks.LAPIS_ORE,
        Blocks.DEEPSLATE_LAPIS_ORE,
        Blocks.REDSTONE_ORE,
        Blocks.DEEPSLATE_REDSTONE_ORE,
        Blocks.EMERALD_ORE,
        Blocks.DEEPSLATE_EMERALD_ORE,
        Blocks.ANCIENT_DEBRIS
    );

    /** 下界假矿池。 */
    private static final List<Block> NETHER_DECOYS = List.of(
        Blocks.NETHER_GOLD_ORE,
        Blocks.NETHER_QUARTZ_ORE,
        Blocks.ANCIENT_DEBRIS,
        Blocks.GILDED_BLACKSTONE
    );

    /** 角色级缓存：向该玩家发送过的假矿记录。 */
    private static final Map<UUID, List<DecoyEntry>> ACTIVE_DECOYS = new ConcurrentHashMap<>();

    /** 全局 tick 计数。 */
    private static int tickCounter = 0;

    /** 网格相位（密网格旋转 0..gridStep-1），用于散点分布。 */
    private static int gridPhase = 0;

    /** 简单的假矿记录，用于重发。 */
    public record DecoyEntry(BlockPos pos, BlockState fakeState, ResourceKey<Level> dimension) {}

    private DecoyOreEngine() {}

    /** 每 tick 调用；按配置间隔为在线玩家发送假矿与重发缓存。 */
    public static void onServerTick(MinecraftServer server) {
        // The counter does not advance while disabled, so cycles resume from the same count when
        // re-enabled.
        if (!AcConfig.INSTANCE.antixrayEnabled.get()) {
            return;
        }
        tickCounter++;
        int interval = AcConfig.INSTANCE.antixrayDecoyIntervalTicks.get();
        // The interval must be positive, since a zero makes the modulo throw ArithmeticException.
        // With 20, cycles run on ticks 20, 40, 60 and so on.
        if ((tickCounter % interval) != 0) {
            return; // 主循环间隔
        }

        // 旋转网格相位（配置化：antixrayDecoyGridStep）
        int gridStep = AcConfig.INSTANCE.antixrayDecoyGridStep.get();
        // One phase is shared by all players and advanced once per cycle; with gridStep 4 it runs
        // 1, 2, 3, 0, 1, so consecutive cycles start the grid at different offsets.
        gridPhase = (gridPhase + 1) % gridStep;

        // 是否到达重发时间
        int resendInterval = AcConfig.INSTANCE.antixrayDecoyResendIntervalTicks.get();
        // Only checked on ticks that already passed the main interval, so resends happen at common
        // multiples of both: interval 20 and resend 30 give a resend every 60 ticks.
        boolean shouldResend = (tickCounter % resendInterval) == 0;

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Creative, spectator and too-high players get neither resends nor new decoys, but
            // their cache is kept.
            if (!shouldApplyDecoys(player)) {
                continue;
            }

            // 先重发缓存，保证“假矿持续可见”
            if (shouldResend) {
                // Runs before the new scan, so only entries cached in earlier cycles are replayed
                // here.
                resendCachedDecoys(player);
            }

            // 支持两种生成策略：密网格扫描 或 随机散点
            boolean denseGrid = AcConfig.INSTANCE.antixrayDecoyDenseGrid.get();
            if (denseGrid) {
                sendDenseGridDecoys(player);
            } else {
                // 每次仅尝试发送配置条数（更自然的散点分布）
                int attempts = AcConfig.INSTANCE.antixrayDecoysPerCycle.get();
                sendRandomDecoys(player, attempts);
            }
        }
    }

    /** 清理该玩家的假矿缓存。 */
    public static void clearPlayer(UUID uuid) {
        // Drops the whole list; otherwise a player's entries persist across cycles and dimension
        // changes.
        ACTIVE_DECOYS.remove(uuid);
    }

    private static boolean shouldApplyDecoys(ServerPlayer player) {
        if (player.isCreative() || player.isSpectator()) {
            return false;
        }
        // Strict comparison: a player standing exactly at the configured Y still gets decoys.
        if (player.blockPosition().getY() > AcConfig.INSTANCE.antixrayDecoyMaxPlayerY.get()) {
            return false;
        }
        return true;
    }

    /**
     * 密网格扫描：从 -R..+R（步进=gridStep）扫描有限数量的位置，依次检查并发送假矿，直至达到每周期配额。
     * 水平扫描起点随相位偏移。
     */
    private static void sendDenseGridDecoys(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        int want = AcConfig.INSTANCE.antixrayDecoysPerCycle.get();
        int rh = AcConfig.INSTANCE.antixrayDecoyRadiusHorizontal.get();
        int rv = AcConfig.INSTANCE.antixrayDecoyRadiusVertical.get();
        int gridStep = AcConfig.INSTANCE.antixrayDecoyGridStep.get();
        // The phase shifts only the horizontal axes. Example: rh 8, gridStep 4, phase 1 gives dx
        // and dz of -7, -3, 1, 5, while dy still steps from -rv.
        int phase = gridPhase % gridStep;

        BlockPos center = player.blockPosition();
        // Created lazily and reused across cycles, so both scan modes append to the same
        // per-player list.
        List<DecoyEntry> list = ACTIVE_DECOYS.computeIfAbsent(player.getUUID(), k -> new ArrayList<>());
        int sent = 0;
        for (int dx = -rh + phase; dx <= rh; dx += gridStep) {
            for (int dz = -rh + phase; dz <= rh; dz += gridStep) {
                for (int dy = -rv; dy <= rv; dy += gridStep) {
                    BlockPos pos = center.offset(dx, dy, dz);
                    if (trySendDecoy(player, level, pos, list)) {
                        sent++;
                    }
                    // The quota is checked after every probe, so at most want decoys go out per
                    // cycle and the remaining grid positions are not visited this cycle.
                    if (sent >= want) {
                        trimCache(list, 256);
                        return;
                    }
                }
            }
        }
        // 控制缓存大小，避免膨胀
        trimCache(list, 256);
    }

    /**
     * 随机散点：随机选择位置尝试发送，直到发送 count 条或尝试次数达到 count*8。
     */
    private static void sendRandomDecoys(ServerPlayer player, int count) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        int rh = AcConfig.INSTANCE.antixrayDecoyRadiusHorizontal.get();
        int rv = AcConfig.INSTANCE.antixrayDecoyRadiusVertical.get();
        BlockPos center = player.blockPosition();
        List<DecoyEntry> list = ACTIVE_DECOYS.computeIfAbsent(player.getUUID(), k -> new ArrayList<>());
        int sent = 0;
        // Caps probes when few nearby blocks qualify, for example in air or caves: count 5 allows
        // 40 tries.
        int maxAttempts = count * 8;
        for (int i = 0; sent < count && i < maxAttempts; i++) {
            // nextInt(2 * rh + 1) - rh spans -rh..rh inclusive; rh 16 draws 0..32, shifted to
            // -16..16.
            int dx = level.random.nextInt(2 * rh + 1) - rh;
            int dy = level.random.nextInt(2 * rv + 1) - rv;
            int dz = level.random.nextInt(2 * rh + 1) - rh;
            BlockPos pos = center.offset(dx, dy, dz);
            if (trySendDecoy(player, level, pos, list)) {
                sent++;
            }
        }
        trimCache(list, 256);
    }

    /** 尝试对单个位置发送一条假矿，返回是否成功发送。 */
    private static boolean trySendDecoy(ServerPlayer player, ServerLevel level, BlockPos pos, List<DecoyEntry> list) {
        // Reads the real server-side block, so a position already showing a fake is judged by what
        // is actually there.
        BlockState state = level.getBlockState(pos);
        if (!isReplaceableHost(state, level, pos)) {
            return false;
        }
        if (isRealOre(state)) {
            return false; // 防止覆盖真矿导致不一致/误伤
        }
        // 选择并发送
        Block decoy = pickDecoyOre(level, pos);
        BlockState fake = decoy.defaultBlockState();
        // The packet goes only to this player; the server's own world is not modified.
        player.connection.send(new ClientboundBlockUpdatePacket(pos, fake));
        // The dimension is stored so resendCachedDecoys can skip the entry once the player is in
        // another dimension.
        list.add(new DecoyEntry(pos.immutable(), fake, level.dimension()));
        return true;
    }

    /** 将缓存的假矿重新发给玩家，维持潜在视觉效果（最多发送 per-cycle 条）。 */
    private static void resendCachedDecoys(ServerPlayer player) {
        List<DecoyEntry> list = ACTIVE_DECOYS.get(player.getUUID());
        if (list == null || list.isEmpty() || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        // Replays from the front of the list, which after trimming holds the oldest kept entries,
        // capped at the per-cycle count.
        int n = Math.min(list.size(), AcConfig.INSTANCE.antixrayDecoysPerCycle.get());
        for (int i = 0; i < n; i++) {
            DecoyEntry e = list.get(i);
            // Resent only in the dimension it was sent in and while the real block is still a host,
            // so a mined or changed spot gets no ghost ore.
            if (e.dimension() == level.dimension() && isReplaceableHost(level.getBlockState(e.pos()), level, e.pos())) {
                player.connection.send(new ClientboundBlockUpdatePacket(e.pos(), e.fakeState()));
            }
        }
    }

    /**
     * “可替换宿主”判断：
     * - 空气/液体跳过；
     * - 已是真实矿物则跳过；
     * - 其他“实心石类”方块才允许作为宿主（石头/深板岩/闪长/安山/花岗/凝灰/方解石/平滑玄武岩；下界为下界岩/黑石/玄武岩）。
     */
    private static boolean isReplaceableHost(BlockState state, ServerLevel level, BlockPos pos) {
        // A non-empty fluid state also rejects waterlogged blocks.
        if (state.isAir() || !state.getFluidState().isEmpty()) {
            return false; // 空气或液体不作为可替换宿主
        }
        if (isRealOre(state)) {
            return false; // 不覆盖真实矿物
        }
        // These overworld stones qualify in any dimension, while the blocks in the next check
        // count only when the level is the Nether.
        if (state.is(BlockTags.BASE_STONE_OVERWORLD) ||
            state.is(Blocks.DEEPSLATE) ||
            state.is(Blocks.TUFF) ||
            state.is(Blocks.ANDESITE) ||
            state.is(Blocks.GRANITE) ||
            state.is(Blocks.DIORITE) ||
            state.is(Blocks.CALCITE) ||
            state.is(Blocks.SMOOTH_BASALT)) {
            return true;
        }
        if (level.dimension() == Level.NETHER && (state.is(Blocks.NETHERRACK) || state.is(Blocks.BLACKSTONE) || state.is(Blocks.BASALT))) {
            return true;
        }
        return false;
    }

    /** 判断是否为真实矿物（避免覆盖）。 */
    private static boolean isRealOre(BlockState state) {
        // Ore status comes only from these eight tags and the three named Nether blocks.
        return state.is(BlockTags.COAL_ORES)
            || state.is(BlockTags.IRON_ORES)
            || state.is(BlockTags.GOLD_ORES)
            || state.is(BlockTags.DIAMOND_ORES)
            || state.is(BlockTags.COPPER_ORES)
            || state.is(BlockTags.EMERALD_ORES)
            || state.is(BlockTags.LAPIS_ORES)
            || state.is(BlockTags.REDSTONE_ORES)
            || state.is(Blocks.NETHER_GOLD_ORE)
            || state.is(Blocks.NETHER_QUARTZ_ORE)
            || state.is(Blocks.ANCIENT_DEBRIS);
    }

    /** 按维度从假矿池中挑选假矿。 */
    private static Block pickDecoyOre(ServerLevel level, BlockPos pos) {
        // Any dimension other than the Nether uses the 17-block overworld pool.
        List<Block> venue = (level.dimension() == Level.NETHER) ? NETHER_DECOYS : OVERWORLD_DECOYS;
        // 以位置与时间戳构造一个“伪随机”索引，减少单调性
        int idx = Math.floorMod((pos.asLong() ^ level.getGameTime()), venue.size());
        return venue.get(idx);
    }

    /** 将列表裁剪到上限。 */
    private static void trimCache(List<DecoyEntry> list, int max) {
        while (list.size() > max) {
            // Removes from index 0, so the oldest entries go first and the newest max remain.
            list.remove(0);
        }
    }
}
