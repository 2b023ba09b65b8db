/*
 * Defines the crusher block, which pairs a boolean LIT block state with a GoauldCrusherBlockEntity
 * that holds its inventory. Using the block on the server opens the block entity's menu, with the
 * block position written to the buffer for the client. The block entity is ticked only on the
 * server, through GoauldCrusherBlockEntity.serverTick. When the block is replaced by a different
 * block, every inventory slot is dropped at the block centre before the vanilla removal runs.
 */
package com.welbelix.sgjourney_mobs.crusher;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The Goa'uld crusher. It takes items dropped on top or put in its menu; LIT shows while it
 * works.
 */
public final class GoauldCrusherBlock extends BaseEntityBlock {
    /**
     * simpleCodec rebuilds the block from its Properties alone; codec() hands this out.
     */
    public static final MapCodec<GoauldCrusherBlock> CODEC = simpleCodec(GoauldCrusherBlock::new);
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public GoauldCrusherBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A fresh crusher starts with LIT false, so it looks idle until other code sets the
        // property.
        registerDefaultState(stateDefinition.any().setValue(LIT, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Registering LIT here is what allows the constructor's setValue(LIT, false) and any later
        // LIT change; setValue on an unregistered property throws.
        builder.add(LIT);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The position goes into the buffer so the client menu finds the same block entity.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof GoauldCrusherBlockEntity crusher) {
            // Only the server opens the menu; on the client the method falls through to the result
            // below.
            serverPlayer.openMenu(crusher, buffer -> buffer.writeBlockPos(pos));
        }
        // sidedSuccess gives SUCCESS on the client, so the hand swings, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Switching LIT keeps the block; only a real removal drops the input and outputs.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof GoauldCrusherBlockEntity crusher) {
            var inventory = crusher.getInventory();
            for (int slot = 0; slot < inventory.getSlots(); slot++) {
                ItemStack stack = inventory.getStackInSlot(slot);
                // Each slot's stack is copied before it is dropped, and all drops spawn at the
                // block centre.
                Containers.dropItemStack(level, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, stack.copy());
            }
        }
        // The super call still runs in every case, which is what removes the block entity after a
        // real removal.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock defaults to an invisible render shape, so MODEL is needed for the block
        // model to be drawn.
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GoauldCrusherBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker; createTickerHelper also returns null when the type is not the
        // registered crusher block entity type.
        return level.isClientSide()
                ? null
                : createTickerHelper(type, GoauldCrusherRegistration.BLOCK_ENTITY, GoauldCrusherBlockEntity::serverTick);
    }
}
