// Stand-in for Minecraft's TagKey: a named set of registry entries (the vanilla tag's members).
package net.minecraft.tags;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceLocation location, Set<ResourceLocation> members) {
    public boolean contains(ResourceLocation id) { return members.contains(id); }
}
