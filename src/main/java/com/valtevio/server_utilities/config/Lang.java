/*
 * Loads message templates into one flat static map and returns them by key, with {name}-style
 * substitution. load reads the classpath lang.json, copies it to the config folder if no copy
 * exists there, then reads that external copy. Keys in the external copy overwrite the builtin
 * ones, and keys it lacks keep their builtin text. get and component only read the map, so load
 * must run before them; otherwise every lookup returns its own key.
 */
package com.valtevio.server_utilities.config;

import com.valtevio.server_utilities.ServerUtilities;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;

/**
 * 本模组聊天/GUI 文本的简易翻译层。
 * 读取内置 lang.json（classpath），可被外部 config/server_utilities/lang.json
 * 的同名 key 覆盖；外部文件不存在时从内置文件复制生成。
 * 嵌套对象按 "." 拼接为扁平 key，支持 {name} 形式的占位符。
 *
 * <p>用法：
 *   Lang.load();                           // 调用一次
 *   Lang.get(key);                         // 取消息模板
 *   Lang.get(key, "name", value, ...);     // 带占位符
 */
public final class Lang {
    /**
     * Maps each flat key to its template; only flatten fills it, during load.
     */
    private static final Map<String, String> MESSAGES = new HashMap<>();
    private static boolean loaded = false;

    private Lang() {}

    /** 加载内置 + 外部翻译。线程安全，重复调用仅加载一次。 */
    public static synchronized void load() {
        // The flag is set at the end even when reads fail, so a failed load is not retried.
        if (loaded) return;
        try (InputStream in = Lang.class.getClassLoader().getResourceAsStream("lang.json")) {
            if (in != null) {
                JsonObject root = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
                if (root != null) flatten(root, "");
            }
        } catch (Exception e) {
            ServerUtilities.LOGGER.error("[Lang] Failed to load builtin lang.json", e);
        }
        // Resolves to the server_utilities/lang.json file inside the config directory; the
        // directory is created first so the copy has a parent folder.
        Path ext = FMLPaths.CONFIGDIR.get().resolve("server_utilities").resolve("lang.json");
        try {
            Files.createDirectories(ext.getParent());
            if (!Files.exists(ext)) {
                try (InputStream in = Lang.class.getClassLoader().getResourceAsStream("lang.json")) {
                    if (in != null) {
                        Files.copy(in, ext);
                        ServerUtilities.LOGGER.info("[Lang] Created default lang.json at {}", ext);
                    }
                }
            }
        } catch (Exception e) {
            ServerUtilities.LOGGER.error("[Lang] Failed to create default lang.json at {}", ext, e);
        }
        // Checked again because the copy above may have just created the file, or may have failed.
        if (Files.exists(ext)) {
            try (Reader r = Files.newBufferedReader(ext, StandardCharsets.UTF_8)) {
                JsonObject root = new Gson().fromJson(r, JsonObject.class);
                if (root != null) flatten(root, "");
                ServerUtilities.LOGGER.info("[Lang] Loaded external lang.json from {}", ext);
            } catch (Exception e) {
                ServerUtilities.LOGGER.error("[Lang] Failed to load external lang.json from {}", ext, e);
            }
        }
        loaded = true;
        ServerUtilities.LOGGER.info("[Lang] Total {} messages", MESSAGES.size());
    }

    /**
     * Recurses into nested objects and joins names with dots, so {"tpa":{"sent":"x"}} becomes key
     * tpa.sent. Primitives, including numbers and booleans, are stored in string form, and arrays
     * and nulls are skipped. put overwrites, which lets the external file override builtin keys.
     */
    private static void flatten(JsonObject obj, String prefix) {
        for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
            String key = prefix.isEmpty() ? e.getKey() : prefix + "." + e.getKey();
            if (e.getValue().isJsonObject()) flatten(e.getValue().getAsJsonObject(), key);
            else if (e.getValue().isJsonPrimitive()) MESSAGES.put(key, e.getValue().getAsString());
        }
    }

    /** 取翻译；找不到返回 key 本身。 */
    public static String get(String key) {
        String v = MESSAGES.get(key);
        return v != null ? v : key;
    }

    /** 取翻译并替换占位符：get(key, "name", value, ...)，成对出现，null 的一对跳过。 */
    public static String get(String key, Object... placeholders) {
        String s = get(key);
        if (placeholders != null) {
            // Walks name/value pairs; with an odd count the last name has no value and is ignored.
            // replace hits every occurrence, so the template "{name} hi {name}" with
            // ("name","Bob") gives "Bob hi Bob".
            for (int i = 0; i + 1 < placeholders.length; i += 2) {
                if (placeholders[i] == null || placeholders[i + 1] == null) continue;
                s = s.replace("{" + placeholders[i] + "}", String.valueOf(placeholders[i + 1]));
            }
        }
        return s;
    }

    /** 生成纯文本 Component（lang key）。 */
    public static Component component(String key, Object... placeholders) {
        return Component.literal(get(key, placeholders));
    }
}
