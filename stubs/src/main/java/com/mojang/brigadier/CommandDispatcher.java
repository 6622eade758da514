// Stand-in for Mojang brigadier's CommandDispatcher (command tree; parses and runs a typed line): plain.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null);

    public CommandNode<S> getRoot() {
        return root;
    }

    /** Adds the command; a command of the same name is merged with it. */
    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
        // Gives the node kept in the tree, the earlier one after a merge; brigadier returns the
        // node it just built.
        return root.getChild(command.getLiteral());
    }

    /** Parses the line (without the leading slash) and runs the matching command's {@code executes}. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new LinkedHashMap<>();
        Command<S> command = walk(root, input, 0, arguments);
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return command.run(new CommandContext<>(source, input, arguments));
    }

    /** Finds the command for the rest of the line below {@code node}; fills {@code arguments} on success. */
    private Command<S> walk(CommandNode<S> node, String input, int pos, Map<String, Object> arguments) {
        if (pos == input.length()) return node == root ? null : node.getCommand();
        int start = pos;
        if (node != root) {
            if (input.charAt(pos) != ' ') return null;
            start++;
        }
        // A literal that matches the next word wins; otherwise the arguments are tried in order.
        int space = input.indexOf(' ', start);
        CommandNode<S> literal = node.getChild(input.substring(start, space < 0 ? input.length() : space));
        List<CommandNode<S>> candidates = literal != null && literal.isLiteral() ? List.of(literal)
                : node.getChildren().stream().filter(child -> !child.isLiteral()).toList();
        for (CommandNode<S> child : candidates) {
            StringReader reader = new StringReader(input);
            reader.setCursor(start);
            Object value;
            try {
                value = child.parse(reader);
            } catch (CommandSyntaxException e) {
                continue;
            }
            if (reader.canRead() && reader.peek() != ' ') continue;
            Map<String, Object> below = new LinkedHashMap<>(arguments);
            if (!child.isLiteral()) below.put(child.getName(), value);
            Command<S> command = walk(child, input, reader.getCursor(), below);
            if (command != null) {
                arguments.clear();
                arguments.putAll(below);
                return command;
            }
        }
        return null;
    }
}
