// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.level.saveddata;

public class SavedData {
    public static class Factory<T> {
    }
}
