/*
 * Gives the block an outline that covers the full one-block footprint but is only a quarter block
 * high. The codec rebuilds the block from its properties, and getShape returns one shared shape
 * for every state and position.
 */
package com.welbelix.sgjourney_mobs.gamekeeper;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A low pile of gold on the floor, left by the Gamekeeper's encounter. It has no collision.
 */
public class GoldPileBlock extends Block {
    public static final MapCodec<GoldPileBlock> CODEC = simpleCodec(GoldPileBlock::new);
    /**
     * Box coordinates are in block units, so the 0.25 top is 4 of a block's 16 pixels.
     */
    private static final VoxelShape SHAPE = Shapes.box(0.0D, 0.0D, 0.0D, 1.0D, 0.25D, 1.0D);

    public GoldPileBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }
}
