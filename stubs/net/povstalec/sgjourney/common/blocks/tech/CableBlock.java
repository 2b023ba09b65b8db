// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.blocks.tech;

import net.minecraft.world.level.block.Block;

// An energy cable: moves up to energyTransfer() per tick; some kinds also carry zero point energy.
public class CableBlock extends Block {
    private final long energyTransfer;
    private final boolean zeroPointEnergy;

    public CableBlock(Properties properties, long energyTransfer, boolean zeroPointEnergy) {
        super(properties);
        this.energyTransfer = energyTransfer;
        this.zeroPointEnergy = zeroPointEnergy;
    }

    public long energyTransfer() {
        return energyTransfer;
    }

    public boolean transfersZeroPointEnergy() {
        return zeroPointEnergy;
    }
}
