// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.level.chunk;

public class LevelChunk {
    public static class EntityCreationType {
    }
}
