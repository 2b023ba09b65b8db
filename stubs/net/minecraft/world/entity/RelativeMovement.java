// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.entity;

public enum RelativeMovement {
    X,
    Y,
    Z,
    Y_ROT,
    X_ROT
}
