/*
 * Horizontal-facing block around a DialingComputerBlockEntity. That block entity is the menu
 * opened on use, runs on a server-only ticker, and supplies the items dropped when the block goes.
 * On removal the block entity is first shut down and then emptied, both before super.onRemove
 * clears it.
 */
package com.welbelix.sgjourney_mobs.blocks.stargate;

import com.welbelix.sgjourney_mobs.ModBlockEntities;
import com.welbelix.sgjourney_mobs.block_entities.stargate.DialingComputerBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The SGC dialing computer. It dials through the nearest Tau'ri crystal interface from the
 * cartouches it holds; breaking it stops any dial it runs and drops the cartouches.
 */
public class DialingComputerBlock extends BaseEntityBlock {
    public static final MapCodec<DialingComputerBlock> CODEC = simpleCodec(DialingComputerBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public DialingComputerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Flipped so that the computer's front faces the player who places it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /**
     * Train-mounted copies reach this through state.useWithoutItem as well.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Menus open only on the server, and the block position travels with the menu to the
        // client.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof DialingComputerBlockEntity computer) {
            serverPlayer.openMenu(computer, buffer -> buffer.writeBlockPos(pos));
        }
        // Success is returned on both sides, even when no menu was opened.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Skipped when only the state changes, so rotating the block with the same block type
        // leaves a running dial alone.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof DialingComputerBlockEntity computer) {
            // Shutdown comes first, while the block entity and the items it holds are still in
            // place.
            computer.shutdown();
            Containers.dropContents(level, pos, computer.createDropContainer());
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DialingComputerBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker, so dialing progress is advanced only on the server.
        return level.isClientSide()
                ? null
                : createTickerHelper(type, ModBlockEntities.DIALING_COMPUTER.get(), DialingComputerBlockEntity::serverTick);
    }
}
