// Stand-in for Structurize (not the real code): only what this mod uses.
package com.ldtteam.structurize.placement.handlers.placement;

import com.ldtteam.structurize.placement.IPlacementContext;
import com.ldtteam.structurize.placement.structure.IStructureHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Tuple;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import java.util.List;

/** Places one kind of block of a blueprint and says what it costs. */
public interface IPlacementHandler {
    boolean canHandle(Level level, BlockPos pos, BlockState state);

    List<ItemStack> getRequiredItems(Level level, BlockPos pos, BlockState state, CompoundTag tag, IPlacementContext context);

    boolean doesWorldStateMatchBlueprintState(BlockState world, BlockState blueprint, Tuple<BlockEntity, CompoundTag> entities, IPlacementContext context);

    ActionProcessingResult handle(Level level, BlockPos pos, BlockState state, CompoundTag tag, IPlacementContext context);

    void handleRemoval(IStructureHandler handler, Level level, BlockPos pos, CompoundTag tag);

    enum ActionProcessingResult {
        PASS, DENY, SUCCESS
    }
}
