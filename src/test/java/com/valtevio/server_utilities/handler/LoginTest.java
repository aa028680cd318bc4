/*
 * Checks the login lock on a shared test server. A joining player is held in adventure mode,
 * without gravity, blinded and shown a countdown boss bar until /register or /login. Meanwhile the
 * real inventory, experience and position are kept aside and given back after a correct password.
 * The tests also cover the refusal messages and their order, the kick at the timeout, verification
 * and migration of stored password hashes, recovery when the kept data is lost, and a disabled
 * login. The host and its accounts file are set up once, so each test uses new names and restores
 * changed config in a finally block.
 */
package com.valtevio.server_utilities.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevio.server_utilities.Host;
import com.valtevio.server_utilities.config.Lang;
import com.valtevio.server_utilities.manager.PlayerDataManager;

import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoginTest {
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        // Written before the accounts are first read: a plaintext password and one hashed with other settings.
        byte[] salt = "0123456789abcdef".getBytes();
        // Olaf's hash uses 1000 iterations and a 128-bit key, so it can only verify if those
        // settings are read from his entry rather than from current defaults.
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec("oldpw".toCharArray(), salt, 1000, 128)).getEncoded();
        // Entries take the form pbkdf2_sha256$iterations$salt$hash, with salt and hash in Base64.
        // Pia's entry has no numeric iteration count and no valid Base64, and the test expects a
        // wrong-password answer rather than an error.
        String json = "{\"Mia\":\"plainpw\",\"Olaf\":\"pbkdf2_sha256$1000$" + Base64.getEncoder().encodeToString(salt) + "$"
                + Base64.getEncoder().encodeToString(hash) + "\",\"Pia\":\"pbkdf2_sha256$x$!!$!!\"}";
        // A 10-second timeout shows as 10 of 10 on the boss bar and, at 20 ticks a second, ends in
        // a kick after 200 ticks.
        host = Host.start(Map.of("login.toml", "[login]\ntimeout_seconds = 10\n"));
        Files.createDirectories(host.dir.resolve("config/server_utilities"));
        Files.writeString(host.dir.resolve("config/server_utilities/accounts.json"), json);
    }

    @Test
    void registerLeaveRejoinLoginGivesTheRealDataBack() {
        List<String> out = host.run("join Alice");
        ServerPlayer alice = host.player("Alice");
        assertEquals(GameType.ADVENTURE, alice.gameMode.getGameModeForPlayer());
        assertTrue(alice.isNoGravity() && alice.hasEffect(MobEffects.BLINDNESS));
        assertTrue(Host.has(out, "[Alice] bossbar: " + Lang.get("login.bossbar_format", "remaining", 10, "total", 10) + " (yellow"));

        out = host.run("cmd Alice /register pass1 pass1");
        assertTrue(out.contains("[Alice] chat: " + Lang.get("login.register_success")));
        assertEquals(GameType.SURVIVAL, alice.gameMode.getGameModeForPlayer());
        // The OR is false only when gravity is back, blindness is gone and no boss bar is left.
        assertFalse(alice.isNoGravity() || alice.hasEffect(MobEffects.BLINDNESS) || !alice.connection.bossBars().isEmpty());
        assertEquals("minecraft:overworld", alice.level().dimension().location().toString());

        host.run("give Alice minecraft:diamond 5", "xp add Alice 7 levels", "move Alice 10 64 20 90 15", "leave Alice");
        UUID id = alice.getUUID();
        // While Alice is away, the kept real data holds her one diamond stack, and the game's own
        // save names the login dimension instead of the overworld.
        assertTrue(PlayerDataManager.loadRealPlayerData(id).getList("Inventory", 10).size() == 1);
        assertEquals("server_utilities:login", PlayerDataManager.loadVanillaPlayerData(host.server, id).getString("Dimension"));

        out = host.run("join Alice");
        alice = host.player("Alice");
        assertTrue(out.contains("[Alice] title: " + Lang.get("login.title")));
        // Before login, the rejoined player carries none of the real data: an empty first slot and
        // level 0.
        assertTrue(alice.getInventory().items.get(0).isEmpty() && alice.experienceLevel == 0);
        out = host.run("cmd Alice /login wrong", "cmd Alice /l pass1");
        assertTrue(out.contains("[Alice] chat: " + Lang.get("login.wrong_password")));
        // After the wrong password is refused, the right one restores the 5 diamonds, level 7, and
        // the x 10 and yaw 90 from the earlier move.
        assertTrue(alice.getInventory().items.get(0).is(Items.DIAMOND) && alice.getInventory().items.get(0).getCount() == 5);
        assertEquals(7, alice.experienceLevel);
        assertEquals(10.0, alice.getX());
        assertEquals(90.0f, alice.getYRot());
    }

    @Test
    void lockedPlayersAreRefusedInOrder() {
        host.run("join Bob", "join Carl", "cmd Carl /reg pass1 pass1");
        List<String> out = host.run("chat Bob hi", "cmd Bob /tpa Carl", "chat Carl hello",
                "cmd Bob /login pw12", "cmd Bob /logout", "cmd Bob /register ab abc", "cmd Bob /register ab ab");
        String blocked = "[Bob] chat: " + Lang.get("login.blocked");
        // Bob is not registered, so his chat line and his /tpa are each blocked, giving exactly 2
        // blocked lines. He also does not receive Carl's chat.
        assertEquals(2, out.stream().filter(blocked::equals).count());
        assertTrue(out.contains("[Carl] chat: <Carl> hello") && !out.contains("[Bob] chat: <Carl> hello"), out.toString());
        assertTrue(out.contains("[Bob] chat: " + Lang.get("login.not_registered")));
        assertTrue(out.contains("[Bob] chat: " + Lang.get("login.logout_not_logged_in")));
        // /register ab abc reports the mismatch before any length check; only the matching but
        // short ab ab reaches password_too_short.
        assertTrue(out.contains("[Bob] chat: " + Lang.get("login.password_mismatch")));
        assertTrue(out.contains("[Bob] chat: " + Lang.get("login.password_too_short")));
        out = host.run("cmd Carl /login pass1", "cmd Carl /register a b");
        assertTrue(out.contains("[Carl] chat: " + Lang.get("login.already_logged_in")));
        assertTrue(out.contains("[Carl] chat: " + Lang.get("login.already_registered")));

        out = host.run("cmd Carl /logout");
        assertTrue(out.contains("[Carl] chat: " + Lang.get("login.logout_success")));
        // The test expects /logout to leave no kept real data for Carl, and the next join to ask
        // him to register again.
        assertFalse(PlayerDataManager.hasRealPlayerData(host.player("Carl").getUUID()));
        out = host.run("leave Carl", "join Carl");
        assertTrue(out.contains("[Carl] title: " + Lang.get("login.register_title")));
    }

    @Test
    void aPlayerWhoDoesNothingIsKickedAtTheTimeout() {
        // With timeout_seconds = 10, Dora is still online after 199 waited steps and is kicked
        // within the next 2, at the 200-tick mark.
        host.run("join Dora", "wait 199");
        assertTrue(host.player("Dora") != null);
        List<String> out = host.run("wait 2");
        assertTrue(out.contains("[Dora] kicked: " + Lang.get("login.timeout_kick")), out.toString());
        assertTrue(host.player("Dora") == null);
    }

    @Test
    void storedPasswordsVerifyByTheirOwnSettingsAndPlaintextIsMigrated() throws Exception {
        // Mia logs in with the stored plaintext and Olaf with the 1000-iteration hash, while Pia's
        // broken entry refuses any password.
        List<String> out = host.run("join Mia", "cmd Mia /l plainpw", "join Olaf", "cmd Olaf /l oldpw", "join Pia", "cmd Pia /l anything");
        assertTrue(out.contains("[Mia] chat: " + Lang.get("login.success")));
        assertTrue(out.contains("[Olaf] chat: " + Lang.get("login.success")));
        assertTrue(out.contains("[Pia] chat: " + Lang.get("login.wrong_password")));
        String accounts = Files.readString(host.dir.resolve("config/server_utilities/accounts.json"));
        assertFalse(accounts.contains("plainpw"));
        // After Mia's successful login, her plaintext is rewritten as a PBKDF2 entry with 120000
        // iterations.
        assertTrue(accounts.contains("\"Mia\": \"pbkdf2_sha256$120000$"), accounts);
    }

    @Test
    void realDataLostInACrashIsTakenFromTheWorldFileUnlessThatIsTheBlankTemplate() {
        ServerPlayer quin = host.loggedIn("Quin");
        host.run("give Quin minecraft:apple 3", "move Quin 30 64 30", "leave Quin");
        UUID id = quin.getUUID();
        CompoundTag real = PlayerDataManager.loadRealPlayerData(id);
        // A crash is imitated: the kept real data is deleted and written into the world file
        // instead, so the world file now holds the apple and position.
        PlayerDataManager.deleteRealPlayerData(id);
        PlayerDataManager.saveVanillaPlayerData(host.server, id, real);
        host.run("join Quin", "cmd Quin /l pass1");
        quin = host.player("Quin");
        assertTrue(quin.getInventory().items.get(0).is(Items.APPLE));

        host.run("leave Quin");
        // After a normal leave, the world file is the blank login template. Losing the kept data
        // this time gives an empty inventory and x 0.5 instead of the saved 30.
        PlayerDataManager.deleteRealPlayerData(id);
        host.run("join Quin", "cmd Quin /l pass1");
        quin = host.player("Quin");
        assertTrue(quin.getInventory().items.get(0).isEmpty());
        assertEquals(0.5, quin.getX());
    }

    @Test
    void aDisabledLoginLocksNobody() {
        host.config("login.toml", "[login]\nenabled = false\n");
        try {
            List<String> out = host.run("join Rita", "cmd Rita /login pass1", "cmd Rita /register pass1 pass1", "cmd Rita /logout");
            // Each of /login, /register and /logout answers with login.disabled, hence a count of
            // 3.
            assertEquals(3, out.stream().filter(("[Rita] chat: " + Lang.get("login.disabled"))::equals).count());
            assertFalse(Host.has(out, "[Rita] title"));
            assertEquals("minecraft:overworld", host.player("Rita").level().dimension().location().toString());
            // The game's own save is what brings her things back.
            host.run("give Rita minecraft:apple 2", "leave Rita", "join Rita");
            assertTrue(host.player("Rita").getInventory().items.get(0).is(Items.APPLE));
            assertEquals("minecraft:overworld", host.player("Rita").level().dimension().location().toString());
        } finally {
            // The class's own 10-second timeout is restored rather than an empty file, since the
            // timeout test depends on it.
            host.config("login.toml", "[login]\ntimeout_seconds = 10\n");
        }
    }
}
