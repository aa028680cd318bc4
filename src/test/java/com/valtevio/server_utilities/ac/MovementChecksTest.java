/*
 * Tests movement checks, rubberbanding, violation scoring and punishment on one shared server
 * where Carol is op and receives the alerts. Console "move" lines feed positions one tick apart,
 * and the output is searched for Carol's alert text and for teleport lines that show a player put
 * back. Other tests build PlayerData and CheckContext by hand to drive SpeedCheck, NoFallCheck,
 * CheckIntelligence and ViolationManager with exact values. Each config change is set back to the
 * GENERAL base in a finally block.
 */
package com.valtevio.server_utilities.ac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevio.server_utilities.Host;
import com.valtevio.server_utilities.ac.check.CheckContext;
import com.valtevio.server_utilities.ac.check.CheckIntelligence;
import com.valtevio.server_utilities.ac.check.CheckType;
import com.valtevio.server_utilities.ac.check.impl.NoFallCheck;
import com.valtevio.server_utilities.ac.check.impl.SpeedCheck;
import com.valtevio.server_utilities.ac.player.PlayerData;
import com.valtevio.server_utilities.config.Lang;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MovementChecksTest {
    /**
     * Base config with no spawn grace; every test that rewrites the config writes this back
     * afterwards.
     */
    static final String GENERAL = "[general]\nspawn_grace_ticks = 0\n";
    static Host host;

    @BeforeAll
    static void start() {
        host = Host.start(Map.of("anticheat.toml", GENERAL));
        host.loggedIn("Carol");
        host.run("op Carol");
    }

    /** A logged-in player put at x, z, once the rubberband cooldown of the teleport's flags has passed. */
    private static ServerPlayer ready(String name, int x, int z) {
        ServerPlayer p = host.loggedIn(name);
        host.run("tp " + name + " " + x + " 64 " + z, "wait 25");
        return p;
    }

    private static List<String> moves(String name, String... positions) {
        List<String> out = new ArrayList<>();
        // Each position is followed by one tick, and output from two more ticks after the last
        // sample is included.
        for (String pos : positions) out.addAll(host.run("move " + name + " " + pos, "wait 1"));
        out.addAll(host.run("wait 2"));
        return out;
    }

    private static boolean alerted(List<String> out, String player, CheckType type) {
        return Host.alerted(out, "Carol", player, type);
    }

    @Test
    void aSpeedingPlayerIsFlaggedAlertedAndPutBack() {
        ServerPlayer alice = ready("Alice", 100, 0);
        // Three blocks per tick along x from 100: 103, 106, then 109.
        List<String> out = moves("Alice", "103 64 0", "106 64 0", "109 64 0");
        assertTrue(alerted(out, "Alice", CheckType.SPEED), out.toString());
        // Put back once (cooldown) to the last position sampled with no flag.
        assertEquals(List.of("[Alice] teleport: 103.00 64.00 0.00 in minecraft:overworld"),
                out.stream().filter(l -> l.startsWith("[Alice] teleport: ")).toList(), out.toString());
    }

    @Test
    void theChecksCompareWithThePreviousSample() {
        ready("Bob", 200, 0);
        List<String> out = new ArrayList<>();
        // Each tick Bob rises one block, then shifts 0.1 along x at that height; three such ticks
        // alert STEP.
        for (int i = 1; i <= 3; i++) out.addAll(host.run("move Bob 200 " + (64 + i) + " 0", "move Bob 200.1 " + (64 + i) + " 0", "wait 1"));
        assertTrue(alerted(out, "Bob", CheckType.STEP), out.toString());
        ready("Bo2", 300, 0);
        // Alternating between y 66 in air and y 64 on the ground gives repeated two-block rises,
        // alerting HIGH_JUMP.
        assertTrue(alerted(moves("Bo2", "300 66 0 air", "300 64 0", "300 66 0 air", "300 64 0"), "Bo2", CheckType.HIGH_JUMP));
        ready("Bo3", 400, 0);
        out = new ArrayList<>();
        // Two 3-block moves in each tick, 6 blocks per tick in all, alert MOTION_PREDICTION.
        for (int i = 0; i < 3; i++) out.addAll(host.run("move Bo3 " + (403 + 6 * i) + " 64 0", "move Bo3 " + (406 + 6 * i) + " 64 0", "wait 1"));
        assertTrue(alerted(out, "Bo3", CheckType.MOTION_PREDICTION), out.toString());
        ready("Bo4", 500, 0);
        // 0.3 blocks per tick stays below SPEED.
        assertFalse(alerted(moves("Bo4", "500.3 64 0", "500.6 64 0", "500.9 64 0"), "Bo4", CheckType.SPEED));
    }

    @Test
    void flyingPlayersArePutOnTheGroundBelow() {
        ServerPlayer fly = ready("Fly", 600, 0);
        List<String> out = new ArrayList<>();
        // Sixty ticks hovering in air at y 70 alert FLY, and the put-back lands on the ground at y
        // 64 with x and z kept.
        for (int i = 0; i < 60; i++) out.addAll(host.run("move Fly 600.5 70 0.5 air", "wait 1"));
        assertTrue(alerted(out, "Fly", CheckType.FLY));
        assertTrue(out.contains("[Fly] teleport: 600.50 64.00 0.50 in minecraft:overworld"), out.toString());
    }

    @Test
    void fallsAreNeitherSpeedNorJudgedFromAnEarlierFall() {
        ServerPlayer p = ready("Fal", 1700, 0);
        PlayerData d = new PlayerData(p, 0);
        CheckContext ctx = new CheckContext(p, d, 0);
        d.recordPosition(1700, 75, 0);
        d.recordPosition(1700, 72.7, 0);
        // From 75 down to 72.7, a 2.3-block drop between samples, is not speed.
        assertFalse(new SpeedCheck().onTick(ctx).flagged());
        d.recordPosition(1700, 75, 0);
        // Going back up the same 2.3 blocks from 72.7 to 75 is flagged.
        assertTrue(new SpeedCheck().onTick(ctx).flagged());

        // A short fall, a walk down on the ground, then a 2.5 block fall: nothing to flag.
        NoFallCheck noFall = new NoFallCheck();
        // A 10-tick fall from y 200 covers 4.2 blocks and lands with fallDistance 0 without a
        // flag.
        assertFalse(fall(noFall, ctx, 200, 10, 0));
        p.setPos(1700, 180, 0);
        // Standing at 180 for one tick sits between the falls; the 6-tick fall then covers 2.52
        // blocks and lands with fallDistance 2.5, which passes.
        noFall.onTick(ctx);
        assertFalse(fall(noFall, ctx, 180, 6, 2.5f));
        // A long fall that lands without fall distance still flags.
        assertTrue(fall(noFall, ctx, 160, 25, 0));
    }

    /** Falls 0.42 blocks a tick for that many ticks, lands, and says whether the landing flagged. */
    private static boolean fall(NoFallCheck check, CheckContext ctx, double fromY, int ticks, float fallDistance) {
        ServerPlayer p = ctx.player();
        p.setOnGround(false);
        // A downward motion of 0.42 with onGround false marks each tick as falling, and the check
        // runs at every new height.
        p.setDeltaMovement(new Vec3(0, -0.42, 0));
        for (int i = 1; i <= ticks; i++) {
            p.setPos(1700, fromY - 0.42 * i, 0);
            check.onTick(ctx);
        }
        p.setOnGround(true);
        p.setDeltaMovement(Vec3.ZERO);
        // The landing sets onGround, zero motion and the given fallDistance before the tick whose
        // result is returned.
        p.fallDistance = fallDistance;
        return check.onTick(ctx).flagged();
    }

    @Test
    void waterWalkingElytraBoostAndPhasingFlagUnderTheirOwnNames() {
        // Water at y 63 lies under Jes's spot, and a two-block stone column is placed at Pha's
        // spot.
        host.run("setblock 1400 63 0 minecraft:water");
        ready("Jes", 1400, 0);
        ready("Ely", 1500, 0);
        ready("Pha", 1600, 0);
        host.run("fill 1600 64 0 1600 65 0 minecraft:stone");
        List<String> out = new ArrayList<>();
        for (int i = 1; i <= 40; i++)
            out.addAll(host.run("move Jes 1400.5 64 0.5 air", "move Ely " + (1500 + 3 * i) + " 80 0 0 0 air glide",
                    "move Pha 1600.5 64 0." + (i % 2 + 1), "wait 1"));
        assertTrue(alerted(out, "Jes", CheckType.JESUS), out.toString());
        assertTrue(alerted(out, "Ely", CheckType.ELYTRA_BOOST));
        assertTrue(alerted(out, "Pha", CheckType.PHASE));
    }

    @Test
    void rubberbandHasACooldownAndAMaximumDistance() {
        ready("Rob", 700, 0);
        // Five 3-block steps keep speeding, yet only one teleport line appears, so later put-backs
        // wait out the cooldown.
        List<String> out = moves("Rob", "703 64 0", "706 64 0", "709 64 0", "712 64 0", "715 64 0");
        assertEquals(1, out.stream().filter(l -> l.startsWith("[Rob] teleport: ")).count(), out.toString());
        ready("Far", 800, 0);
        // Steps of 3, 7, 20 and 20 blocks alert SPEED, and every put-back goes to 803, the last
        // unflagged spot.
        out = moves("Far", "803 64 0", "810 64 0", "830 64 0", "850 64 0");
        assertTrue(alerted(out, "Far", CheckType.SPEED));
        assertTrue(out.stream().noneMatch(l -> l.startsWith("[Far] teleport: ") && !l.contains("803.00")), out.toString());
    }

    @Test
    void violationsNeedAStreakAndAreScaledByCategory() {
        ServerPlayer p = ready("Una", 900, 0);
        PlayerData d = new PlayerData(p, 0);
        d.recordFlag(CheckType.REACH);
        // One REACH flag scores 0 from a base of 10; a second flag makes 7.
        assertEquals(0, CheckIntelligence.evaluate(d, CheckType.REACH, 10));
        d.recordFlag(CheckType.REACH);
        assertEquals(7, CheckIntelligence.evaluate(d, CheckType.REACH, 10));
        d.recordFlag(CheckType.SPEED);
        d.recordFlag(CheckType.SPEED);
        // Two SPEED flags score the full 10, while two BEDROCK_BREAK flags score 8 of 20 and 1 of
        // 1.
        assertEquals(10, CheckIntelligence.evaluate(d, CheckType.SPEED, 10));
        d.recordFlag(CheckType.BEDROCK_BREAK);
        d.recordFlag(CheckType.BEDROCK_BREAK);
        assertEquals(8, CheckIntelligence.evaluate(d, CheckType.BEDROCK_BREAK, 20));
        assertEquals(1, CheckIntelligence.evaluate(d, CheckType.BEDROCK_BREAK, 1));
        d.addViolation(CheckType.SPEED, 2);
        d.decayViolations();
        d.decayViolations();
        // A SPEED violation of 2 is gone after two decay calls, leaving a total of 0.
        assertEquals(0, d.totalViolationLevel());
    }

    @Test
    void onlyEnoughDistinctChecksTogetherKickOrTempBan() {
        ServerPlayer vic = ready("Vic", 1000, 0);
        PlayerData d = new PlayerData(vic, 0);
        // Twelve PHASE violations of 14 raise the total to at least 50, but Vic stays online.
        for (int i = 0; i < 12; i++) ViolationManager.handle(vic, d, CheckType.PHASE, "test", 14);
        host.run("wait 1");
        assertTrue(d.totalViolationLevel() >= 50 && host.player("Vic") != null);
        ViolationManager.handle(vic, d, CheckType.FLY, "test", 12);
        ViolationManager.handle(vic, d, CheckType.FLY, "test", 12);
        // Two FLY violations add a second check type, and the next tick kicks Vic.
        List<String> out = host.run("wait 1");
        assertTrue(out.contains("[Vic] kicked: " + Lang.get("ac.kick_violations")), out.toString());
        assertNull(host.player("Vic"));

        host.config("anticheat.toml", GENERAL + "temp_ban_minutes = 5\n");
        try {
            ServerPlayer wes = ready("Wes", 1100, 0);
            PlayerData w = new PlayerData(wes, 0);
            for (CheckType t : List.of(CheckType.PHASE, CheckType.FLY))
                for (int i = 0; i < 6; i++) ViolationManager.handle(wes, w, t, "test", 14);
            out = host.run("wait 1", "join Wes");
            assertTrue(out.contains("[Wes] kicked: " + Lang.get("ac.temp_ban", "minutes", 5)), out.toString());
            assertTrue(out.contains("[Wes] kicked: " + Lang.get("ac.temp_ban", "minutes", 4)), out.toString());
        } finally {
            host.config("anticheat.toml", GENERAL);
        }
    }

    @Test
    void switchesSilenceChecksAndLockedPlayersAreNotChecked() {
        // Alert-only mode, rubberband limited to fly, and high_jump off: after PHASE and FLY
        // violations, Xia's speeding and two-block jumps must alert SPEED but not HIGH_JUMP, with
        // no teleport and no kick.
        host.config("anticheat.toml", GENERAL + "alert_only = true\nrubberband_checks = [\"fly\"]\n[checks]\nhigh_jump = false\n");
        try {
            ServerPlayer xia = ready("Xia", 1200, 0);
            PlayerData d = new PlayerData(xia, 0);
            for (CheckType t : List.of(CheckType.PHASE, CheckType.FLY))
                for (int i = 0; i < 6; i++) ViolationManager.handle(xia, d, t, "test", 14);
            host.run("wait 25");
            List<String> out = moves("Xia", "1203 64 0", "1206 64 0", "1209 64 0", "1209 67 0 air", "1209 64 0", "1209 67 0 air");
            assertTrue(alerted(out, "Xia", CheckType.SPEED) && !alerted(out, "Xia", CheckType.HIGH_JUMP), out.toString());
            assertFalse(Host.has(out, "[Xia] teleport") || Host.has(out, "[Xia] kicked"), out.toString());
        } finally {
            host.config("anticheat.toml", GENERAL);
        }
        host.run("join Yan");
        // Yan joins without logging in and moves 3 blocks a tick without a SPEED alert.
        assertFalse(alerted(moves("Yan", "3 0 0", "6 0 0", "9 0 0", "12 0 0"), "Yan", CheckType.SPEED));

        host.config("anticheat.toml", "[general]\nenabled = false\n");
        try {
            ready("Zed", 1300, 0);
            // With the general switch off, Zed's 3-block steps bring Carol no chat.
            assertFalse(Host.has(moves("Zed", "1303 64 0", "1306 64 0", "1309 64 0"), "[Carol] chat"));
        } finally {
            host.config("anticheat.toml", GENERAL);
        }
    }
}
