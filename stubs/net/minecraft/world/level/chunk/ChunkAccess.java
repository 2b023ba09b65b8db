// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;

    protected ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public abstract LevelChunkSection[] getSections();

    public int getSectionIndex(int y) {
        return (y >> 4) - (getMinBuildHeight() >> 4);
    }
}
