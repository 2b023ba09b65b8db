package com.welbelix.sgjourney_mobs.blocks.generator;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Casing and core of the Goa'uld generator. The controller sets FORMED on every part of a
 * complete structure and clears it when the structure breaks.
 */
public class GoauldGeneratorPartBlock extends Block {
    public static final MapCodec<GoauldGeneratorPartBlock> CODEC = simpleCodec(GoauldGeneratorPartBlock::new);
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");

    public GoauldGeneratorPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FORMED, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FORMED);
    }
}
