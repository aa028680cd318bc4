// Stand-in for Minecraft's RegistryAccess: the server's registries, handed to item (de)serialisation.
package net.minecraft.core;

public final class RegistryAccess implements HolderLookup.Provider {
}
