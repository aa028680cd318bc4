// Stand-in for Minecraft NBT: NBT helpers.
package net.minecraft.nbt;

import net.minecraft.SharedConstants;

public final class NbtUtils {
    private NbtUtils() {}

    public static CompoundTag addCurrentDataVersion(CompoundTag tag) {
        tag.putInt("DataVersion", SharedConstants.DATA_VERSION);
        return tag;
    }
}
