// Stand-in for Mojang's libraries shipped with Minecraft (not the real code): only what this mod uses.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        // Returns the node kept in the tree, which is the earlier node when names merge; Brigadier
        // returns the newly built node.
        return root.getChild(node.getName());
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    // Parses words separated by single spaces; literals are tried before arguments, with backtracking.
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = find(root, new StringReader(input), source, arguments);
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return command.run(new CommandContext<>(source, input, arguments));
    }

    private Command<S> find(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        if (!reader.canRead()) return node.getCommand();
        if (node != root) {
            if (reader.peek() != ' ') return null;
            reader.skip();
        }
        int start = reader.getCursor();
        // If a matching literal's branch finds no command, argument children are tried too;
        // Brigadier considers only the matching literal.
        for (boolean literals : new boolean[] {true, false}) {
            for (CommandNode<S> child : node.getChildren()) {
                if ((child.getType() == null) != literals || !child.canUse(source)) continue;
                reader.setCursor(start);
                if (literals) {
                    String word = child.getName();
                    if (!reader.getRemaining().startsWith(word)) continue;
                    reader.setCursor(start + word.length());
                    if (reader.canRead() && reader.peek() != ' ') continue;
                } else {
                    try {
                        arguments.put(child.getName(), child.getType().parse(reader));
                    } catch (CommandSyntaxException e) {
                        continue;
                    }
                    if (reader.getCursor() == start || reader.canRead() && reader.peek() != ' ') {
                        arguments.remove(child.getName());
                        continue;
                    }
                }
                Command<S> found = find(child, reader, source, arguments);
                if (found != null) return found;
                if (!literals) arguments.remove(child.getName());
            }
        }
        return null;
    }
}
