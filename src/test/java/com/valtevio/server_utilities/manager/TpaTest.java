/*
 * Checks teleport requests on a shared test server. It covers /tpa and /tpahere, acceptance, a
 * stand-still countdown before the move, and a level cost paid by the sender. It also covers
 * refusals for self, pending, locked, expired and disabled cases. Each test places new players
 * with at(), so positions and levels left by earlier tests do not interfere, and changed config is
 * reset in a finally block.
 */
package com.valtevio.server_utilities.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevio.server_utilities.Host;
import com.valtevio.server_utilities.config.Lang;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TpaTest {
    static Host host;

    @BeforeAll
    static void start() {
        host = Host.start(java.util.Map.of("anticheat.toml", "[general]\nenabled = false\n"));
    }

    /**
     * Logs a new player in, moves them to (x, 64, z) facing yaw 45, and adds the given levels, so
     * each test starts from known coordinates and a known level.
     */
    private static ServerPlayer at(String name, double x, double z, int levels) {
        ServerPlayer p = host.loggedIn(name);
        host.run("move " + name + " " + x + " 64 " + z + " 45 10", "xp add " + name + " " + levels + " levels");
        return p;
    }

    @Test
    void acceptedRequestTeleportsAfterStandingStillAndTakesTheLevels() {
        ServerPlayer alice = at("Alice", 0, 0, 5);
        ServerPlayer bob = at("Bob", 40, 0, 0);
        List<String> out = host.run("cmd Alice /tpa Bob", "cmd Bob /tpaccept");
        assertTrue(out.contains("[Alice] chat: " + Lang.get("tpa.sent", "name", "Bob")));
        assertTrue(out.contains("[Bob] chat: " + Lang.get("tpa.received", "name", "Alice", "action", Lang.get("tpa.request_action_tpa"))));
        assertTrue(out.contains("[Alice] chat: " + Lang.get("tpa.stand_still_start", "duration", 5)));
        out = host.run("wait 99");
        // After 99 waited steps the progress shows 1 of 5 and Alice has not moved yet.
        assertTrue(Host.has(out, Lang.get("tpa.stand_still_progress", "current", 1, "total", 5) + " (green"), out.toString());
        assertEquals(0.0, alice.getX());
        out = host.run("wait 1");
        // The 100th step ends the 5-second countdown and puts Alice at Bob's x 40.
        assertEquals(40.0, alice.getX());
        assertEquals(45.0f, alice.getYRot());
        assertEquals(5 - 2, alice.experienceLevel); // 40 blocks / 16 = 2 levels
        assertTrue(out.contains("[Bob] chat: " + Lang.get("tpa.teleported_to_side", "name", "Alice")));
        // Bob, the receiver of a /tpa, pays nothing.
        assertEquals(0, bob.experienceLevel);
    }

    @Test
    void tpaHereMovesTheReceiverAndTheSenderPaysThePlusCrossDimensionCost() {
        ServerPlayer cat = at("Cat", 0, 0, 20);
        ServerPlayer dan = at("Dan", 0, 0, 0);
        dan.teleportTo(host.server.getLevel(net.minecraft.world.level.Level.NETHER), 0, 64, 0, 0, 0);
        host.run("cmd Cat /tpahere Dan", "cmd Dan /tpaccept", "wait 100");
        // Dan accepts Cat's /tpahere from the nether and is moved to Cat in the overworld.
        assertEquals("minecraft:overworld", dan.level().dimension().location().toString());
        // Both stand at x 0, z 0, so the sender Cat pays 9 levels, leaving 11 of 20.
        assertEquals(20 - 1 - 8, cat.experienceLevel);
    }

    @Test
    void tooFewLevelsTellsBothAndNobodyMoves() {
        ServerPlayer eve = at("Eve", 0, 0, 1);
        at("Fay", 100, 0, 0);
        List<String> out = host.run("cmd Eve /tpa Fay", "cmd Fay /tpaccept", "wait 100");
        // Fay is 100 blocks away, so the cost is 6 levels (100 / 16 rounded down) against Eve's 1;
        // both players are told, and Eve stays at x 0.
        assertTrue(out.contains("[Eve] chat: " + Lang.get("tpa.not_enough_levels", "cost", 6, "have", 1)));
        assertTrue(out.contains("[Fay] chat: " + Lang.get("tpa.receiver_not_enough_levels", "cost", 6, "have", 1)));
        assertEquals(0.0, eve.getX());

        // Levels spent while standing still are missed at the end.
        host.run("xp add Eve 9 levels", "cmd Eve /tpa Fay", "cmd Fay /tpaccept", "wait 50", "xp add Eve -8 levels");
        out = host.run("wait 50");
        // Eve had 1 + 9 = 10 levels when she asked but spent 8 halfway. The end-of-countdown check
        // sees 2 against the cost of 6, takes nothing and does not move her.
        assertTrue(out.contains("[Eve] chat: " + Lang.get("tpa.not_enough_levels", "cost", 6, "have", 2)), out.toString());
        assertEquals(0.0, eve.getX());
        assertEquals(2, eve.experienceLevel);
    }

    @Test
    void requestsAreRefusedForSelfPendingLockedAndNothingPending() {
        at("Gus", 0, 0, 0);
        at("Hal", 0, 0, 0);
        at("Ivy", 0, 0, 0);
        // In order: self request, Gus asks Hal, Ivy is refused since Hal already has one pending,
        // and /tpdeny tells Gus. Then /tpadeny finds nothing, Ivy has nothing to accept, and Hal
        // locks. Gus is refused by the lock, Hal cannot send while locked, and the second /tpalock
        // unlocks.
        List<String> out = host.run("cmd Gus /tpa Gus", "cmd Gus /tpa Hal", "cmd Ivy /tpa Hal", "cmd Hal /tpdeny", "cmd Hal /tpadeny",
                "cmd Ivy /tpaccept", "cmd Hal /tpalock", "cmd Gus /tpa Hal", "cmd Hal /tpa Gus", "cmd Hal /tpalock");
        assertTrue(out.contains("[Gus] chat: " + Lang.get("tpa.self")));
        assertTrue(out.contains("[Ivy] chat: " + Lang.get("tpa.pending")));
        assertTrue(out.contains("[Gus] chat: " + Lang.get("tpa.deny_sender", "name", "Hal")));
        assertTrue(out.contains("[Hal] chat: " + Lang.get("tpa.no_request")));
        assertTrue(out.contains("[Ivy] chat: " + Lang.get("tpa.no_request")));
        assertTrue(out.contains("[Hal] chat: " + Lang.get("tpa.locked")) && out.contains("[Hal] chat: " + Lang.get("tpa.unlocked")));
        assertTrue(out.contains("[Gus] chat: " + Lang.get("tpa.target_locked")));
        assertTrue(out.contains("[Hal] chat: " + Lang.get("tpa.self_locked")));
        out = host.run("cmd Gus /tpa Hal", "leave Gus", "cmd Hal /tpaccept");
        // Once Gus has left, his request is gone and Hal has nothing to accept.
        assertTrue(out.contains("[Hal] chat: " + Lang.get("tpa.no_request")));
    }

    @Test
    void anOldRequestHasExpired() throws Exception {
        host.config("tpa.toml", "[tpa]\ntimeout_ms = 1000\n");
        try {
            at("Jo", 0, 0, 0);
            at("Kim", 0, 0, 0);
            host.run("cmd Jo /tpa Kim");
            // The timeout is in milliseconds of real time, so the test sleeps past the 1000 ms
            // limit instead of waiting ticks.
            Thread.sleep(1100);
            assertTrue(host.run("cmd Kim /tpaccept").contains("[Kim] chat: " + Lang.get("tpa.expired")));
        } finally {
            host.config("tpa.toml", "");
        }
    }

    @Test
    void movingSpendsTheCountdownAndCancelsOnceItRunsOut() {
        ServerPlayer lea = at("Lea", 0, 0, 5);
        at("Max", 10, 0, 0);
        host.run("cmd Lea /tpa Max", "cmd Max /tpaccept", "wait 50");
        List<String> out = host.run("move Lea 1 64 0", "wait 1");
        assertTrue(Host.has(out, Lang.get("tpa.stand_still_remaining", "seconds", 4) + " (yellow"), out.toString());
        // After the move Lea is at x 1, and the countdown is measured again from there: 99 + 1
        // steps bring her to Max at x 10.
        host.run("wait 99");
        assertEquals(1.0, lea.getX()); // the still time restarted after the move
        host.run("wait 1");
        assertEquals(10.0, lea.getX());

        host.run("cmd Lea /tpa Max", "cmd Max /tpaccept");
        // Lea moves on every one of 100 steps, alternating x 12 and 11. The last move ends the
        // request with stand_still_move, and 120 further steps leave her at x 11.
        for (int i = 0; i < 99; i++) host.run("move Lea " + (i % 2 == 0 ? 12 : 11) + " 64 0", "wait 1");
        out = host.run("move Lea 11 64 0", "wait 1");
        assertTrue(out.contains("[Lea] chat: " + Lang.get("tpa.stand_still_move")), out.toString());
        host.run("wait 120");
        assertEquals(11.0, lea.getX());
    }

    @Test
    void aDisabledTpaSaysSo() {
        host.config("tpa.toml", "[tpa]\nenabled = false\n");
        try {
            at("Ned", 0, 0, 0);
            at("Oz", 0, 0, 0);
            assertTrue(host.run("cmd Ned /tpa Oz").contains("[Ned] chat: " + Lang.get("tpa.disabled")));
        } finally {
            host.config("tpa.toml", "");
        }
    }
}
