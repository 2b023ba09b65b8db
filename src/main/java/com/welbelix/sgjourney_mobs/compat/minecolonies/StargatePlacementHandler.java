/*
 * Structurize placement handler for stargate base and ring blocks from both gate families. Inside
 * the Ring of the Gods hut, ring cells cost nothing and are skipped. The base cell asks for the
 * marked requirement, takes whatever gate the builder holds, and faces the way the hut block
 * faces. Outside the hut, only wayfarer gates take the custom path, and everything else goes to
 * the general handler. Custom placement sets only the base block, after checking that the whole
 * footprint is loaded, within limits and free. `setup` must run on common setup so the handler
 * gets registered.
 */
package com.welbelix.sgjourney_mobs.compat.minecolonies;

import com.ldtteam.structurize.placement.IPlacementContext;
import com.ldtteam.structurize.placement.handlers.placement.IPlacementHandler;
import com.ldtteam.structurize.placement.handlers.placement.PlacementHandlers;
import com.ldtteam.structurize.placement.structure.IStructureHandler;
import com.welbelix.wayfarer.GateBlock;
import com.welbelix.wayfarer.GatePartBlock;
import com.welbelix.wayfarer.GateStructure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Tuple;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.povstalec.sgjourney.common.block_entities.stargate.AbstractStargateEntity;
import net.povstalec.sgjourney.common.blocks.stargate.AbstractStargateBaseBlock;
import net.povstalec.sgjourney.common.blocks.stargate.AbstractStargateRingBlock;
import net.povstalec.sgjourney.common.blockstates.Orientation;
import net.povstalec.sgjourney.common.blockstates.StargatePart;

public final class StargatePlacementHandler implements IPlacementHandler {
    /**
     * Handles every block this class does not treat itself.
     */
    private final PlacementHandlers.GeneralBlockPlacementHandler fallback = new PlacementHandlers.GeneralBlockPlacementHandler();

    public static void setup(FMLCommonSetupEvent event) {
        // `enqueueWork` runs the registration on the main thread once parallel setup has finished.
        event.enqueueWork(() -> PlacementHandlers.add(new StargatePlacementHandler()));
    }

    /**
     * True for the non-base cells of both gate families.
     */
    private static boolean part(BlockState state) {
        return state.getBlock() instanceof GatePartBlock
                || state.getBlock() instanceof AbstractStargateRingBlock;
    }

    @Override
    public boolean canHandle(Level level, BlockPos pos, BlockState state) {
        return part(state) || RingOfGodsGateMaterial.isGate(state.getBlock());
    }

    @Override
    public List<ItemStack> getRequiredItems(Level level, BlockPos pos, BlockState state, CompoundTag tag, IPlacementContext context) {
        // Part cells never need items, so only the base cell is charged.
        if (part(state)) {
            return List.of();
        }
        if (RingOfGodsGateMaterial.isHut(context)) {
            return List.of(RingOfGodsGateMaterial.requirement());
        }
        return fallback.getRequiredItems(level, pos, state, tag, context);
    }

    @Override
    public boolean doesWorldStateMatchBlueprintState(BlockState world, BlockState blueprint, Tuple<BlockEntity, CompoundTag> entities, IPlacementContext context) {
        // Inside the hut, a part cell counts as done if it is air or any part. The base cell
        // accepts any gate, so a wayfarer gate satisfies a Milky Way blueprint cell.
        if (RingOfGodsGateMaterial.isHut(context)) {
            return part(blueprint)
                    ? world.isAir() || part(world)
                    : RingOfGodsGateMaterial.isGate(world.getBlock());
        }
        // A wayfarer part matches any wayfarer part, whatever its state.
        if (blueprint.getBlock() instanceof GatePartBlock) {
            return world.getBlock() instanceof GatePartBlock;
        }
        return fallback.doesWorldStateMatchBlueprintState(world, blueprint, entities, context);
    }

    @Override
    public IPlacementHandler.ActionProcessingResult handle(Level level, BlockPos pos, BlockState state, CompoundTag tag, IPlacementContext context) {
        boolean hut = RingOfGodsGateMaterial.isHut(context);
        // Hut parts and wayfarer parts return PASS and are not placed here. Only SGJourney ring
        // blocks outside the hut are placed directly.
        if (part(state)) {
            return hut || state.getBlock() instanceof GatePartBlock
                    ? IPlacementHandler.ActionProcessingResult.PASS
                    : PlacementHandlers.simplePlacement(level, pos, state, context.getRotationMirror(), null);
        }
        // Outside the hut, SGJourney base blocks use general placement, and only wayfarer gates
        // continue.
        if (!hut && !(state.getBlock() instanceof GateBlock)) {
            return fallback.handle(level, pos, state, tag, context);
        }

        ItemStack supplied;
        // A non-creative builder without a gate is denied. A creative builder falls back to the
        // blueprint's block.
        if (hut && context instanceof IStructureHandler handler) {
            supplied = RingOfGodsGateMaterial.findGate(handler.getInventory());
            if (supplied.isEmpty() && !handler.isCreative()) {
                return IPlacementHandler.ActionProcessingResult.DENY;
            }
            if (supplied.isEmpty()) {
                supplied = new ItemStack(state.getBlock());
            }
        } else {
            supplied = new ItemStack(state.getBlock());
        }

        // The block comes from the supplied item, so the hut builds the gate type the builder held
        // rather than the one in the blueprint.
        Block block = ((BlockItem) supplied.getItem()).getBlock();
        Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        // Inside the hut, the hut block's facing replaces the blueprint cell's facing.
        if (hut) {
            BlockState primary = context.getBluePrint().getBlockState(
                    context.getBluePrint().getPrimaryBlockOffset());
            facing = primary.getValue(BlockStateProperties.HORIZONTAL_FACING);
        }
        // Only the facing is carried over, and every other property starts from the default state.
        BlockState desired = block.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, facing);

        // Wayfarer cells come from the fixed u/v offsets around `pos`. SGJourney cells come from
        // the block's parts at the default orientation. Any other block is denied.
        List<BlockPos> footprint = new ArrayList<>();
        if (block instanceof GateBlock) {
            for (var cell : GateStructure.CELLS) {
                footprint.add(GateStructure.position(pos, facing, cell.u(), cell.v()));
            }
        } else if (block instanceof AbstractStargateBaseBlock journey) {
            Orientation orientation = desired.getValue(AbstractStargateBaseBlock.ORIENTATION);
            for (StargatePart cell : journey.getParts()) {
                footprint.add(cell.getRingPos(pos, facing, orientation));
            }
        } else {
            return IPlacementHandler.ActionProcessingResult.DENY;
        }

        // The whole footprint is checked before anything is changed, so a denied gate leaves no
        // blocks behind. The base cell may hold something that cannot be replaced, because it is
        // overwritten.
        for (BlockPos cell : footprint) {
            if (level.isOutsideBuildHeight(cell)
                    || !level.hasChunkAt(cell)
                    || !level.getWorldBorder().isWithinBounds(cell)) {
                return IPlacementHandler.ActionProcessingResult.DENY;
            }
            if (!cell.equals(pos) && !level.getBlockState(cell).canBeReplaced()) {
                return IPlacementHandler.ActionProcessingResult.DENY;
            }
        }

        if (!level.setBlock(pos, desired, Block.UPDATE_ALL)) {
            return IPlacementHandler.ActionProcessingResult.DENY;
        }
        // Item data goes to the new block entity first, and then `setPlacedBy` runs with no
        // placer, just as when an item is placed.
        BlockItem.updateCustomBlockEntityTag(level, null, pos, supplied);
        BlockEntity entity = level.getBlockEntity(pos);
        if (entity != null) {
            entity.applyComponentsFromItemStack(supplied);
        }
        block.setPlacedBy(level, pos, desired, null, supplied);
        // Only the server generates SGJourney gate data.
        if (!level.isClientSide && entity instanceof AbstractStargateEntity<?> journeyGate) {
            journeyGate.generate();
        }
        return IPlacementHandler.ActionProcessingResult.SUCCESS;
    }

    @Override
    public void handleRemoval(IStructureHandler handler, Level level, BlockPos pos, CompoundTag tag) {
        // Part cells are removed directly, while other blocks use general removal.
        if (part(level.getBlockState(pos))) {
            level.removeBlock(pos, false);
        } else {
            fallback.handleRemoval(handler, level, pos, tag);
        }
    }
}
