/*
 * Lays out a dungeon lobby as a controller block plus three part blocks forming a vertical 2x2
 * square with it: one behind, one above, and one above-behind. partPos holds the position math,
 * and findController inverts it so any part can find its controller from its own FACING and PART
 * state. canBuild checks the three part cells before build places them, and removeParts clears
 * them again. rotateNorthShape turns a shape drawn for north into the other horizontal facings.
 */
package com.welbelix.sgjourney_mobs.blocks.dungeon;

import com.welbelix.sgjourney_mobs.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class DungeonLobbyMultiblock {
    /**
     * Part indices stored in the part block's PART state; partPos, findController and the 0..2
     * loop in removeParts all depend on these three values.
     */
    public static final int REAR_LOWER = 0;
    public static final int FRONT_UPPER = 1;
    public static final int REAR_UPPER = 2;

    private DungeonLobbyMultiblock() {
    }

    /**
     * Only the three part cells are checked against the placement context; the controller's own
     * cell is not tested here.
     */
    public static boolean canBuild(BlockPlaceContext context, BlockPos controller, Direction facing) {
        Level level = context.getLevel();
        return level.getBlockState(partPos(controller, facing, REAR_LOWER)).canBeReplaced(context)
                && level.getBlockState(partPos(controller, facing, FRONT_UPPER)).canBeReplaced(context)
                && level.getBlockState(partPos(controller, facing, REAR_UPPER)).canBeReplaced(context);
    }

    public static void build(Level level, BlockPos controller, Direction facing) {
        placePart(level, partPos(controller, facing, REAR_LOWER), facing, REAR_LOWER);
        placePart(level, partPos(controller, facing, FRONT_UPPER), facing, FRONT_UPPER);
        placePart(level, partPos(controller, facing, REAR_UPPER), facing, REAR_UPPER);
    }

    private static void placePart(Level level, BlockPos pos, Direction facing, int part) {
        BlockState state = ModBlocks.DUNGEON_LOBBY_PART.get()
                .defaultBlockState()
                .setValue(DungeonLobbyPartBlock.FACING, facing)
                .setValue(DungeonLobbyPartBlock.PART, part);
        level.setBlock(pos, state, Block.UPDATE_ALL);
    }

    /**
     * Clears a part cell only while it still holds a lobby part block, so a cell already taken by
     * some other block is left untouched.
     */
    public static void removeParts(Level level, BlockPos controller, Direction facing) {
        for (int part = 0; part <= 2; part++) {
            BlockPos pos = partPos(controller, facing, part);
            if (level.getBlockState(pos).is(ModBlocks.DUNGEON_LOBBY_PART.get())) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * Example: a controller at (0,64,0) facing north has its rear at (0,64,1), so REAR_LOWER is
     * (0,64,1), FRONT_UPPER is (0,65,0) and REAR_UPPER is (0,65,1); any other part number falls
     * back to the rear cell.
     */
    public static BlockPos partPos(BlockPos controller, Direction facing, int part) {
        BlockPos rear = controller.relative(facing.getOpposite());

        return switch (part) {
            case FRONT_UPPER -> controller.above();
            case REAR_UPPER -> rear.above();
            default -> rear;
        };
    }

    /**
     * Inverts partPos by stepping down and/or forward along the part's FACING, then accepts the
     * candidate only if it is a lobby controller with the same facing; otherwise it returns null.
     */
    @Nullable
    public static BlockPos findController(LevelAccessor level, BlockPos partPos, BlockState partState) {
        if (!partState.is(ModBlocks.DUNGEON_LOBBY_PART.get())) {
            return null;
        }

        Direction facing = partState.getValue(DungeonLobbyPartBlock.FACING);
        BlockPos candidate = switch (partState.getValue(DungeonLobbyPartBlock.PART)) {
            case FRONT_UPPER -> partPos.below();
            case REAR_UPPER -> partPos.below().relative(facing);
            default -> partPos.relative(facing);
        };

        BlockState controller = level.getBlockState(candidate);
        return controller.is(ModBlocks.DUNGEON_LOBBY.get())
                && controller.getValue(DungeonLobbyBlock.FACING) == facing
                ? candidate
                : null;
    }

    public static VoxelShape rotateNorthShape(VoxelShape north, Direction facing) {
        // The array lets the lambda below write the accumulating shape, since a local variable
        // captured by a lambda must be effectively final.
        VoxelShape[] buffer = new VoxelShape[] {north, Shapes.empty()};
        int turns = switch (facing) {
            case NORTH -> 0;
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };

        // Each turn rotates every box 90 degrees clockwise as seen from above, mapping x to 1-z
        // and z to x; for example, a north-edge box with z 0..0.25 becomes an east-edge box with x
        // 0.75..1, which is why EAST needs one turn.
        for (int i = 0; i < turns; i++) {
            buffer[0].forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) ->
                    buffer[1] = Shapes.or(buffer[1], Shapes.box(1 - maxZ, minY, minX, 1 - minZ, maxY, maxX)));
            buffer[0] = buffer[1];
            buffer[1] = Shapes.empty();
        }

        return buffer[0];
    }
}
