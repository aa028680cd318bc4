/*
 * Drives the anti-cheat checks from server events: login, logout, server ticks, attacks, block
 * breaks, block placements and custom payloads. Handlers other than logout fetch or create the
 * player's PlayerData in one shared UUID-keyed map. They build a CheckContext stamped with the
 * last recorded server tick and run the checks CheckRegistry lists for that event, passing flags
 * to ViolationManager through dispatchFlag. The tick handler also gates sampling, refreshes safe
 * positions for unflagged players and records the movement samples later checks compare against.
 * Logout drops the player's state here and in the related services.
 */
package com.valtevio.server_utilities.ac;

import com.valtevio.server_utilities.ac.antixray.AntiXrayService;
import com.valtevio.server_utilities.ac.check.CheckContext;
import com.valtevio.server_utilities.ac.check.CheckRegistry;
import com.valtevio.server_utilities.ac.check.CheckResult;
import com.valtevio.server_utilities.ac.check.ICheck;
import com.valtevio.server_utilities.ac.client.ClientModEnforcer;
import com.valtevio.server_utilities.ac.client.ClientModTracker;
import com.valtevio.server_utilities.ac.client.ForbiddenClientMods;
import com.valtevio.server_utilities.ac.player.PlayerData;
import com.valtevio.server_utilities.manager.AccountManager;
import com.valtevio.server_utilities.manager.InertiaManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "server_utilities")
public class CheckRunner {

    /**
     * Per-player state read by every handler, created lazily by data() and removed on logout;
     * ConcurrentHashMap's computeIfAbsent creates at most one entry per UUID.
     */
    private static final Map<UUID, PlayerData> DATA = new ConcurrentHashMap<>();
    /**
     * Copied from the server in onServerTick and read by the other handlers to timestamp events,
     * so it stays 0 until a tick runs with the anti-cheat enabled.
     */
    private static long serverTick = 0L;

    private CheckRunner() {}

    /**
     * Returns the existing entry for the UUID, or creates one seeded with the player and the
     * current serverTick.
     */
    private static PlayerData data(ServerPlayer p) {
        return DATA.computeIfAbsent(p.getUUID(), id -> new PlayerData(p, serverTick));
    }

    /**
     * The lookup is by player name, not UUID. The tick, attack, break, place and payload handlers
     * skip locked players; login and logout don't check.
     */
    private static boolean isAuthLocked(ServerPlayer p) {
        return AccountManager.isLocked(p.getName().getString());
    }

    /** Apply check result: return true if flagged (so caller can set safe position). */
    private static boolean dispatchFlag(ServerPlayer p, PlayerData d, ICheck check, CheckResult r) {
        if (!r.flagged()) return false;
        // A flag from a check disabled in config is dropped here and reported as not flagged. It
        // neither reaches ViolationManager nor blocks the safe-position update in onServerTick.
        if (!AcConfig.isCheckEnabled(check.type())) return false;
        ViolationManager.handle(p, d, check.type(), r.detail(), r.weight());
        return true;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!AcConfig.INSTANCE.enabled.get()) return;
        CheckRegistry.init();
        // The forbidden mod and channel lists are re-read from config on each login, so the
        // current config values apply to every join.
        ForbiddenClientMods.reloadFromConfig(AcConfig.INSTANCE.forbiddenClientMods.get(), AcConfig.INSTANCE.forbiddenClientChannels.get());
        PlayerData d = data(p);
        CheckContext ctx = new CheckContext(p, d, serverTick);
        // Join checks can flag, but the boolean result is ignored because no safe position is kept
        // at login.
        for (ICheck check : CheckRegistry.withJoin()) {
            dispatchFlag(p, d, check, check.onJoin(ctx));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        DATA.remove(p.getUUID());
        AntiXrayService.clearPlayer(p.getUUID());
        ClientModTracker.clear(p.getUUID());
        InertiaManager.remove(p.getUUID());
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (!AcConfig.INSTANCE.enabled.get()) return;
        serverTick = event.getServer().getTickCount();
        CheckRegistry.init();
        // Anti-xray runs before the sampling gate, so sampleEveryNTicks does not throttle it.
        AntiXrayService.onServerTick(event.getServer());
        int sample = AcConfig.INSTANCE.sampleEveryNTicks.get();
        // With sample = 4, only ticks 0, 4, 8 and so on run the per-player checks; a value of 0 or
        // less turns the gate off and every tick is checked.
        if (sample > 0 && serverTick % sample != 0) return;
        // A snapshot is iterated so the loop is not walking the server's live list while checks
        // that can disconnect players run.
        List<ServerPlayer> players = List.copyOf(event.getServer().getPlayerList().getPlayers());
        for (ServerPlayer p : players) {
            if (isAuthLocked(p)) continue;
            PlayerData d = data(p);
            if (serverTick % 200 == 0) d.decayViolations(); // every 10 seconds
            if (serverTick % AcConfig.INSTANCE.clientRescanIntervalTicks.get() == 0) ClientModEnforcer.rescan(p);
            CheckContext ctx = new CheckContext(p, d, serverTick);
            // Set when any enabled tick check flags, so a flagged tick keeps the previous safe
            // position for a later rubberband.
            boolean flagged = false;
            for (ICheck check : CheckRegistry.withTick()) {
                if (dispatchFlag(p, d, check, check.onTick(ctx))) flagged = true;
            }
            if (!flagged) d.updateSafePosition(p.position());
            // Sampled after the checks, so they compare against the previous sample. The
            // coordinate form then sets the movement deltas that the next tick's checks read.
            d.recordPosition(p.position(), serverTick);
            d.recordPosition(p.getX(), p.getY(), p.getZ());
        }
    }

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!AcConfig.INSTANCE.enabled.get()) return;
        if (isAuthLocked(p)) return;
        PlayerData d = data(p);
        // The attack is recorded before the attack checks run, so they can read it in the player's
        // history.
        d.trackAttack(serverTick, event.getTarget().getId());
        CheckContext ctx = new CheckContext(p, d, serverTick);
        for (ICheck check : CheckRegistry.withAttack()) {
            dispatchFlag(p, d, check, check.onAttack(ctx, event.getTarget()));
        }
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer p)) return;
        if (!AcConfig.INSTANCE.enabled.get()) return;
        if (isAuthLocked(p)) return;
        PlayerData d = data(p);
        // Break and place counters are bucketed by whole seconds of 20 ticks: tick 45 falls in
        // second 2.
        int second = (int) (serverTick / 20L);
        d.onBlockBreak(second);
        d.onBlockMined(isOre(event.getState()));
        CheckContext ctx = new CheckContext(p, d, serverTick);
        for (ICheck check : CheckRegistry.withBreak()) {
            dispatchFlag(p, d, check, check.onBlockBreak(ctx, event.getPos()));
        }
    }

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!AcConfig.INSTANCE.enabled.get()) return;
        if (isAuthLocked(p)) return;
        PlayerData d = data(p);
        d.onBlockPlace((int) (serverTick / 20L));
        CheckContext ctx = new CheckContext(p, d, serverTick);
        for (ICheck check : CheckRegistry.withPlace()) {
            dispatchFlag(p, d, check, check.onBlockPlace(ctx, event.getPos()));
        }
    }

    /**
     * Called for incoming custom payload packets: tracks the packet and records
     * its channel for client mod tracking.
     */
    public static void onCustomPayload(ServerPlayer p, String channel) {
        if (!AcConfig.INSTANCE.enabled.get()) return;
        if (isAuthLocked(p)) return;
        PlayerData d = data(p);
        d.trackPacket(serverTick);
        // Null or blank channels still count toward the packet rate but are not recorded as
        // client-mod evidence.
        if (channel != null && !channel.isBlank()) {
            ClientModTracker.recordChannel(p.getUUID(), channel);
            ClientModEnforcer.recordPayloadChannel(p, channel);
        }
    }

    /**
     * Only these eight vanilla ore tags count as ore; any other block is reported to PlayerData as
     * non-ore.
     */
    private static boolean isOre(BlockState state) {
        return state.is(BlockTags.COAL_ORES) || state.is(BlockTags.IRON_ORES) || state.is(BlockTags.GOLD_ORES)
                || state.is(BlockTags.DIAMOND_ORES) || state.is(BlockTags.COPPER_ORES) || state.is(BlockTags.EMERALD_ORES)
                || state.is(BlockTags.LAPIS_ORES) || state.is(BlockTags.REDSTONE_ORES);
    }
}
