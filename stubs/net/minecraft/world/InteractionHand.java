// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
