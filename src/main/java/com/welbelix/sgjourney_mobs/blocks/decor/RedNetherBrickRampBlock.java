/*
 * Defines a horizontally facing ramp block whose shape is four stacked 4-pixel slabs, each shorter
 * than the one below, so the top rises toward the facing side. The four facing shapes are built
 * once by steps when the class loads, and getShape only picks one by FACING. Placement sets FACING
 * from the direction the player looks. Client animation ticks are passed on to the stored base
 * block state.
 */
package com.welbelix.sgjourney_mobs.blocks.decor;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A red nether brick ramp: like a stair, but rising in four quarter steps toward its facing, so
 * it reads as a slope. Like a stair it borrows the look and effects of its base block.
 */
public class RedNetherBrickRampBlock extends HorizontalDirectionalBlock {
    /**
     * The codec recreates the block from its properties alone, so the base state is fixed here to
     * red nether bricks rather than read from data.
     */
    public static final MapCodec<RedNetherBrickRampBlock> CODEC = simpleCodec(
            properties -> new RedNetherBrickRampBlock(Blocks.RED_NETHER_BRICKS.defaultBlockState(), properties));

    /**
     * Built once at class initialisation; getShape returns these shared instances instead of
     * rebuilding the union on every query.
     */
    private static final VoxelShape NORTH = steps(Direction.NORTH);
    private static final VoxelShape SOUTH = steps(Direction.SOUTH);
    private static final VoxelShape WEST = steps(Direction.WEST);
    private static final VoxelShape EAST = steps(Direction.EAST);

    /**
     * Read only by animateTick, which runs the base block's client effects as if this position
     * held it.
     */
    private final BlockState baseState;

    public RedNetherBrickRampBlock(BlockState baseState, BlockBehaviour.Properties properties) {
        super(properties);
        this.baseState = baseState;
        // stateDefinition already holds FACING here because the superclass constructor built it
        // through createBlockStateDefinition.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    /**
     * Layer i (0..3) spans 4 pixels of height and reaches 16 - 4i pixels back from the high side.
     */
    private static VoxelShape steps(Direction high) {
        VoxelShape shape = Shapes.empty();
        for (int i = 0; i < 4; i++) {
            // For layer i=2 this gives y from 8 to 12 and a depth of 8, so with high SOUTH the box
            // spans z 8 to 16, the southern half of the cell.
            double y0 = i * 4.0D;
            double depth = 16.0D - i * 4.0D;
            VoxelShape layer = switch (high) {
                case SOUTH -> Block.box(0.0D, y0, 16.0D - depth, 16.0D, y0 + 4.0D, 16.0D);
                case WEST -> Block.box(0.0D, y0, 0.0D, depth, y0 + 4.0D, 16.0D);
                case EAST -> Block.box(16.0D - depth, y0, 0.0D, 16.0D, y0 + 4.0D, 16.0D);
                // NORTH lands here: the box starts at the north edge z=0, so the tallest layer
                // (i=3, z 0 to 4) sits on the north side.
                default -> Block.box(0.0D, y0, 0.0D, 16.0D, y0 + 4.0D, depth);
            };
            // Layer 0 has depth 16, so the union always includes a full-width bottom slab 4 pixels
            // high.
            shape = Shapes.or(shape, layer);
        }
        return shape;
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
        // As with stairs, the ramp rises away from the player who placed it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Effects come from the base block's own animateTick, called with the base state but at
        // this ramp's position.
        baseState.getBlock().animateTick(baseState, level, pos, random);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // FACING holds only horizontal values, so the default arm serves NORTH.
        return switch (state.getValue(FACING)) {
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            case EAST -> EAST;
            default -> NORTH;
        };
    }
}
