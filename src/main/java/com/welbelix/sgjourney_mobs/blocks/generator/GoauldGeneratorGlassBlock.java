package com.welbelix.sgjourney_mobs.blocks.generator;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A see-through face block of the generator. As a part block it shows formation like the casing.
 */
public class GoauldGeneratorGlassBlock extends GoauldGeneratorPartBlock {
    public static final MapCodec<GoauldGeneratorGlassBlock> CODEC = simpleCodec(GoauldGeneratorGlassBlock::new);

    public GoauldGeneratorGlassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }
}
