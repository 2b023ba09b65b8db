// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.core.component;

public class DataComponentPatch {
    public static class Builder {
    }
}
