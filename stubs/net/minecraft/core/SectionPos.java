// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.core;

public class SectionPos {
    private SectionPos() {
    }

    public static int blockToSectionCoord(int coord) {
        return coord >> 4;
    }
}
