// Stand-in for Mojang brigadier: a node of the command tree (root, literal or argument).
package com.mojang.brigadier.tree;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Predicate<S> requirement;
    private final Command<S> command;
    private final SuggestionProvider<S> suggestions;
    /**
     * Brigadier merges a same-named child into the existing node, keeping its children, instead of
     * replacing it.
     */
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private CommandNode<S> redirect;

    public CommandNode(String name, ArgumentType<?> type, Predicate<S> requirement, Command<S> command, SuggestionProvider<S> suggestions) {
        this.name = name;
        this.type = type;
        this.requirement = requirement;
        this.command = command;
        this.suggestions = suggestions;
    }

    public String getName() { return name; }
    public Command<S> getCommand() { return command; }
    public boolean isLiteral() { return type == null; }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }
    public boolean canUse(S source) { return requirement.test(source); }
    public CommandNode<S> getRedirect() { return redirect; }
    public void setRedirect(CommandNode<S> redirect) { this.redirect = redirect; }

    /** A node registered again under the same name replaces the old one. */
    public void addChild(CommandNode<S> node) { children.put(node.getName(), node); }

    /** The literal itself, or the argument's parsed value. */
    public Object parse(StringReader reader) throws CommandSyntaxException {
        if (type != null) return type.parse(reader);
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        if (!word.equals(name)) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Expected literal " + name);
        }
        return name;
    }

    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if (type == null) {
            // Case-sensitive here; brigadier compares the literal and the typed text in lower
            // case.
            if (name.startsWith(builder.getRemaining())) builder.suggest(name);
            return builder.buildFuture();
        }
        if (suggestions != null) {
            try {
                return suggestions.getSuggestions(context, builder);
            } catch (CommandSyntaxException e) {
                return CompletableFuture.completedFuture(Suggestions.empty());
            }
        }
        return type.listSuggestions(context, builder);
    }
}
