/*
 * Controller block for a door two wide and two high, built by handing TWO_BY_TWO to the shared
 * security door block; its codec rebuilds it from block properties alone.
 */
package com.welbelix.sgjourney_mobs.blocks.door;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * 2x2 smaller security door.
 * Opening: 2 wide by 2 high.
 */
public class GoauldSecurityDoor2x2Block extends GoauldSecurityDoorBlock {
    public static final MapCodec<GoauldSecurityDoor2x2Block> CODEC =
            simpleCodec(GoauldSecurityDoor2x2Block::new);

    public GoauldSecurityDoor2x2Block(BlockBehaviour.Properties properties) {
        // The outer box is -1..2 by -1..2, a four by four frame with the controller in the
        // opening's bottom left.
        super(properties, GoauldDoorSize.TWO_BY_TWO);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }
}
