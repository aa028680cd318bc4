/*
 * Keeps name-keyed offline accounts with PBKDF2 password hashes in
 * config/server_utilities/accounts.json, plus in-memory sets of logged-in and locked names. The
 * static initializer loads the file once, when the class is first used. It also rehashes any
 * stored value that lacks the hash prefix and writes the file back. register and login check a
 * password and add the name to the logged-in set. logout removes the account, both set entries and
 * the player's real data file through PlayerDataManager. Each change to the account map is
 * followed by save; the two sets are never written to disk, so they start empty on each run.
 */
package com.valtevio.server_utilities.manager;

import com.valtevio.server_utilities.ServerUtilities;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;

/**
 * 本地离线账户管理系统。
 * 管理已注册账户、登录状态、注册状态等。
 */
public class AccountManager {

    private static final Path ACCOUNTS_FILE = FMLPaths.CONFIGDIR.get().resolve("server_utilities").resolve("accounts.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Stored values are this prefix, then the iteration count, the Base64 salt and the Base64
     * hash, joined by dollar signs; load treats any value without the prefix as a plaintext
     * password.
     */
    private static final String HASH_PREFIX = "pbkdf2_sha256$";
    /**
     * Written into each new hash; verifyPassword reads the count back from the stored string, so
     * changing it only affects hashes made afterwards.
     */
    private static final int HASH_ITERATIONS = 120000;
    /**
     * A 256-bit key is 32 bytes, which Base64 encodes as 44 characters.
     */
    private static final int HASH_BITS = 256;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** 已注册账户 playerName → 密码哈希 */
    private static final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** 已登录的玩家（进入游戏后） */
    private static final Set<String> loggedIn = ConcurrentHashMap.newKeySet();
    /** 已被冻结的玩家，按未登录状态处理 */
    private static final Set<String> locked = ConcurrentHashMap.newKeySet();

    static {
        load();
    }

    private static void load() {
        // With no file, the account map simply starts empty.
        if (!Files.exists(ACCOUNTS_FILE)) return;
        try {
            String json = Files.readString(ACCOUNTS_FILE);
            Map<String, String> raw = GSON.fromJson(json, new TypeToken<Map<String, String>>() {}.getType());
            // A file holding JSON null parses to a null map, which is skipped.
            if (raw != null) {
                accounts.putAll(raw);
            }
            boolean migrated = false;
            // Any value without the prefix is replaced in place through setValue, and the file is
            // rewritten once after the loop, only if something changed.
            for (var entry : accounts.entrySet()) {
                String value = entry.getValue();
                if (value != null && !value.startsWith(HASH_PREFIX)) {
                    entry.setValue(hashPassword(value));
                    migrated = true;
                }
            }
            if (migrated) save();
        } catch (IOException e) {
            ServerUtilities.LOGGER.error("[Auth] Failed to load accounts", e);
        }
    }

    private static String hashPassword(String password) {
        // A fresh 16-byte salt on each call means hashing the same password twice gives different
        // strings; verification takes the salt from the stored string.
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        byte[] hash = pbkdf2(password, salt, HASH_ITERATIONS, HASH_BITS);
        Base64.Encoder enc = Base64.getEncoder();
        return HASH_PREFIX + HASH_ITERATIONS + "$" + enc.encodeToString(salt) + "$" + enc.encodeToString(hash);
    }

    private static boolean verifyPassword(String stored, String password) {
        if (!stored.startsWith(HASH_PREFIX)) return false;
        String[] parts = stored.substring(HASH_PREFIX.length()).split("\\$");
        // The split must give iterations, salt and hash; any other count fails as a mismatch.
        if (parts.length != 3) return false;
        try {
            int iterations = Integer.parseInt(parts[0]);
            byte[] salt = Base64.getDecoder().decode(parts[1]);
            byte[] expected = Base64.getDecoder().decode(parts[2]);
            // The key length comes from the stored hash, so 32 bytes gives 32 × 8 = 256 bits and
            // hashes of another length still verify.
            byte[] actual = pbkdf2(password, salt, iterations, expected.length * 8);
            // MessageDigest.isEqual compares the whole arrays, without stopping at the first
            // differing byte.
            return MessageDigest.isEqual(expected, actual);
        } catch (IllegalArgumentException e) {
            // Bad numbers or bad Base64 throw IllegalArgumentException, which
            // NumberFormatException extends, and count as a wrong password.
            return false;
        }
    }

    private static byte[] pbkdf2(String password, byte[] salt, int iterations, int bits) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, bits);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            // A missing PBKDF2WithHmacSHA256 algorithm becomes an unchecked error instead of a
            // false result.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Rewrites the whole map as pretty-printed JSON, creating the folder first; a failure is only
     * logged, so the memory and the file can then differ.
     */
    private static void save() {
        try {
            Files.createDirectories(ACCOUNTS_FILE.getParent());
            Files.writeString(ACCOUNTS_FILE, GSON.toJson(accounts));
        } catch (IOException e) {
            ServerUtilities.LOGGER.error("[Auth] Failed to save accounts", e);
        }
    }

    // ---- public API ----

    public static boolean isRegistered(String playerName) {
        return accounts.containsKey(playerName);
    }

    public static boolean isLoggedIn(String playerName) {
        return loggedIn.contains(playerName);
    }

    /**
     * 玩家是否需要登录（已注册但尚未登录）。
     */
    public static boolean needsLogin(ServerPlayer player) {
        String name = player.getName().getString();
        return isRegistered(name) && !isLoggedIn(name);
    }

    /**
     * 玩家是否需要注册（尚未注册账户）。
     */
    public static boolean needsRegister(ServerPlayer player) {
        return !isRegistered(player.getName().getString());
    }

    /**
     * 注册新玩家。
     * @return true 如果注册成功
     */
    public static boolean register(ServerPlayer player, String password, String confirm) {
        String name = player.getName().getString();
        // Fails on an existing name, a confirm mismatch or a password under 4 characters; on
        // success the player is logged in at once.
        if (accounts.containsKey(name)) return false;
        if (!password.equals(confirm)) return false;
        if (password.length() < 4) return false;

        accounts.put(name, hashPassword(password));
        save();
        loggedIn.add(name);
        ServerUtilities.LOGGER.info("[Auth] {} registered a new account", name);
        return true;
    }

    /**
     * 玩家登录。
     * @return true 如果登录成功
     */
    public static boolean login(ServerPlayer player, String password) {
        String name = player.getName().getString();
        String stored = accounts.get(name);
        if (stored == null) return false;
        // A name that is already logged in is refused even with the right password.
        if (loggedIn.contains(name)) return false;
        if (!verifyPassword(stored, password)) return false;

        loggedIn.add(name);
        ServerUtilities.LOGGER.info("[Auth] {} logged in", name);
        return true;
    }

    /**
     * 注销本地账户。删除账号和真玩家数据，下次加入将创建全新账户。
     */
    public static void logout(ServerPlayer player) {
        // The account and the session state are keyed by name, while the deleted data file is
        // keyed by the player's UUID.
        String name = player.getName().getString();
        loggedIn.remove(name);
        locked.remove(name);
        accounts.remove(name);
        save();

        PlayerDataManager.deleteRealPlayerData(player.getUUID());
        ServerUtilities.LOGGER.info("[Auth] {} logged out and their account + data were deleted", name);
    }

    /** 玩家是否被冻结 */
    public static boolean isLocked(String playerName) {
        return locked.contains(playerName);
    }

    /** 标记为已冻结（冻结期间按未登录状态处理） */
    public static void markLocked(String playerName) {
        locked.add(playerName);
    }

    /** 解除冻结标记 */
    public static void markUnlocked(String playerName) {
        locked.remove(playerName);
    }

    /** 清理玩家的登录与冻结状态 */
    public static void cleanup(String playerName) {
        // Clears only session state; the stored account and its hash remain.
        loggedIn.remove(playerName);
        locked.remove(playerName);
    }
}
