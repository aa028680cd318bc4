// Stand-in for Mojang brigadier: parses command lines over a tree of nodes, runs them and completes them.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public ParseResults<S> parse(String command, S source) {
        return parseNodes(root, new StringReader(command), new CommandContextBuilder<>(source, root));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> soFar) {
        ParseResults<S> best = null;
        CommandSyntaxException error = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(soFar.getSource())) continue;
            StringReader reader = new StringReader(original);
            CommandContextBuilder<S> ctx = soFar.copy();
            ParseResults<S> candidate;
            try {
                Object value = child.parse(reader);
                if (reader.canRead() && reader.peek() != ' ')
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data");
                ctx.withNode(child, value);
                if (child.getRedirect() != null && reader.canRead(2)) {
                    // A redirect goes on in a child context that starts at the target node.
                    reader.skip();
                    ParseResults<S> redirected = parseNodes(child.getRedirect(), reader, new CommandContextBuilder<>(ctx.getSource(), child.getRedirect()));
                    ctx.withChild(redirected.getContext());
                    candidate = new ParseResults<>(ctx, (StringReader) redirected.getReader(), redirected.getError());
                } else if (reader.canRead(2)) {
                    reader.skip();
                    candidate = parseNodes(child, reader, ctx);
                } else {
                    candidate = new ParseResults<>(ctx, reader, null);
                }
            } catch (CommandSyntaxException e) {
                // Only the last failing child's exception is kept in this stub, unlike brigadier,
                // which records one per failing node and rethrows it only when exactly one exists.
                error = e;
                continue;
            }
            if (best == null || better(candidate, best)) best = candidate;
        }
        return best != null ? best : new ParseResults<>(soFar, original, error);
    }

    private boolean better(ParseResults<S> a, ParseResults<S> b) {
        boolean aDone = !a.getReader().canRead() && a.getError() == null;
        boolean bDone = !b.getReader().canRead() && b.getError() == null;
        if (aDone != bDone) return aDone;
        return a.getReader().getCursor() > b.getReader().getCursor();
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getReader().canRead()) {
            if (parse.getContext().getNodes().isEmpty()) throw new CommandSyntaxException("Unknown or incomplete command");
            if (parse.getError() != null) throw parse.getError();
            throw new CommandSyntaxException("Incorrect argument for command");
        }
        CommandContextBuilder<S> last = parse.getContext().getLastChild();
        Command<S> command = last.getCommand();
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command");
        // This stub runs only the last child context's command with its own source, unlike
        // brigadier, which applies redirect modifiers and can fork a command over several sources.
        return command.run(last.build());
    }

    /** Completions for the word under the end of the input. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.getReader().getString();
        int wordStart = input.lastIndexOf(' ') + 1;
        CommandContextBuilder<S> ctx = parse.getContext();
        CommandNode<S> parent = root;
        if (wordStart > 0) {
            ParseResults<S> head = parse(input.substring(0, wordStart - 1), ctx.getSource());
            if (head.getReader().canRead() || head.getContext().getNodes().isEmpty()) return CompletableFuture.completedFuture(Suggestions.empty());
            ctx = head.getContext().getLastChild();
            parent = ctx.getNodes().get(ctx.getNodes().size() - 1).getNode();
            if (parent.getRedirect() != null) parent = parent.getRedirect();
        }
        List<String> all = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(ctx.getSource())) continue;
            SuggestionsBuilder builder = new SuggestionsBuilder(input, wordStart);
            all.addAll(child.listSuggestions(ctx.build(), builder).join().texts());
        }
        SuggestionsBuilder merged = new SuggestionsBuilder(input, wordStart);
        all.forEach(merged::suggest);
        return merged.buildFuture();
    }
}
