// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.capabilities;

import net.neoforged.neoforge.energy.IEnergyStorage;

// Long-valued energy buffer; the int IEnergyStorage methods are clamped views of it.
public abstract class SGJourneyEnergy implements IEnergyStorage {
    protected long energy;
    protected long capacity;
    protected long maxReceive;
    protected long maxExtract;

    public SGJourneyEnergy(long capacity, long maxReceive, long maxExtract) {
        this.capacity = capacity;
        this.maxReceive = maxReceive;
        this.maxExtract = maxExtract;
    }

    public abstract void onEnergyChanged(long difference, boolean simulate);

    public static int regularEnergy(long energy) {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, energy));
    }

    public static String energyToString(long energy) {
        return energy + " FE";
    }

    public long getTrueEnergyStored() {
        return energy;
    }

    public long getTrueMaxEnergyStored() {
        return capacity;
    }

    public long receiveLongEnergy(long maxReceive, boolean simulate) {
        if (!canReceive() || maxReceive <= 0)
            return 0;
        long received = Math.min(Math.max(0, capacity - energy), Math.min(this.maxReceive, maxReceive));
        if (!simulate)
            energy += received;
        onEnergyChanged(received, simulate);
        return received;
    }

    public long receiveZeroPointEnergy(long maxReceive, boolean simulate) {
        long received = Math.min(Math.max(0, capacity - energy), Math.max(0, maxReceive));
        if (!simulate)
            energy += received;
        onEnergyChanged(received, simulate);
        return received;
    }

    public long extractLongEnergy(long maxExtract, boolean simulate) {
        if (!canExtract() || maxExtract <= 0)
            return 0;
        return depleteEnergy(Math.min(this.maxExtract, maxExtract), simulate);
    }

    // Takes energy regardless of the extract limit (the owner's own use).
    public long depleteEnergy(long amount, boolean simulate) {
        long taken = Math.min(energy, Math.max(0, amount));
        if (!simulate)
            energy -= taken;
        onEnergyChanged(-taken, simulate);
        return taken;
    }

    public void setEnergyNoUpdate(long energy) {
        this.energy = energy;
    }

    public long setEnergy(long energy) {
        long difference = energy - this.energy;
        setEnergyNoUpdate(energy);
        onEnergyChanged(difference, false);
        return this.energy;
    }

    public boolean canReceive() {
        return maxReceive > 0;
    }

    public boolean canExtract() {
        return maxExtract > 0;
    }

    public int receiveEnergy(int maxReceive, boolean simulate) {
        return regularEnergy(receiveLongEnergy(maxReceive, simulate));
    }

    public int extractEnergy(int maxExtract, boolean simulate) {
        return regularEnergy(extractLongEnergy(maxExtract, simulate));
    }

    public int getEnergyStored() {
        return regularEnergy(energy);
    }

    public int getMaxEnergyStored() {
        return regularEnergy(capacity);
    }
}
