// Stand-in for MineColonies (not the real code): only what this mod uses.
package com.minecolonies.api.blocks;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;

/** A block that stands for a colony building. */
public abstract class AbstractColonyBlock<B extends AbstractColonyBlock<B>> extends Block implements EntityBlock {
    protected AbstractColonyBlock(Properties properties) {
        super(properties);
    }
}
