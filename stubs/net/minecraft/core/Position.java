// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
