/*
 * Builds four shapes when the class loads, one for each horizontal facing, by stacking a 10-pixel
 * base and three stepped slabs in nose. getShape then picks one of them by FACING. Placement sets
 * FACING opposite the placer's horizontal look, so the rounded edge is on the side toward them.
 */
package com.welbelix.sgjourney_mobs.blocks.decor;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A red nether brick with its top front edge rounded off, for step and ledge edges. The rounding
 * faces the player who placed it and is stepped in two pixels per layer.
 */
public class RedNetherBrickBullnoseBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<RedNetherBrickBullnoseBlock> CODEC = simpleCodec(RedNetherBrickBullnoseBlock::new);

    /**
     * Built once and reused, so getShape does no union work each time it is called.
     */
    private static final VoxelShape NORTH = nose(Direction.NORTH);
    private static final VoxelShape SOUTH = nose(Direction.SOUTH);
    private static final VoxelShape WEST = nose(Direction.WEST);
    private static final VoxelShape EAST = nose(Direction.EAST);

    public RedNetherBrickBullnoseBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    /**
     * A solid body up to 10 pixels, then three layers set back 1, 3 and 6 pixels from the front.
     */
    private static VoxelShape nose(Direction front) {
        VoxelShape shape = Block.box(0.0D, 0.0D, 0.0D, 16.0D, 10.0D, 16.0D);
        // Each row is {bottom, top, inset}: for example {14, 16, 6} adds a 2-pixel slab cut back 6
        // pixels from the front face.
        double[][] layers = {{10.0D, 12.0D, 1.0D}, {12.0D, 14.0D, 3.0D}, {14.0D, 16.0D, 6.0D}};
        for (double[] layer : layers) {
            double inset = layer[2];
            // The inset is cut from the side FACING points to: NORTH trims from z=0, SOUTH from
            // z=16, WEST from x=0 and EAST from x=16.
            VoxelShape box = switch (front) {
                case SOUTH -> Block.box(0.0D, layer[0], 0.0D, 16.0D, layer[1], 16.0D - inset);
                case WEST -> Block.box(inset, layer[0], 0.0D, 16.0D, layer[1], 16.0D);
                case EAST -> Block.box(0.0D, layer[0], 0.0D, 16.0D - inset, layer[1], 16.0D);
                // NORTH lands here; nose is only called with the four horizontal directions.
                default -> Block.box(0.0D, layer[0], inset, 16.0D, layer[1], 16.0D);
            };
            // Each slab is joined to the base, so the stepped slabs form one shape.
            shape = Shapes.or(shape, box);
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
        // A player looking east places the block facing WEST, with its rounded edge on the west
        // side.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // FACING is always horizontal, so the default branch is the NORTH case.
        return switch (state.getValue(FACING)) {
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            case EAST -> EAST;
            default -> NORTH;
        };
    }
}
