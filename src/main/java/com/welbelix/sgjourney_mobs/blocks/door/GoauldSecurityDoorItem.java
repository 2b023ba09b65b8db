package com.welbelix.sgjourney_mobs.blocks.door;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * Places the controller above the clicked position so the structure's bottom row starts at the
 * clicked block, and refuses placement when the whole structure does not fit.
 */
public final class GoauldSecurityDoorItem extends BlockItem {
    public GoauldSecurityDoorItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Nullable
    @Override
    public BlockPlaceContext updatePlacementContext(BlockPlaceContext context) {
        GoauldDoorSize size = ((GoauldSecurityDoorBlock) getBlock()).getDoorSize();
        BlockPos clicked = context.getClickedPos();
        // Every size has minVertical -1, so the controller goes one block above the clicked
        // position and the bottom frame row lands on it.
        BlockPos controller = clicked.above(-size.minVertical());

        // Check the whole structure before the controller is placed.
        if (!GoauldDoorMultiblock.canBuild(
                context.getLevel(),
                controller,
                context.getHorizontalDirection().getOpposite(),
                size
        )) {
            GoauldSecurityDoorBlock.showPlacementWarning(context, size);
            // A null context makes BlockItem refuse the placement.
            return null;
        }

        // The click is retargeted to the controller position, keeping the clicked face.
        return BlockPlaceContext.at(context, controller, context.getClickedFace());
    }
}
