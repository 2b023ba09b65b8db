// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.level.block.state;

public class StateDefinition {
    public static class Builder<T, U> {
    }
}
