// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

// A 16-wide column of the level: reads and writes go to the level; block entity data that is
// waiting for its block entity (setBlockEntityNbt) is kept here until asked for with IMMEDIATE.
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final Map<BlockPos, CompoundTag> pendingBlockEntities = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return level.getFluidState(pos);
    }

    @Override
    public LevelChunkSection[] getSections() {
        // Each call builds fresh section views over the level, where Minecraft returns the chunk's
        // stored array.
        LevelChunkSection[] sections = new LevelChunkSection[getHeight() >> 4];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection(level, chunkPos.getMinBlockX(), getMinBuildHeight() + (i << 4), chunkPos.getMinBlockZ());
        }
        return sections;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return getBlockEntity(pos, EntityCreationType.CHECK);
    }

    public BlockEntity getBlockEntity(BlockPos pos, EntityCreationType type) {
        BlockEntity be = level.getBlockEntity(pos);
        // Minecraft promotes pending data for every creation type and, for IMMEDIATE with nothing
        // pending, makes a new block entity from the block state; this stub does neither.
        if (be == null && type == EntityCreationType.IMMEDIATE) {
            CompoundTag tag = pendingBlockEntities.remove(pos);
            if (tag != null) {
                be = BlockEntity.loadStatic(pos, level.getBlockState(pos), tag, level.registryAccess());
                if (be != null) {
                    level.setBlockEntity(be);
                    be = level.getBlockEntity(pos);
                }
            }
        }
        return be;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        // A fresh copy: changes to it do not reach the level, unlike Minecraft's live map.
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        for (BlockEntity be : level.blockEntitiesInChunk(chunkPos)) {
            out.put(be.getBlockPos(), be);
        }
        return out;
    }

    public Set<BlockPos> getBlockEntitiesPos() {
        Set<BlockPos> out = new LinkedHashSet<>(pendingBlockEntities.keySet());
        out.addAll(getBlockEntities().keySet());
        return out;
    }

    public void setBlockEntityNbt(CompoundTag tag) {
        pendingBlockEntities.put(BlockEntity.getPosFromTag(tag), tag);
    }

    public CompoundTag getBlockEntityNbt(BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        if (be != null) {
            CompoundTag tag = be.saveWithFullMetadata(level.registryAccess());
            tag.putBoolean("keepPacked", false);
            return tag;
        }
        CompoundTag tag = pendingBlockEntities.get(pos);
        if (tag != null) {
            tag = tag.copy();
            tag.putBoolean("keepPacked", true);
        }
        return tag;
    }

    public enum EntityCreationType {
        IMMEDIATE,
        QUEUED,
        CHECK
    }
}
