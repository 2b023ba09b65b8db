// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.server.level;

public class ChunkResult<T> {
}
