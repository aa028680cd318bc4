// Stand-in for Mojang brigadier: a list of completions.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final List<String> texts;

    public Suggestions(List<String> texts) { this.texts = List.copyOf(texts); }

    /**
     * Returns Suggestions itself, whereas brigadier's empty() returns a CompletableFuture.
     */
    public static Suggestions empty() { return new Suggestions(List.of()); }
    public List<String> texts() { return texts; }
    public boolean isEmpty() { return texts.isEmpty(); }
}
