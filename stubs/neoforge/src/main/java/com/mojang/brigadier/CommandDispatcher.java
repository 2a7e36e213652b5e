// Stand-in for Brigadier's CommandDispatcher: holds the registered command trees and runs a command line by
// walking them word by word (a literal child is tried before argument children) and calling the command
// of the node where the line ends.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        // Brigadier merges a root literal registered again with the same name into the existing
        // node, but here it is appended, so the first one registered wins when a line is walked.
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        while (reader.canRead()) {
            if (node != null) {
                if (reader.peek() != ' ') throw new CommandSyntaxException("Expected a space at position " + reader.getCursor());
                reader.setCursor(reader.getCursor() + 1);
            }
            ArgumentBuilder<S, ?> next = null;
            int start = reader.getCursor();
            String word = reader.readUnquotedString();
            for (ArgumentBuilder<S, ?> child : children) {
                if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)) {
                    next = child;
                    break;
                }
            }
            reader.setCursor(start);
            if (next == null) {
                for (ArgumentBuilder<S, ?> child : children) {
                    // The first argument node whose parse succeeds is taken, with no going back if
                    // later words then fail; Brigadier instead tries every candidate branch and
                    // keeps the best parse.
                    if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                        try {
                            arguments.put(argument.getName(), argument.getType().parse(reader));
                            next = child;
                            break;
                        } catch (CommandSyntaxException rejected) {
                            reader.setCursor(start);
                        }
                    }
                }
            } else {
                reader.setCursor(start + word.length());
            }
            if (next == null) throw new CommandSyntaxException("Unknown or incomplete command at position " + start + ": " + input);
            node = next;
            children = next.getArguments();
        }
        if (node == null || node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
