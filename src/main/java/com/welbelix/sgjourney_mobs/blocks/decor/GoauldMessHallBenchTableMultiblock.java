package com.welbelix.sgjourney_mobs.blocks.decor;

import com.welbelix.sgjourney_mobs.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The mess-hall bench table covers two cells side by side and three deep: the table in the middle
 * row, one bench toward the controller's facing and one behind it. The controller is the left
 * table cell as seen by the player who placed it; the other five cells are part blocks.
 */
public final class GoauldMessHallBenchTableMultiblock {
    private GoauldMessHallBenchTableMultiblock() {
    }

    /**
     * The five part cells. FRONT benches lie toward the controller's facing, BACK benches away
     * from it; RIGHT cells lie one block to the placer's right.
     */
    public enum Part implements StringRepresentable {
        TABLE_RIGHT("table_right", 0, 1),
        FRONT_LEFT("front_left", 1, 0),
        FRONT_RIGHT("front_right", 1, 1),
        BACK_LEFT("back_left", -1, 0),
        BACK_RIGHT("back_right", -1, 1);

        private final String name;
        private final int forward;
        private final int right;

        Part(String name, int forward, int right) {
            this.name = name;
            this.forward = forward;
            this.right = right;
        }

        /**
         * The names are the serialized block-state values.
         */
        @Override
        public String getSerializedName() {
            return name;
        }
    }

    public static boolean isBenchPart(Part part) {
        return part != Part.TABLE_RIGHT;
    }

    /**
     * Benches face the table: a front bench looks back against the facing, a back bench along it.
     */
    public static Direction seatFacing(Part part, Direction facing) {
        return part.forward > 0 ? facing.getOpposite() : facing;
    }

    /**
     * The placer looks against the facing, so their right is counterclockwise of it.
     */
    public static BlockPos partPos(BlockPos controller, Direction facing, Part part) {
        return controller.relative(facing, part.forward).relative(facing.getCounterClockWise(), part.right);
    }

    public static BlockPos controllerPos(BlockPos partPos, Direction facing, Part part) {
        return partPos.relative(facing, -part.forward).relative(facing.getCounterClockWise(), -part.right);
    }

    public static boolean canBuild(Level level, BlockPos controller, Direction facing) {
        for (Part part : Part.values()) {
            BlockPos pos = partPos(controller, facing, part);
            if (level.isOutsideBuildHeight(pos) || !level.getBlockState(pos).canBeReplaced()) {
                return false;
            }
        }
        return true;
    }

    public static void build(Level level, BlockPos controller, Direction facing) {
        for (Part part : Part.values()) {
            BlockState state = ModBlocks.GOAULD_MESS_HALL_BENCH_TABLE_PART.get().defaultBlockState()
                    .setValue(GoauldMessHallBenchTablePartBlock.FACING, facing)
                    .setValue(GoauldMessHallBenchTablePartBlock.PART, part);
            level.setBlock(partPos(controller, facing, part), state, Block.UPDATE_ALL);
        }
    }

    /**
     * Removes the parts that still belong to this controller. Parts of a neighbouring table are
     * left alone.
     */
    public static void dismantle(Level level, BlockPos controller, Direction facing) {
        for (Part part : Part.values()) {
            BlockPos pos = partPos(controller, facing, part);
            BlockState state = level.getBlockState(pos);
            if (state.is(ModBlocks.GOAULD_MESS_HALL_BENCH_TABLE_PART.get())
                    && state.getValue(GoauldMessHallBenchTablePartBlock.FACING) == facing
                    && state.getValue(GoauldMessHallBenchTablePartBlock.PART) == part) {
                level.removeBlock(pos, false);
            }
        }
    }

    /**
     * The controller a part belongs to, or null once it is gone or faces another way.
     */
    @Nullable
    public static BlockPos findController(LevelAccessor level, BlockPos partPos, BlockState partState) {
        Direction facing = partState.getValue(GoauldMessHallBenchTablePartBlock.FACING);
        BlockPos controller = controllerPos(partPos, facing, partState.getValue(GoauldMessHallBenchTablePartBlock.PART));
        BlockState state = level.getBlockState(controller);
        return state.is(ModBlocks.GOAULD_MESS_HALL_BENCH_TABLE.get())
                && state.getValue(GoauldMessHallBenchTableBlock.FACING) == facing ? controller : null;
    }
}
