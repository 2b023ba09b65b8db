// Stand-in for Sable (not the real code): only what this mod uses.
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Assembles blocks of the level into a sub-level (a ship). */
public final class SubLevelAssemblyHelper {
    private static final int MOVE_FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;

    private SubLevelAssemblyHelper() {
    }

    /**
     * Makes a sub-level of the blocks: they move into a free plot (the anchor to the plot's middle), and the
     * sub-level's pose puts them back where they stood.
     */
    public static ServerSubLevel assembleBlocks(ServerLevel level, BlockPos anchor, Iterable<BlockPos> blocks) {
        ServerSubLevel subLevel = SubLevelContainer.getContainer(level).add(UUID.randomUUID());
        BlockPos center = subLevel.getPlot().center(anchor.getY());
        subLevel.logicalPose().rotationPoint().set(center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5);
        subLevel.logicalPose().position().set(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5);
        subLevel.updateLastPose();
        subLevel.renderPose().set(subLevel.logicalPose());
        moveBlocks(level, new AssemblyTransform(level, center.subtract(anchor)), blocks);
        return subLevel;
    }

    /**
     * Moves each block, with its block entity's data, to where the transform (an AssemblyTransform, taken as an Object
     * in the shape the mods hooking this method expect) sends it, and clears the old place.
     */
    public static void moveBlocks(ServerLevel level, Object transform, Iterable<BlockPos> blocks) {
        AssemblyTransform move = (AssemblyTransform) transform;
        Map<BlockPos, BlockState> states = new LinkedHashMap<>();
        Map<BlockPos, CompoundTag> data = new LinkedHashMap<>();
        for (BlockPos pos : blocks) {
            states.put(pos.immutable(), level.getBlockState(pos));
            BlockEntity device = level.getBlockEntity(pos);
            if (device != null) data.put(pos.immutable(), device.saveWithFullMetadata(level.registryAccess()));
        }
        ServerLevel target = move.getLevel();
        states.forEach((pos, state) -> {
            BlockPos to = move.apply(pos);
            target.setBlock(to, state, MOVE_FLAGS);
            var plot = SubLevelContainer.getContainer(target).getPlot(new ChunkPos(to));
            if (plot != null) plot.add(to);
            if (data.containsKey(pos)) {
                CompoundTag tag = data.get(pos).copy();
                tag.putInt("x", to.getX());
                tag.putInt("y", to.getY());
                tag.putInt("z", to.getZ());
                BlockEntity moved = BlockEntity.loadStatic(to, state, tag, target.registryAccess());
                if (moved != null) target.setBlockEntity(moved);
            }
        });
        for (BlockPos pos : states.keySet()) level.setBlock(pos, Blocks.AIR.defaultBlockState(), MOVE_FLAGS);
    }

    /** Where assembly sends each block: the same shape, shifted into the target level's plot. */
    public static final class AssemblyTransform {
        private final ServerLevel level;
        private final BlockPos offset;

        public AssemblyTransform(ServerLevel level, BlockPos offset) {
            this.level = level;
            this.offset = offset;
        }

        public ServerLevel getLevel() {
            return level;
        }

        public BlockPos apply(BlockPos pos) {
            return pos.offset(offset);
        }
    }
}
