/*
 * Controller block for a door one wide and two high, built by handing ONE_BY_TWO to the shared
 * security door block; its codec rebuilds it from block properties alone.
 */
package com.welbelix.sgjourney_mobs.blocks.door;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * 1x2 smaller security door.
 * Opening: 1 wide by 2 high.
 */
public class GoauldSecurityDoor1x2Block extends GoauldSecurityDoorBlock {
    public static final MapCodec<GoauldSecurityDoor1x2Block> CODEC =
            simpleCodec(GoauldSecurityDoor1x2Block::new);

    public GoauldSecurityDoor1x2Block(BlockBehaviour.Properties properties) {
        // The outer box is -1..1 by -1..2, so a frame three wide and four high surrounds the
        // opening.
        super(properties, GoauldDoorSize.ONE_BY_TWO);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }
}
