// Stand-in for Minecraft's SharedConstants: the game's data version (1.21.1).
package net.minecraft;

public final class SharedConstants {
    public static final int DATA_VERSION = 3955;

    private SharedConstants() {}
}
