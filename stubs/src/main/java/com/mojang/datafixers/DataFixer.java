// Stand-in for Mojang DataFixerUpper's DataFixer: the data version the saved data is brought up to.
package com.mojang.datafixers;

public class DataFixer {
    private final int currentVersion;

    public DataFixer(int currentVersion) { this.currentVersion = currentVersion; }

    public int currentVersion() { return currentVersion; }
}
