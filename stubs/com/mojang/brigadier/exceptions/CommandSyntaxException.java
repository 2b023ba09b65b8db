// Stand-in for Mojang's libraries shipped with Minecraft (not the real code): only what this mod uses.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message, null, false, false);
    }
}
