// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher (not the real class): command tree, parser, runner.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Runs the command of a parse, or throws the parse's error. */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        // Brigadier's execute also follows redirects and forks and reports results to a result
        // consumer; this stub only runs the last matched node's command once and returns its
        // value.
        StringReader reader = parse.getReader();
        CommandContext<S> context = parse.getContext();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            throw reader.error(context.getNodes().isEmpty() ? "Unknown command" : "Incorrect argument for command");
        }
        if (context.getCommand() == null) {
            throw reader.error("Unknown or incomplete command");
        }
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String input, S source) {
        return parseNodes(root, new StringReader(input), new State<>(source));
    }

    private record State<S>(S source, Map<String, Object> arguments, List<CommandNode<S>> nodes) {
        State(S source) {
            this(source, new LinkedHashMap<>(), new ArrayList<>());
        }

        State<S> with(CommandNode<S> node, Object value) {
            State<S> copy = new State<>(source, new LinkedHashMap<>(arguments), new ArrayList<>(nodes));
            if (node instanceof ArgumentCommandNode) {
                copy.arguments.put(node.getName(), value);
            }
            copy.nodes.add(node);
            return copy;
        }

        ParseResults<S> result(StringReader reader, Map<CommandNode<S>, CommandSyntaxException> errors) {
            Command<S> command = nodes.isEmpty() ? null : nodes.get(nodes.size() - 1).getCommand();
            return new ParseResults<>(new CommandContext<>(source, arguments, command, nodes),
                    reader, errors);
        }
    }

    // Tries each usable child at the cursor; the best outcome wins: all input read, then no error, then
    // executable; among equals, the first child in registration order.
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader reader, State<S> state) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> outcomes = new ArrayList<>();
        for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            if (!child.canUse(state.source())) {
                continue;
            }
            StringReader childReader = new StringReader(reader);
            State<S> childState;
            try {
                childState = state.with(child, child.parse(childReader));
                if (childReader.canRead() && childReader.peek() != ' ') {
                    throw childReader.error("Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException exception) {
                errors.put(child, exception);
                continue;
            }
            if (childReader.canRead(2)) {
                childReader.skip();
                outcomes.add(parseNodes(child, childReader, childState));
            } else {
                outcomes.add(childState.result(childReader, new LinkedHashMap<>()));
            }
        }
        if (outcomes.isEmpty()) {
            return state.result(new StringReader(reader), errors);
        }
        // Brigadier ranks candidates only by whether all input was read and then by whether errors
        // occurred; the extra preference for an executable node belongs to this stub alone.
        outcomes.sort(Comparator.<ParseResults<S>, Boolean>comparing(result -> result.getReader().canRead())
                .thenComparing(result -> !result.getExceptions().isEmpty())
                .thenComparing(result -> result.getContext().getCommand() == null));
        return outcomes.get(0);
    }

    /**
     * One compact usage line per child of {@code node} usable by {@code source}, e.g.
     * {@code "gm <mode> [<target>]"}: {@code [...]} is optional, {@code (a|b)} is a choice.
     */
    public Map<CommandNode<S>, String> getSmartUsage(CommandNode<S> node, S source) {
        Map<CommandNode<S>, String> result = new LinkedHashMap<>();
        for (CommandNode<S> child : node.getChildren()) {
            String usage = smartUsage(child, source, false);
            if (usage != null) {
                result.put(child, usage);
            }
        }
        return result;
    }

    private String smartUsage(CommandNode<S> node, S source, boolean brief) {
        if (!node.canUse(source)) {
            return null;
        }
        String self = node.getUsageText();
        List<CommandNode<S>> usable = node.getChildren().stream().filter(child -> child.canUse(source)).toList();
        if (brief || usable.isEmpty()) {
            return self;
        }
        boolean optional = node.getCommand() != null;
        String rest;
        if (usable.size() == 1) {
            rest = smartUsage(usable.get(0), source, optional);
        } else {
            Set<String> choices = new LinkedHashSet<>();
            for (CommandNode<S> child : usable) {
                choices.add(child.getUsageText());
            }
            rest = String.join("|", choices);
            if (!optional) {
                rest = "(" + rest + ")";
            }
        }
        return self + " " + (optional ? "[" + rest + "]" : rest);
    }
}
