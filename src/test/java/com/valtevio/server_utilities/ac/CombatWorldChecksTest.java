/*
 * Tests combat and world-interaction checks on one shared server where Dana is op and receives the
 * alerts. Some tests drive players through console lines (attack, move, break, place) and look for
 * Dana's alert text for a given check type. Others call a check class or CombatHeuristics directly
 * with a fresh PlayerData and a CheckContext, so that timing, rotation, health and inventory are
 * set exactly.
 */
package com.valtevio.server_utilities.ac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevio.server_utilities.Host;
import com.valtevio.server_utilities.ac.check.CheckContext;
import com.valtevio.server_utilities.ac.check.CheckType;
import com.valtevio.server_utilities.ac.check.impl.AimSnapCheck;
import com.valtevio.server_utilities.ac.check.impl.AutoTotemCheck;
import com.valtevio.server_utilities.ac.check.impl.BranchMiningCheck;
import com.valtevio.server_utilities.ac.check.impl.CombatHeuristics;
import com.valtevio.server_utilities.ac.player.PlayerData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CombatWorldChecksTest {
    /**
     * Config shared by every test and written back after any test that changes it: no spawn grace,
     * alert-only mode, rubberband off.
     */
    static final String CONFIG = "[general]\nspawn_grace_ticks = 0\nalert_only = true\nrubberband_enabled = false\n";
    static Host host;

    @BeforeAll
    static void start() {
        host = Host.start(Map.of("anticheat.toml", CONFIG));
        host.loggedIn("Dana");
        host.run("op Dana");
    }

    private static ServerPlayer at(String name, double x, double z, float yaw) {
        ServerPlayer p = host.loggedIn(name);
        // After 25 ticks a move to the same spot with the given yaw and zero pitch sets the
        // player's facing before the test acts.
        host.run("tp " + name + " " + x + " 64 " + z, "wait 25", "move " + name + " " + x + " 64 " + z + " " + yaw + " 0", "wait 1");
        return p;
    }

    private static boolean alerted(List<String> out, String player, CheckType type) {
        return Host.alerted(out, "Dana", player, type);
    }

    @Test
    void aFarAttackFlagsReachAndAlertsAnOp() {
        at("Alice", 0, 0, 0);
        // Alice at z=0 and Bob at z=6 are six blocks apart, and two attacks raise both REACH and
        // HITBOX alerts.
        at("Bob", 0, 6, 0);
        at("Cid", 0, 2, 0);
        List<String> out = host.run("attack Alice Bob", "attack Alice Bob");
        assertTrue(alerted(out, "Alice", CheckType.REACH), out.toString());
        assertTrue(alerted(out, "Alice", CheckType.HITBOX), out.toString());
        // Ada and Abe are two blocks apart, and the same two attacks bring Dana no chat line at
        // all.
        at("Ada", 10, 0, 0);
        at("Abe", 10, 2, 0);
        assertFalse(Host.has(host.run("attack Ada Abe", "attack Ada Abe"), "[Dana] chat"));
    }

    @Test
    void combatHeuristicsNeedManyTargetsOrFastRegularClicks() throws Exception {
        ServerPlayer p = at("Eli", 20, 0, 0);
        PlayerData switching = new PlayerData(p, 0);
        // Five attacks alternating between targets 0 and 1 count as kill aura; five on target 7
        // alone do not.
        for (int i = 0; i < 5; i++) switching.trackAttack(100, i % 2);
        assertTrue(CombatHeuristics.suspiciousKillAura(switching));
        PlayerData oneTarget = new PlayerData(p, 0);
        for (int i = 0; i < 5; i++) oneTarget.trackAttack(100, 7);
        assertFalse(CombatHeuristics.suspiciousKillAura(oneTarget));

        PlayerData regular = new PlayerData(p, 0), irregular = new PlayerData(p, 0);
        // A 3 ms busy-wait spaces the thirty clicks evenly, where a sleep could overshoot; the
        // irregular player alternates 2 ms and 60 ms sleeps.
        for (int i = 0; i < 30; i++) {
            regular.trackAttack(200, 7);
            long until = System.nanoTime() + 3_000_000L;
            while (System.nanoTime() < until) Thread.onSpinWait(); // clicks 3 ms apart, evenly
        }
        for (int i = 0; i < 30; i++) {
            irregular.trackAttack(200, 7);
            Thread.sleep(i % 2 == 0 ? 2 : 60);
        }
        // Only the evenly spaced clicks count as an auto-clicker.
        assertTrue(CombatHeuristics.suspiciousAutoClicker(regular));
        assertFalse(CombatHeuristics.suspiciousAutoClicker(irregular));

        // Fast regular clicks with a move less than 40 ticks ago, but not once the player stood longer.
        regular.recordPosition(p.position().add(1, 0, 0), host.server.getTickCount());
        // The recorded position, one block from the player and stamped with the current tick,
        // counts as the recent move.
        assertTrue(CombatHeuristics.suspiciousKillAura(regular));
        host.run("wait 41");
        // The move is now 41 ticks old, so the same click data no longer flags.
        assertFalse(CombatHeuristics.suspiciousKillAura(regular));
    }

    @Test
    void aimSnapAndAutoTotemJudgeOnlyWhatChanged() {
        ServerPlayer p = at("Ivy", 35, 0, 0);
        CheckContext ctx = new CheckContext(p, new PlayerData(p, 0), 0);
        AimSnapCheck aim = new AimSnapCheck();
        List<Boolean> flags = new ArrayList<>();
        // Each call sees the rotation set just before it; only the fifth call, going from 270 back
        // to 0, flags, and the two unchanged 0 samples after it do not.
        for (float yaw : new float[]{0, 90, 180, 270, 0, 0, 0}) {
            p.setRot(yaw, 0);
            flags.add(aim.onTick(ctx).flagged());
        }
        assertEquals(List.of(false, false, false, false, true, false, false), flags);

        // A totem held before the hurt is no reaction; one that shows up a tick after it is.
        AutoTotemCheck totem = new AutoTotemCheck();
        // Health 4 and hurtTime at 10 set up a fresh hit; ticks 1000/1001 and 2000/2001 are two
        // separate hit-and-next-tick pairs.
        PlayerData d = new PlayerData(p, 0);
        p.setHealth(4);
        p.getInventory().offhand.set(0, new ItemStack(Items.TOTEM_OF_UNDYING, 1));
        p.hurtDuration = p.hurtTime = 10;
        // The totem is already in the offhand at the hit and still there a tick later, so neither
        // call flags.
        assertFalse(totem.onTick(new CheckContext(p, d, 1000)).flagged());
        p.hurtTime = 9;
        assertFalse(totem.onTick(new CheckContext(p, d, 1001)).flagged());
        p.getInventory().offhand.set(0, ItemStack.EMPTY);
        p.hurtTime = 10;
        // At tick 2000 the offhand is empty during the hit, and at 2001, with hurtTime down to 9,
        // the totem appears, which flags.
        assertFalse(totem.onTick(new CheckContext(p, d, 2000)).flagged());
        p.getInventory().offhand.set(0, new ItemStack(Items.TOTEM_OF_UNDYING, 1));
        p.hurtTime = 9;
        assertTrue(totem.onTick(new CheckContext(p, d, 2001)).flagged());
    }

    @Test
    void killAuraAndAimSnapThroughTheConsole() {
        at("Fay", 30, 0, 0);
        at("Gil", 30, 1, 0);
        at("Hox", 31, 0, 0);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < 6; i++) out.addAll(host.run("attack Fay " + (i % 2 == 0 ? "Gil" : "Hox")));
        assertTrue(alerted(out, "Fay", CheckType.KILL_AURA), out.toString());
        out.clear();
        for (int i = 0; i < 12; i++) out.addAll(host.run("move Fay 30 64 0 " + (i % 2 == 0 ? 90 : 0) + " 0", "wait 1"));
        assertTrue(alerted(out, "Fay", CheckType.AIM_SNAP), out.toString());
    }

    @Test
    void breaksAndPlacesAreCountedPerSecond() {
        at("Ivo", 40, 0, 0);
        // Waits to the next multiple of 20 ticks so the breaks start a fresh second; at tick 1234
        // that is 6 ticks, reaching 1240.
        host.run("wait " + (20 - host.server.getTickCount() % 20));
        List<String> out = new ArrayList<>();
        // x cycles 41..43 and z steps every three breaks, so each break hits a new block at y 63;
        // 18 breaks bring no FAST_BREAK alert.
        for (int i = 0; i < 18; i++) out.addAll(host.run("break Ivo " + (41 + i % 3) + " 63 " + (i / 3)));
        assertFalse(alerted(out, "Ivo", CheckType.FAST_BREAK));
        for (int i = 18; i < 40; i++) out.addAll(host.run("break Ivo " + (41 + i % 3) + " 63 " + (i / 3)));
        // With 40 breaks in total, both FAST_BREAK and NUKER alert.
        assertTrue(alerted(out, "Ivo", CheckType.FAST_BREAK) && alerted(out, "Ivo", CheckType.NUKER), out.toString());
        // In alert-only mode the flagged breaks still took effect: the first block is air.
        assertTrue(host.server.overworld().getBlockState(new BlockPos(41, 63, 0)).is(Blocks.AIR));

        at("Jan", 60, 0, 0);
        host.run("wait " + (20 - host.server.getTickCount() % 20));
        out.clear();
        // Five placements, then a 20-tick wait, then five more keep each second at five with no
        // TOWER alert.
        for (int i = 0; i < 5; i++) out.addAll(host.run("place Jan 61 " + (64 + i) + " 0 minecraft:stone"));
        out.addAll(host.run("wait 20"));
        for (int i = 0; i < 5; i++) out.addAll(host.run("place Jan 62 " + (64 + i) + " 0 minecraft:stone"));
        assertFalse(alerted(out, "Jan", CheckType.TOWER), out.toString());
        // Three more in that second make eight, which alerts TOWER.
        for (int i = 5; i < 8; i++) out.addAll(host.run("place Jan 62 " + (64 + i) + " 0 minecraft:stone"));
        assertTrue(alerted(out, "Jan", CheckType.TOWER));
    }

    @Test
    void straightLinesBedrockAndScaffolding() {
        ServerPlayer kai = at("Kai", 80, 0, 0);
        BranchMiningCheck check = new BranchMiningCheck();
        CheckContext ctx = new CheckContext(kai, new PlayerData(kai, 0), 0);
        // BranchMiningCheck gets positions directly: none of the breaks at z 0..41 flag, with the
        // row rising from y 60 to 61 at z=21, but the next one in line, at z=42, does.
        for (int i = 0; i < 21; i++) assertFalse(check.onBlockBreak(ctx, new BlockPos(80, 60, i)).flagged(), "break " + i);
        assertFalse(check.onBlockBreak(ctx, new BlockPos(80, 61, 21)).flagged());
        for (int i = 22; i < 42; i++) assertFalse(check.onBlockBreak(ctx, new BlockPos(80, 61, i)).flagged(), "break " + i);
        assertTrue(check.onBlockBreak(ctx, new BlockPos(80, 61, 42)).flagged());

        at("Lia", 90, 0, 0);
        // Breaking two blocks at y -64, the bottom layer, alerts BEDROCK_BREAK.
        assertTrue(alerted(host.run("break Lia 90 -64 0", "break Lia 91 -64 0"), "Lia", CheckType.BEDROCK_BREAK));

        at("Mo", 100, 0, 0);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < 5; i++)
            out.addAll(host.run("move Mo 100.5 " + (66 + i) + " 0.5 " + (i % 2 == 0 ? 0 : 180) + " 80 air", "place Mo 100 " + (64 + i) + " 0 minecraft:stone", "wait 1"));
        assertTrue(alerted(out, "Mo", CheckType.SCAFFOLD), out.toString());
    }

    @Test
    void aSwitchedOffCheckIsSilent() {
        // Turning reach and hitbox off makes the six-block attack that alerts in the first test
        // bring Dana no chat.
        host.config("anticheat.toml", CONFIG + "[checks]\nreach = false\nhitbox = false\n");
        try {
            at("Ned", 120, 0, 0);
            at("Ola", 120, 6, 0);
            assertFalse(Host.has(host.run("attack Ned Ola", "attack Ned Ola"), "[Dana] chat"));
        } finally {
            host.config("anticheat.toml", CONFIG);
        }
    }
}
