// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.blocks.stargate;

import net.minecraft.world.level.block.Block;

public abstract class AbstractStargateRingBlock extends Block {
    protected AbstractStargateRingBlock(Properties properties) {
        super(properties);
    }
}
