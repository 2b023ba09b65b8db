/*
 * Defines a statue block whose look comes entirely from its GoauldHorusStatueBlockEntity renderer,
 * while the block itself keeps only a facing and a hit box. Placement sets FACING opposite the
 * placer's horizontal look, and rotate and mirror turn it with structures. getShape returns one
 * full cube whatever the facing.
 */
package com.welbelix.sgjourney_mobs.blocks.decor;

import com.welbelix.sgjourney_mobs.block_entities.decor.GoauldHorusStatueBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A Horus falcon statue on a stepped plinth, drawn entirely by its block-entity renderer. Only the
 * plinth in the placed block collides.
 */
public class GoauldHorusStatueBlock extends BaseEntityBlock {
    public static final MapCodec<GoauldHorusStatueBlock> CODEC = simpleCodec(GoauldHorusStatueBlock::new);
    /**
     * Horizontal only; it is the single block-state property the statue has.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * The plinth, which the renderer draws 1.56 wide; clipped here to the block.
     */
    private static final VoxelShape PLINTH = Block.box(0.0D, 0.0D, 0.0D, 16.0D, 16.0D, 16.0D);

    public GoauldHorusStatueBlock(BlockBehaviour.Properties properties) {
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
        // The falcon looks at the player who placed it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // ENTITYBLOCK_ANIMATED draws no block model, leaving the whole statue to the block-entity
        // renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The state is ignored, since the cube is the same for all four facings.
        return PLINTH;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // LEFT_RIGHT mirrors a NORTH statue to SOUTH; EAST and WEST get no rotation.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every statue gets its own block entity, without which the renderer has nothing to draw.
        return new GoauldHorusStatueBlockEntity(pos, state);
    }
}
