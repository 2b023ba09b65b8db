/*
 * Declares a lectern variant that inherits all of the vanilla lectern's behaviour and only passes
 * its properties through.
 */
package com.welbelix.sgjourney_mobs.blocks.lectern;

import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class GoauldLecternBlock extends LecternBlock {

    public GoauldLecternBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
