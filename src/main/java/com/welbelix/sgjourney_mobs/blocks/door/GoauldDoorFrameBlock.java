package com.welbelix.sgjourney_mobs.blocks.door;

import com.welbelix.sgjourney_mobs.block_entities.door.GoauldDoorFrameBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Frame cell of a door that a builder can camouflage as another block. Using it with a block item
 * sets the appearance and sneaking with an empty hand clears it; the block entity keeps
 * CAMOUFLAGED in step. Other uses go to the door, as for any door part.
 */
public class GoauldDoorFrameBlock extends GoauldDoorPartBlock implements EntityBlock {
    public static final MapCodec<GoauldDoorFrameBlock> CODEC = simpleCodec(GoauldDoorFrameBlock::new);
    public static final BooleanProperty CAMOUFLAGED = BooleanProperty.create("camouflaged");

    public GoauldDoorFrameBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(CAMOUFLAGED, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(CAMOUFLAGED);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hitResult) {
        // Only builders may camouflage a frame. A rejected appearance falls through to normal use.
        if (!player.mayBuild() || !(stack.getItem() instanceof BlockItem blockItem)
                || !(level.getBlockEntity(pos) instanceof GoauldDoorFrameBlockEntity frame)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!level.isClientSide() && !frame.setAppearance(blockItem.getBlock().defaultBlockState())) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hitResult) {
        // Clearing takes precedence only on a camouflaged frame; otherwise the use operates the
        // door.
        if (player.isShiftKeyDown() && player.mayBuild()
                && level.getBlockEntity(pos) instanceof GoauldDoorFrameBlockEntity frame
                && (frame.getAppearance() != null || state.getValue(CAMOUFLAGED))) {
            if (!level.isClientSide()) {
                frame.clearAppearance();
            }
            return InteractionResult.sidedSuccess(level.isClientSide());
        }
        return super.useWithoutItem(state, level, pos, player, hitResult);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GoauldDoorFrameBlockEntity(pos, state);
    }
}
