// Stand-in for Minecraft's DefaultedRegistry: ids to values, with a default value for unknown ids.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();

    public DefaultedRegistry(String defaultKey) { this.defaultKey = ResourceLocation.withDefaultNamespace(defaultKey); }

    public <V extends T> V register(ResourceLocation id, V value) {
        // A repeated id silently replaces the old value here, whereas a vanilla registry throws on
        // a duplicate key.
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public T get(ResourceLocation id) { T v = id == null ? null : byId.get(id); return v != null ? v : byId.get(defaultKey); }
    public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }
    public ResourceLocation getKey(T value) { ResourceLocation k = byValue.get(value); return k != null ? k : defaultKey; }
    public Set<ResourceLocation> keySet() { return byId.keySet(); }
}
