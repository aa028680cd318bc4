// Stand-in for Minecraft's GameProfileCache: names and ids of players who have joined, kept in usercache.json.
package net.minecraft.server.players;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.authlib.GameProfile;

/**
 * Lookups here only read names that were added or loaded from the file, whereas the game asks the
 * profile service for names it lacks. Entries are also written without the game's expiresOn field.
 */
public class GameProfileCache {
    private record Entry(String name, String uuid) {}
    private static final Type LIST = new TypeToken<List<Entry>>() {}.getType();
    private final Path file;
    private final Map<String, GameProfile> byName = new ConcurrentHashMap<>();

    public GameProfileCache(Path file) {
        this.file = file;
        try {
            if (Files.exists(file)) {
                List<Entry> entries = new Gson().fromJson(Files.readString(file), LIST);
                if (entries != null) for (Entry e : entries) byName.put(e.name().toLowerCase(Locale.ROOT), new GameProfile(UUID.fromString(e.uuid()), e.name()));
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    /** Case-insensitive, like the vanilla cache. */
    public Optional<GameProfile> get(String name) { return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT))); }

    public void add(GameProfile profile) {
        byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
        List<Entry> entries = new ArrayList<>();
        byName.values().forEach(p -> entries.add(new Entry(p.getName(), p.getId().toString())));
        try {
            Files.writeString(file, new Gson().toJson(entries, LIST));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }
}
