// Stand-in for Minecraft's HolderLookup: access to registries while reading or writing data.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
