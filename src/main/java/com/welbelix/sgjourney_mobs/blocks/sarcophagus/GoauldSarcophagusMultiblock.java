/*
 * Manages a three-block sarcophagus laid out in a line: the controller, a MIDDLE part one block
 * ahead along its facing, and a HEAD part two blocks ahead. build places both parts,
 * repairMissingParts refills any that have become air, and syncOpenState keeps the OPEN flag equal
 * across the controller and parts. findController walks back from any piece to the controller's
 * block entity, and isSarcophagusBlock recognizes either block type.
 */
package com.welbelix.sgjourney_mobs.blocks.sarcophagus;

import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.block_entities.sarcophagus.GoauldSarcophagusBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

public final class GoauldSarcophagusMultiblock {
    private GoauldSarcophagusMultiblock() {
    }

    public static BlockPos middlePos(BlockPos controller, Direction facing) {
        return controller.relative(facing);
    }

    public static BlockPos headPos(BlockPos controller, Direction facing) {
        return controller.relative(facing, 2);
    }

    /**
     * Unlike the lobby check, this uses the context-free canBeReplaced, and the controller cell
     * itself is not tested.
     */
    public static boolean canBuild(Level level, BlockPos controller, Direction facing) {
        return level.getBlockState(middlePos(controller, facing)).canBeReplaced()
                && level.getBlockState(headPos(controller, facing)).canBeReplaced();
    }

    /**
     * Both parts get the same facing and open flag, so they match the controller they are built
     * for.
     */
    public static void build(Level level, BlockPos controller, Direction facing, boolean open) {
        placePart(level, middlePos(controller, facing), facing, GoauldSarcophagusSection.MIDDLE, open);
        placePart(level, headPos(controller, facing), facing, GoauldSarcophagusSection.HEAD, open);
    }

    /**
     * Only air cells are refilled; a cell holding any other block, including an intact part, is
     * left as it is.
     */
    public static void repairMissingParts(Level level, BlockPos controller, Direction facing, boolean open) {
        repairPart(level, middlePos(controller, facing), facing, GoauldSarcophagusSection.MIDDLE, open);
        repairPart(level, headPos(controller, facing), facing, GoauldSarcophagusSection.HEAD, open);
    }

    private static void repairPart(Level level, BlockPos pos, Direction facing, GoauldSarcophagusSection section, boolean open) {
        if (level.getBlockState(pos).isAir()) {
            placePart(level, pos, facing, section, open);
        }
    }

    private static void placePart(Level level, BlockPos pos, Direction facing, GoauldSarcophagusSection section, boolean open) {
        BlockState state = ModBlocks.GOAULD_SARCOPHAGUS_PART.get()
                .defaultBlockState()
                .setValue(GoauldSarcophagusPartBlock.FACING, facing)
                .setValue(GoauldSarcophagusPartBlock.SECTION, section)
                .setValue(GoauldSarcophagusPartBlock.OPEN, open);
        level.setBlock(pos, state, Block.UPDATE_ALL);
    }

    /**
     * Each block is written only when its OPEN value actually differs, which avoids needless block
     * updates; cells that no longer hold the expected block are skipped rather than recreated.
     */
    public static void syncOpenState(Level level, BlockPos controller, Direction facing, boolean open) {
        BlockState controllerState = level.getBlockState(controller);
        if (controllerState.is(ModBlocks.GOAULD_SARCOPHAGUS.get())
                && controllerState.getValue(GoauldSarcophagusBlock.OPEN) != open) {
            level.setBlock(controller, controllerState.setValue(GoauldSarcophagusBlock.OPEN, open), Block.UPDATE_ALL);
        }

        syncPart(level, middlePos(controller, facing), open);
        syncPart(level, headPos(controller, facing), open);
    }

    private static void syncPart(Level level, BlockPos pos, boolean open) {
        BlockState state = level.getBlockState(pos);
        if (state.is(ModBlocks.GOAULD_SARCOPHAGUS_PART.get())
                && state.getValue(GoauldSarcophagusPartBlock.OPEN) != open) {
            level.setBlock(pos, state.setValue(GoauldSarcophagusPartBlock.OPEN, open), Block.UPDATE_ALL);
        }
    }

    public static boolean isSarcophagusBlock(BlockState state) {
        return state.is(ModBlocks.GOAULD_SARCOPHAGUS.get()) || state.is(ModBlocks.GOAULD_SARCOPHAGUS_PART.get());
    }

    /**
     * Given the piece's facing, the controller of a MIDDLE part is 1 block and that of a HEAD part
     * 2 blocks opposite to it; both distances are tried, and a hit must also share that facing,
     * otherwise the result is null.
     */
    @Nullable
    public static GoauldSarcophagusBlockEntity findController(LevelAccessor level, BlockPos pos, Direction facing) {
        // A position that holds the controller itself returns at once.
        if (level.getBlockEntity(pos) instanceof GoauldSarcophagusBlockEntity direct) {
            return direct;
        }

        for (int distance = 1; distance <= 2; distance++) {
            BlockPos candidate = pos.relative(facing.getOpposite(), distance);
            if (level.getBlockEntity(candidate) instanceof GoauldSarcophagusBlockEntity sarcophagus
                    && sarcophagus.getBlockState().getValue(GoauldSarcophagusBlock.FACING) == facing) {
                return sarcophagus;
            }
        }

        return null;
    }
}
