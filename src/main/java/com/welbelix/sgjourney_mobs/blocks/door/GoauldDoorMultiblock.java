/*
 * Static helpers that map a door's cell grid onto world positions, then build, repair and locate
 * door structures from it. A cell is addressed by a horizontal offset along the clockwise side of
 * the facing and a vertical offset upward from the controller, and every loop walks the size's
 * min-to-max ranges, skipping cells that isStructureCell rejects. build runs the same placement
 * check as canBuild and fills every cell except the controller's with frame or panel parts, while
 * repairMissingParts refills only cells that are air. findController works in reverse, going from
 * a part back to a controller whose structure contains it.
 */
package com.welbelix.sgjourney_mobs.blocks.door;

import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.block_entities.door.GoauldSecurityDoorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class GoauldDoorMultiblock {
    private GoauldDoorMultiblock() {
    }

    /**
     * Clockwise of the facing is the direction in which horizontal offsets grow, so for a door
     * facing north, positive offsets run east.
     */
    public static Direction right(Direction facing) {
        return facing.getClockWise();
    }

    /**
     * For a controller facing north, offsets (2, 3) give the block two east of it and three above
     * it, and negative offsets go west or down.
     */
    public static BlockPos localPos(BlockPos controllerPos, Direction facing, int horizontal, int vertical) {
        return controllerPos.relative(right(facing), horizontal).above(vertical);
    }

    /**
     * Used before the controller exists, so the controller's own cell must be free as well.
     */
    public static boolean canBuild(Level level, BlockPos controllerPos, Direction facing, GoauldDoorSize size) {
        return canBuild(level, controllerPos, facing, size, false);
    }

    private static boolean canBuild(Level level, BlockPos controllerPos, Direction facing, GoauldDoorSize size, boolean controllerAlreadyPlaced) {
        for (int y = size.minVertical(); y <= size.maxVertical(); y++) {
            for (int x = size.minHorizontal(); x <= size.maxHorizontal(); x++) {
                if (!size.isStructureCell(x, y)) {
                    continue;
                }

                BlockPos target = localPos(controllerPos, facing, x, y);
                // This test comes before the controller skip below, so a controller cell outside
                // the build height or world border fails the whole structure.
                if (level.isOutsideBuildHeight(target) || !level.getWorldBorder().isWithinBounds(target)) {
                    return false;
                }
                if (controllerAlreadyPlaced && target.equals(controllerPos)) {
                    continue;
                }

                BlockState existing = level.getBlockState(target);
                // A cell must be replaceable and hold no block entity, so an existing controller
                // or container in the footprint blocks the build.
                if (!existing.canBeReplaced() || level.getBlockEntity(target) != null) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void build(Level level, BlockPos controllerPos, Direction facing, GoauldDoorSize size) {
        // Re-checks with the controller's own cell exempt, because the controller already occupies
        // it; if any other cell is taken, nothing is placed.
        if (!canBuild(level, controllerPos, facing, size, true)) {
            return;
        }

        for (int y = size.minVertical(); y <= size.maxVertical(); y++) {
            for (int x = size.minHorizontal(); x <= size.maxHorizontal(); x++) {
                if (!size.isStructureCell(x, y)) {
                    continue;
                }

                BlockPos target = localPos(controllerPos, facing, x, y);
                // The controller is never overwritten, and each part gets the controller's facing,
                // which findController later has to match.
                if (target.equals(controllerPos)) {
                    continue;
                }

                boolean frame = size.isFrame(x, y);
                BlockState partState = (frame ? ModBlocks.GOAULD_DOOR_FRAME.get() : ModBlocks.GOAULD_DOOR_PANEL.get())
                        .defaultBlockState()
                        .setValue(GoauldDoorPartBlock.FACING, facing);
                level.setBlock(target, partState, Block.UPDATE_ALL);
            }
        }
    }

    public static void repairMissingParts(Level level, BlockPos controllerPos, Direction facing, GoauldDoorSize size) {
        for (int y = size.minVertical(); y <= size.maxVertical(); y++) {
            for (int x = size.minHorizontal(); x <= size.maxHorizontal(); x++) {
                if (!size.isStructureCell(x, y)) {
                    continue;
                }

                BlockPos target = localPos(controllerPos, facing, x, y);
                // Only air cells are refilled, and a cell holding any other block is left as it
                // is.
                if (target.equals(controllerPos) || !level.getBlockState(target).isAir()) {
                    continue;
                }

                boolean frame = size.isFrame(x, y);
                BlockState partState = (frame ? ModBlocks.GOAULD_DOOR_FRAME.get() : ModBlocks.GOAULD_DOOR_PANEL.get())
                        .defaultBlockState()
                        .setValue(GoauldDoorPartBlock.FACING, facing);
                level.setBlock(target, partState, Block.UPDATE_ALL);
            }
        }
    }

    /**
     * Blast doors match by class, and every other door, frame and panel matches by exact block.
     */
    public static boolean isDoorBlock(BlockState state) {
        return state.getBlock() instanceof SgcBlastDoorBlock
                || state.is(ModBlocks.GOAULD_SECURITY_DOOR.get())
                || state.is(ModBlocks.GOAULD_SECURITY_DOOR_2X2.get())
                || state.is(ModBlocks.GOAULD_SECURITY_DOOR_1X2.get())
                || state.is(ModBlocks.GOAULD_SECURITY_DOOR_1X1.get())
                || state.is(ModBlocks.GOAULD_FORCEFIELD_DOOR.get())
                || state.is(ModBlocks.GOAULD_DOOR_FRAME.get())
                || state.is(ModBlocks.GOAULD_DOOR_PANEL.get());
    }

    public static GoauldDoorSize sizeOf(BlockState controllerState) {
        if (controllerState.getBlock() instanceof GoauldSecurityDoorBlock controller) {
            return controller.getDoorSize();
        }
        // Blocks that are not security-door controllers fall back to the largest size.
        return GoauldDoorSize.LARGE_5X5;
    }

    public static boolean containsPart(BlockPos controllerPos, Direction facing, GoauldDoorSize size, BlockPos partPos) {
        for (int y = size.minVertical(); y <= size.maxVertical(); y++) {
            for (int x = size.minHorizontal(); x <= size.maxHorizontal(); x++) {
                if (size.isStructureCell(x, y) && localPos(controllerPos, facing, x, y).equals(partPos)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Nullable
    public static GoauldSecurityDoorBlockEntity findController(LevelAccessor level, BlockPos partPos, Direction facing) {
        // Scans the largest size's offset window around the part for a security-door block entity
        // with the same facing whose own size, taken from sizeOf, contains the part, and returns
        // the first match or null.
        Direction right = right(facing);

        GoauldDoorSize largest = GoauldDoorSize.LARGE_5X5;
        for (int verticalDelta = -largest.maxVertical(); verticalDelta <= -largest.minVertical(); verticalDelta++) {
            BlockPos rowCenter = partPos.above(verticalDelta);
            for (int horizontal = largest.minHorizontal(); horizontal <= largest.maxHorizontal(); horizontal++) {
                BlockPos candidate = rowCenter.relative(right, horizontal);
                if (!(level.getBlockEntity(candidate) instanceof GoauldSecurityDoorBlockEntity door)) {
                    continue;
                }
                if (door.getBlockState().getValue(GoauldSecurityDoorBlock.FACING) != facing) {
                    continue;
                }
                if (containsPart(candidate, facing, sizeOf(door.getBlockState()), partPos)) {
                    return door;
                }
            }
        }
        return null;
    }
}
