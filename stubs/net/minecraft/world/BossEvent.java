// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world;

public class BossEvent {
    public static class BossBarColor {
    }
    public static class BossBarOverlay {
    }
}
