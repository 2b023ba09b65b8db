// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.blocks.tech;

import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;

public abstract class AbstractLiquidizerBlock extends BaseEntityBlock {
    protected AbstractLiquidizerBlock(Properties properties) {
        super(properties);
    }

    public abstract Block getDroppedBlock();

    public abstract long getEnergyCapacity();
}
