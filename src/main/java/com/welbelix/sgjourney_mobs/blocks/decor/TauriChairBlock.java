/*
 * Defines a facing chair block. Placement turns it toward the placing player, and its shape is a
 * seat box plus a backrest on the side opposite the facing. An empty-hand use passes the level,
 * position, facing and player to GoauldBenchSeatEntity.sit and returns that call's result as the
 * interaction result.
 */
package com.welbelix.sgjourney_mobs.blocks.decor;

import com.welbelix.sgjourney_mobs.entities.GoauldBenchSeatEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * An SGC office chair. Using it seats the player facing the way the chair faces; the seat entity
 * marks itself as a Tau'ri chair seat from this block.
 */
public class TauriChairBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<TauriChairBlock> CODEC = simpleCodec(TauriChairBlock::new);

    /**
     * Seat body: 12x10x12 pixels centred in the cell, 2 pixels in from each side.
     */
    private static final VoxelShape SEAT = Block.box(2.0D, 0.0D, 2.0D, 14.0D, 10.0D, 14.0D);
    /**
     * The backrest runs from y 10 to 24, so the shape reaches 8 pixels into the block above. For
     * NORTH it occupies z 12 to 14, the south rim of the seat, behind someone facing north.
     */
    private static final VoxelShape NORTH = Shapes.or(SEAT, Block.box(2.0D, 10.0D, 12.0D, 14.0D, 24.0D, 14.0D));
    private static final VoxelShape SOUTH = Shapes.or(SEAT, Block.box(2.0D, 10.0D, 2.0D, 14.0D, 24.0D, 4.0D));
    private static final VoxelShape WEST = Shapes.or(SEAT, Block.box(12.0D, 10.0D, 2.0D, 14.0D, 24.0D, 14.0D));
    private static final VoxelShape EAST = Shapes.or(SEAT, Block.box(2.0D, 10.0D, 2.0D, 4.0D, 24.0D, 14.0D));

    public TauriChairBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The chair faces the player who placed it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The facing passed on is the chair's FACING state, which placement set toward the player
        // who placed it.
        return GoauldBenchSeatEntity.sit(level, pos, state.getValue(FACING), player);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The backrest stands on the side away from the facing.
        return switch (state.getValue(FACING)) {
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            case EAST -> EAST;
            // FACING holds only horizontal values, so the default arm serves NORTH.
            default -> NORTH;
        };
    }
}
