// Stand-in for Mojang brigadier: a cursor over a command line.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader implements ImmutableStringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }
    public StringReader(StringReader other) { this.string = other.string; this.cursor = other.cursor; }

    @Override public String getString() { return string; }
    @Override public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public char read() { return string.charAt(cursor++); }
    public void skip() { cursor++; }

    /** Reads up to the next space. */
    public String readUnquotedString() {
        // Stops only at a space; brigadier stops at any character outside letters, digits, _, -, .
        // and +.
        int start = cursor;
        while (canRead() && peek() != ' ') skip();
        return string.substring(start, cursor);
    }

    public String readWord() throws CommandSyntaxException {
        String word = readUnquotedString();
        if (word.isEmpty()) throw new CommandSyntaxException("Expected a word at position " + cursor);
        return word;
    }
}
