// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
