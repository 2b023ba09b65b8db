// Stand-in for Sable (not the real code): only what this mod uses.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;

/** A sub-level's square of chunks in the plot grid, and the blocks it holds there (in level coordinates). */
public class LevelPlot {
    private final SubLevel subLevel;
    private final int plotX;
    private final int plotZ;
    private final ChunkPos firstChunk;
    private final Set<BlockPos> blocks = new LinkedHashSet<>();

    public LevelPlot(SubLevel subLevel, int plotX, int plotZ, ChunkPos firstChunk) {
        this.subLevel = subLevel;
        this.plotX = plotX;
        this.plotZ = plotZ;
        this.firstChunk = firstChunk;
    }

    public SubLevel getSubLevel() {
        return subLevel;
    }

    public int plotX() {
        return plotX;
    }

    public int plotZ() {
        return plotZ;
    }

    /** The middle block of the plot at the given height. */
    public BlockPos center(int y) {
        return new BlockPos(firstChunk.getMinBlockX() + 128, y, firstChunk.getMinBlockZ() + 128);
    }

    /** Records a block the sub-level holds; blocks since turned to air drop out. */
    public void add(BlockPos pos) {
        blocks.add(pos.immutable());
    }

    /** The blocks the plot holds, in level coordinates. */
    public Set<BlockPos> getBlocks() {
        blocks.removeIf(pos -> subLevel.getLevel().getBlockState(pos).isAir());
        return blocks;
    }

    /** The smallest box of blocks holding all the plot's blocks, or null when it holds none. */
    public BoundingBox3i getBoundingBox() {
        if (getBlocks().isEmpty()) return null;
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (BlockPos pos : blocks) {
            box[0] = Math.min(box[0], pos.getX()); box[1] = Math.min(box[1], pos.getY()); box[2] = Math.min(box[2], pos.getZ());
            box[3] = Math.max(box[3], pos.getX()); box[4] = Math.max(box[4], pos.getY()); box[5] = Math.max(box[5], pos.getZ());
        }
        return new BoundingBox3i(box[0], box[1], box[2], box[3], box[4], box[5]);
    }

    /** The chunks that hold the plot's blocks. */
    public Collection<PlotChunkHolder> getLoadedChunks() {
        Map<ChunkPos, PlotChunkHolder> chunks = new LinkedHashMap<>();
        for (BlockPos pos : getBlocks()) chunks.computeIfAbsent(new ChunkPos(pos), c -> new PlotChunkHolder(subLevel.getLevel().getChunk(c.x, c.z)));
        return chunks.values();
    }

    public ChunkPos toLocal(ChunkPos chunk) {
        return new ChunkPos(chunk.x - firstChunk.x, chunk.z - firstChunk.z);
    }

    public ChunkPos toGlobal(ChunkPos local) {
        return new ChunkPos(local.x + firstChunk.x, local.z + firstChunk.z);
    }

    /** Clears the plot's blocks from the level. */
    public void clear() {
        for (BlockPos pos : Set.copyOf(getBlocks())) subLevel.getLevel().setBlock(pos, Blocks.AIR.defaultBlockState(), 2 | 16);
        blocks.clear();
    }
}
