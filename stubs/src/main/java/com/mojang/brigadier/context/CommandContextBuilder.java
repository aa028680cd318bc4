// Stand-in for Mojang brigadier: the context being filled while a command line is parsed.
package com.mojang.brigadier.context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

public class CommandContextBuilder<S> {
    private final S source;
    private final CommandNode<S> rootNode;
    private CommandContextBuilder<S> child;
    private final List<ParsedCommandNode<S>> nodes = new ArrayList<>();
    private final Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
    private Command<S> command;

    public CommandContextBuilder(S source, CommandNode<S> rootNode) {
        this.source = source;
        this.rootNode = rootNode;
    }

    public S getSource() { return source; }
    public List<ParsedCommandNode<S>> getNodes() { return nodes; }
    public Map<String, ParsedArgument<S, ?>> getArguments() { return arguments; }
    public Command<S> getCommand() { return command; }

    /** The node parsing started at: the dispatcher's root, or the target of a redirect. */
    public CommandNode<S> getRootNode() { return rootNode; }

    /** The context a redirect went on in, or null. */
    public CommandContextBuilder<S> getChild() { return child; }
    public void withChild(CommandContextBuilder<S> child) { this.child = child; }

    /** The innermost context, whose command is the one that runs. */
    public CommandContextBuilder<S> getLastChild() { return child == null ? this : child.getLastChild(); }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> copy = new CommandContextBuilder<>(source, rootNode);
        copy.child = child;
        copy.nodes.addAll(nodes);
        copy.arguments.putAll(arguments);
        copy.command = command;
        return copy;
    }

    public void withNode(CommandNode<S> node, Object value) {
        nodes.add(new ParsedCommandNode<>(node));
        if (!node.isLiteral()) arguments.put(node.getName(), new ParsedArgument<>(value));
        command = node.getCommand();
    }

    public CommandContext<S> build() {
        return new CommandContext<>(source, Map.copyOf(arguments));
    }
}
