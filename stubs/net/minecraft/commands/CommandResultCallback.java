// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.commands;

@FunctionalInterface
public interface CommandResultCallback {
    CommandResultCallback EMPTY = (success, result) -> {
    };

    void onResult(boolean success, int result);
}
