// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.core.component;

public class DataComponentMap {
    public static class Builder {
    }
}
