// Stand-in for Mojang brigadier: the read-only view of a command line being parsed.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();
    int getCursor();
    default boolean canRead(int length) { return getCursor() + length <= getString().length(); }
    default boolean canRead() { return canRead(1); }
    default char peek() { return getString().charAt(getCursor()); }
    default String getRemaining() { return getString().substring(getCursor()); }
}
