// Stand-in for Structurize (not the real code): only what this mod uses.
package com.ldtteam.structurize.placement.handlers.placement;

import com.ldtteam.structurize.api.RotationMirror;
import com.ldtteam.structurize.placement.IPlacementContext;
import com.ldtteam.structurize.placement.structure.IStructureHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Tuple;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import java.util.ArrayList;
import java.util.List;

/** The placement handlers, newest first; the general handler takes what no other does. */
public final class PlacementHandlers {
    private static final List<IPlacementHandler> HANDLERS = new ArrayList<>(List.of(new GeneralBlockPlacementHandler()));

    private PlacementHandlers() {
    }

    public static void add(IPlacementHandler handler) {
        HANDLERS.addFirst(handler);
    }

    public static IPlacementHandler.ActionProcessingResult simplePlacement(Level level, BlockPos pos, BlockState state, RotationMirror rotationMirror, CompoundTag blockEntityData) {
        // Only sets the block with update flag 3 and ignores the rotation/mirror and block-entity
        // data arguments, whereas Structurize also applies the given block-entity data to the
        // placed block.
        return level.setBlock(pos, state, 3) ? IPlacementHandler.ActionProcessingResult.SUCCESS : IPlacementHandler.ActionProcessingResult.DENY;
    }

    public static class GeneralBlockPlacementHandler implements IPlacementHandler {
        @Override
        public boolean canHandle(Level level, BlockPos pos, BlockState state) {
            return true;
        }

        @Override
        public List<ItemStack> getRequiredItems(Level level, BlockPos pos, BlockState state, CompoundTag tag, IPlacementContext context) {
            ItemStack stack = new ItemStack(state.getBlock().asItem());
            return stack.isEmpty() ? List.of() : List.of(stack);
        }

        @Override
        public boolean doesWorldStateMatchBlueprintState(BlockState world, BlockState blueprint, Tuple<BlockEntity, CompoundTag> entities, IPlacementContext context) {
            return world.equals(blueprint);
        }

        @Override
        public ActionProcessingResult handle(Level level, BlockPos pos, BlockState state, CompoundTag tag, IPlacementContext context) {
            return simplePlacement(level, pos, state, context.getRotationMirror(), tag);
        }

        @Override
        public void handleRemoval(IStructureHandler handler, Level level, BlockPos pos, CompoundTag tag) {
            level.removeBlock(pos, false);
        }
    }
}
