/*
 * Provides the advanced liquidizer block, which creates an AdvancedLiquidizerBlockEntity, ticks it
 * through the shared AbstractLiquidizerEntity.tick and opens AdvancedLiquidizerMenu when used on
 * the server. The block position is written into the open-menu buffer, and the menu's buffer
 * constructor reads it back to find the same block entity on the client. Energy capacity comes
 * from the common naquadah liquidizer config.
 */
package com.welbelix.sgjourney_mobs.liquidizer;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.povstalec.sgjourney.common.block_entities.tech.AbstractLiquidizerEntity;
import net.povstalec.sgjourney.common.blocks.tech.AbstractLiquidizerBlock;
import net.povstalec.sgjourney.common.config.CommonTechConfig;

public final class AdvancedLiquidizerBlock extends AbstractLiquidizerBlock {
    public static final MapCodec<AdvancedLiquidizerBlock> CODEC = simpleCodec(AdvancedLiquidizerBlock::new);

    public AdvancedLiquidizerBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected MapCodec<AdvancedLiquidizerBlock> codec() { return CODEC; }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AdvancedLiquidizerBlockEntity(pos, state);
    }

    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper gives a ticker only when the requested type is the registered
        // BLOCK_ENTITY and null otherwise, so other block entity types are never ticked by this
        // block.
        return createTickerHelper(type, AdvancedLiquidizerRegistration.BLOCK_ENTITY, (tickLevel, pos, blockState, entity) -> {
            AbstractLiquidizerEntity.tick(tickLevel, pos, blockState, entity);
        });
    }

    @Override public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only a server player opens the menu, and only when the block entity at this position is
        // the advanced type. The position written here is what AdvancedLiquidizerMenu(int,
        // Inventory, FriendlyByteBuf) reads.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof AdvancedLiquidizerBlockEntity entity) {
            serverPlayer.openMenu(new SimpleMenuProvider((id, inventory, ignored) -> new AdvancedLiquidizerMenu(id, inventory, entity), Component.translatable("block.sgjourney_mobs.advanced_naquadah_liquidizer")), buffer -> buffer.writeBlockPos(pos));
        }
        // Returned on both sides whether or not a menu was opened: success on the client and
        // consume on the server.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    /**
     * Reports the block itself as the item to drop.
     */
    @Override public Block getDroppedBlock() { return this; }
    @Override public long getEnergyCapacity() { return CommonTechConfig.naquadah_liquidizer_energy_capacity.get(); }
}
