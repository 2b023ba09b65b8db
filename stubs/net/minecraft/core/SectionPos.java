// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.core;

public class SectionPos {
    private SectionPos() {
    }

    public static int blockToSectionCoord(int coord) {
        return coord >> 4;
    }

    public static int blockToSectionCoord(double coord) {
        return net.minecraft.util.Mth.floor(coord) >> 4;
    }

    public static int sectionToBlockCoord(int coord) {
        return coord << 4;
    }

    public static int sectionRelative(int coord) {
        return coord & 15;
    }
}
