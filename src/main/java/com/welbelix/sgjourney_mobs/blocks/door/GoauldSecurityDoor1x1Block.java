/*
 * Controller block for the smallest door: it passes ONE_BY_ONE to the shared security door block,
 * and its codec rebuilds it from block properties alone.
 */
package com.welbelix.sgjourney_mobs.blocks.door;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class GoauldSecurityDoor1x1Block extends GoauldSecurityDoorBlock {
    public static final MapCodec<GoauldSecurityDoor1x1Block> CODEC =
            simpleCodec(GoauldSecurityDoor1x1Block::new);

    public GoauldSecurityDoor1x1Block(BlockBehaviour.Properties properties) {
        super(properties, GoauldDoorSize.ONE_BY_ONE);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }
}
