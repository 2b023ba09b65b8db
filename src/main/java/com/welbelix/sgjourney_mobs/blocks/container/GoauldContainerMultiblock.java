/*
 * Geometry helpers for a two-wide, two-high structure: a controller block plus three part blocks,
 * one step clockwise of its facing and one step up. partPos maps (right, up) offsets to world
 * positions. canBuild, build and repairMissingParts walk the same four offsets and skip the
 * controller's own cell. findController inverts the mapping so a part can locate its controller.
 * canBuild only inspects blocks and build places parts without checking.
 */
package com.welbelix.sgjourney_mobs.blocks.container;

import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.block_entities.container.GoauldContainerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class GoauldContainerMultiblock {

    private GoauldContainerMultiblock() {}

    public static Direction right(Direction facing) {
        // The structure's "right" is the facing turned clockwise, so for NORTH it is EAST.
        return facing.getClockWise();
    }

    public static BlockPos partPos(final BlockPos controller, Direction facing, int right, int up) {
        // Example: facing NORTH, right 1, up 1 gives the block one east of and one above the
        // controller.
        return controller.relative(right(facing), right).above(up);
    }

    public static boolean canBuild(final Level level, final BlockPos controller, Direction facing) {
        for (int y = 0; y <= 1; y++) {
            for (int right = 0; right <= 1; right++) {
                BlockPos pos = partPos(controller, facing, right, y);
                // The controller's own cell (0, 0) is not checked, so only the three part cells
                // must be replaceable.
                if (pos.equals(controller)) continue;
                BlockState state = level.getBlockState(pos);
                if (!state.canBeReplaced()) return false;
            }
        }
        return true;
    }

    public static void build(final Level level, final BlockPos controller, Direction facing) {
        for (int y = 0; y <= 1; y++) {
            for (int right = 0; right <= 1; right++) {
                BlockPos pos = partPos(controller, facing, right, y);
                if (pos.equals(controller)) continue;
                // Each part records the shared facing, and whether it sits on the upper row, so
                // findController can search from it later.
                BlockState part = ModBlocks.GOAULD_CONTAINER_PART.get().defaultBlockState()
                        .setValue(GoauldContainerPartBlock.FACING, facing)
                        .setValue(GoauldContainerPartBlock.UPPER, y == 1);
                level.setBlock(pos, part, Block.UPDATE_ALL);
            }
        }
    }

    public static void repairMissingParts(final Level level, final BlockPos controller, Direction facing) {
        for (int y = 0; y <= 1; y++) {
            for (int right = 0; right <= 1; right++) {
                BlockPos pos = partPos(controller, facing, right, y);
                if (pos.equals(controller)) continue;
                // Only air cells are refilled; a cell holding any other block is left alone.
                if (!level.getBlockState(pos).isAir()) continue;
                BlockState part = ModBlocks.GOAULD_CONTAINER_PART.get().defaultBlockState()
                        .setValue(GoauldContainerPartBlock.FACING, facing)
                        .setValue(GoauldContainerPartBlock.UPPER, y == 1);
                level.setBlock(pos, part, Block.UPDATE_ALL);
            }
        }
    }

    public static boolean isContainerBlock(final BlockState state) {
        return state.is(ModBlocks.GOAULD_CONTAINER.get()) || state.is(ModBlocks.GOAULD_CONTAINER_PART.get());
    }

    @Nullable
    public static GoauldContainerBlockEntity findController(final LevelAccessor level, final BlockPos partPos, Direction facing) {
        // A part lies at most one row above and one column to the right of its controller.
        // Searching one and two rows down and one column either side covers every candidate, and
        // belongsTo rejects the rest.
        Direction right = right(facing);
        for (int down = 0; down <= 1; down++) {
            BlockPos base = partPos.below(down);
            for (int side = -1; side <= 1; side++) {
                BlockPos candidate = base.relative(right, side);
                // Controllers are found by their block entity, so a plain part block at a
                // candidate cell is skipped.
                if (!(level.getBlockEntity(candidate) instanceof GoauldContainerBlockEntity container)) continue;
                BlockState controller = container.getBlockState();
                // A controller facing another way has a different footprint, so it cannot own this
                // part.
                if (controller.getValue(GoauldContainerBlock.FACING) != facing) continue;
                if (belongsTo(candidate, partPos, facing)) return container;
            }
        }
        return null;
    }

    /**
     * Checks all four offsets, including (0, 0), so it returns true when the candidate is the
     * controller itself.
     */
    private static boolean belongsTo(final BlockPos controller, final BlockPos candidatePart, Direction facing) {
        for (int y = 0; y <= 1; y++) {
            for (int right = 0; right <= 1; right++) {
                if (partPos(controller, facing, right, y).equals(candidatePart)) return true;
            }
        }
        return false;
    }
}
