// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.capabilities;

// Energy that other blocks may only take (a ZPM); receiving is refused.
public abstract class ZeroPointEnergy extends SGJourneyEnergy {
    public ZeroPointEnergy(long capacity, long maxExtract) {
        super(capacity, 0, maxExtract);
    }

    @Override
    public boolean canReceive() {
        return false;
    }
}
