// Stand-in for Minecraft's DataFixTypes: brings saved data up to the current data version (no older format is known to this host, so only the version stamp changes).
package net.minecraft.util.datafix;

import com.mojang.datafixers.DataFixer;

import net.minecraft.nbt.CompoundTag;

public enum DataFixTypes {
    PLAYER;

    public CompoundTag updateToCurrentVersion(DataFixer fixer, CompoundTag tag, int version) {
        if (version < fixer.currentVersion()) tag.putInt("DataVersion", fixer.currentVersion());
        return tag;
    }
}
