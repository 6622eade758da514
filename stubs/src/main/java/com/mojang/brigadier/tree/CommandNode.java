// Stand-in for Mojang brigadier's CommandNode (a literal or argument node of the command tree): plain.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A literal node when {@code type} is null, else an argument node; the root has an empty name. */
public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private Command<S> command;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> type, Command<S> command) {
        this.name = name;
        this.type = type;
        this.command = command;
    }

    public String getName() { return name; }

    public boolean isLiteral() { return type == null; }

    public Command<S> getCommand() { return command; }

    public Collection<CommandNode<S>> getChildren() { return Collections.unmodifiableCollection(children.values()); }

    public CommandNode<S> getChild(String childName) { return children.get(childName); }

    /** Adds a child; one with the same name is merged into the existing one. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> old = children.get(node.name);
        if (old == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) old.command = node.command;
        for (CommandNode<S> grandchild : node.children.values()) old.addChild(grandchild);
    }

    /** Reads this node's part of the line at the reader's cursor; returns the argument value (or the literal). */
    public Object parse(StringReader reader) throws CommandSyntaxException {
        // Returns the value instead of adding it to a context builder, as brigadier's
        // parse(reader, contextBuilder) does.
        if (type != null) return type.parse(reader);
        int start = reader.getCursor();
        String text = reader.getString();
        int end = start + name.length();
        if (text.startsWith(name, start) && (end == text.length() || text.charAt(end) == ' ')) {
            reader.setCursor(end);
            return name;
        }
        throw new CommandSyntaxException("Expected '" + name + "' at position " + start);
    }
}
