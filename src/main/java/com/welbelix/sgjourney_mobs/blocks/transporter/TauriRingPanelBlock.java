/*
 * A thin wall-mounted panel for transport rings, facing the clicked wall face or the player. Its
 * shape is a slab three pixels deep, set against the side opposite FACING. On the server, using it
 * opens the block entity's menu and then pushes fresh destination data to that menu. Unlike the
 * other device blocks, its ticker is handed out on both client and server.
 */
package com.welbelix.sgjourney_mobs.blocks.transporter;

import com.welbelix.sgjourney_mobs.ModBlockEntities;
import com.welbelix.sgjourney_mobs.block_entities.transporter.TauriRingPanelEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A Tau'ri control panel for the nearest transport rings, mounted on the wall behind it. Using it
 * opens the six destination buttons.
 */
public class TauriRingPanelBlock extends BaseEntityBlock {
    public static final MapCodec<TauriRingPanelBlock> CODEC = simpleCodec(TauriRingPanelBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * A panel three pixels thick against the wall opposite its facing.
     */
    private static final VoxelShape NORTH = Block.box(2.0D, 2.0D, 13.0D, 14.0D, 14.0D, 16.0D);
    /**
     * Each shape mirrors NORTH. SOUTH fills z 0..3 pixels, WEST fills x 13..16 and EAST fills x
     * 0..3, so the back of the panel always lies on the side its FACING points away from.
     */
    private static final VoxelShape SOUTH = Block.box(2.0D, 2.0D, 0.0D, 14.0D, 14.0D, 3.0D);
    private static final VoxelShape WEST = Block.box(13.0D, 2.0D, 2.0D, 16.0D, 14.0D, 14.0D);
    private static final VoxelShape EAST = Block.box(0.0D, 2.0D, 2.0D, 3.0D, 14.0D, 14.0D);

    public TauriRingPanelBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH is only the default, used before placement picks the wall.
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
        // Clicking a wall mounts the panel on it; otherwise it faces the player.
        Direction face = context.getClickedFace();
        // Clicking the east side of a wall block gives EAST, so the panel faces east with its back
        // on that wall. Clicking a floor or ceiling gives a vertical face, so it falls back to the
        // direction facing the player.
        Direction facing = face.getAxis().isHorizontal() ? face : context.getHorizontalDirection().getOpposite();
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // This runs only for a server player when the block entity at pos is a panel. Otherwise
        // the interaction still reports success below.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof TauriRingPanelEntity panel) {
            serverPlayer.openMenu(panel, buffer -> buffer.writeBlockPos(pos));
            // Sent after the menu opens, so the new screen gets the current destinations.
            panel.refreshLiveDestinations();
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // HORIZONTAL_FACING holds only four values, so default can only be NORTH.
        return switch (state.getValue(FACING)) {
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            case EAST -> EAST;
            default -> NORTH;
        };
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
        // The mirror becomes a half turn when it flips FACING's axis and no turn otherwise. For
        // example, an east-facing panel flipped along X ends up facing west.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TauriRingPanelEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // With no isClientSide check, TauriRingPanelEntity::tick runs on both sides, for the
        // registered panel type only.
        return createTickerHelper(type, ModBlockEntities.TAURI_RING_PANEL.get(), TauriRingPanelEntity::tick);
    }
}
