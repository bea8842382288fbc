// Stand-in for Brigadier's CommandDispatcher: registers command trees and really parses lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the command tree and runs lines against it. A line (without the leading slash) is split
 * at single spaces; at each node the child literal equal to the next word is tried alone, and
 * only when there is none are the argument children tried (so {@code wiki hand} picks the
 * literal over {@code wiki <item>}). A greedy string takes the rest of the line. The command of
 * the last node matched runs; unmatched input or a node without a command throws
 * CommandSyntaxException.
 */
public final class CommandDispatcher<S> {
    private static final char ARGUMENT_SEPARATOR = ' ';

    private final RootCommandNode<S> root = new RootCommandNode<>();

    /**
     * The tree's root. A host asks whether a line is one of these commands with
     * {@code getRoot().getChild(firstWord) != null}.
     */
    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Builds the literal and adds it under the root, merging with a root literal of the same name. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses the line and runs the command of the node it ends on; returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        // The source is never checked here, so every node is tried; Brigadier skips nodes whose
        // requirement the source fails.
        Parse<S> parse = parseNodes(root, reader, new LinkedHashMap<>(), null);
        StringReader rest = parse.reader();
        if (rest.canRead()) {
            if (parse.error() != null) {
                throw parse.error();
            }
            if (parse.node() == null) {
                throw new CommandSyntaxException("Unknown command", input, rest.getCursor());
            }
            throw new CommandSyntaxException("Incorrect argument for command", input, rest.getCursor());
        }
        Command<S> command = parse.node() == null ? null : parse.node().getCommand();
        if (command == null) {
            throw new CommandSyntaxException("Unknown command", input, rest.getCursor());
        }
        // The context carries only the arguments, while Brigadier's also gives the source through
        // getSource().
        return command.run(new CommandContext<>(parse.arguments()));
    }

    /**
     * Tries the relevant children of node at the reader's cursor and returns the best outcome:
     * one that read the whole line wins over one that did not, and one without an error over one
     * with. With no child that fits, returns the node matched so far (matched, null at the root)
     * and the reader where it stood, with the child's error when exactly one child failed.
     */
    private Parse<S> parseNodes(CommandNode<S> node, StringReader original, Map<String, Object> arguments,
                                CommandNode<S> matched) {
        Parse<S> best = null;
        CommandSyntaxException onlyError = null;
        int errors = 0;
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            StringReader reader = new StringReader(original);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, childArguments);
                if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR) {
                    throw new CommandSyntaxException(
                            "Expected whitespace to end one argument, but found trailing data",
                            reader.getString(), reader.getCursor());
                }
            } catch (CommandSyntaxException exception) {
                onlyError = exception;
                errors++;
                continue;
            }
            Parse<S> parse;
            if (reader.canRead(2)) {
                reader.skip();
                parse = parseNodes(child, reader, childArguments, child);
            } else {
                parse = new Parse<>(reader, child, childArguments, null);
            }
            if (best == null || parse.isBetterThan(best)) {
                best = parse;
            }
        }
        if (best != null) {
            return best;
        }
        return new Parse<>(original, matched, arguments, errors == 1 ? onlyError : null);
    }

    /** The outcome of parsing: where the reader stopped, the last node matched, the values read. */
    private record Parse<S>(StringReader reader, CommandNode<S> node, Map<String, Object> arguments,
                            CommandSyntaxException error) {
        boolean isBetterThan(Parse<S> other) {
            if (reader.canRead() != other.reader.canRead()) {
                return !reader.canRead();
            }
            return error == null && other.error != null;
        }
    }
}
