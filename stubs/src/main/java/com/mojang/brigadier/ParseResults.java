// Stand-in for Mojang brigadier: what parsing a command line produced.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class ParseResults<S> {
    private final CommandContextBuilder<S> context;
    private final StringReader reader;
    /**
     * Holds one error, unlike brigadier, which keeps a map of exceptions per node.
     */
    private final CommandSyntaxException error;

    public ParseResults(CommandContextBuilder<S> context, StringReader reader, CommandSyntaxException error) {
        this.context = context;
        this.reader = reader;
        this.error = error;
    }

    public CommandContextBuilder<S> getContext() { return context; }
    public ImmutableStringReader getReader() { return reader; }
    public CommandSyntaxException getError() { return error; }
}
