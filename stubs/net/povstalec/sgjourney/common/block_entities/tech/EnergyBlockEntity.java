// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.block_entities.tech;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.povstalec.sgjourney.common.capabilities.SGJourneyEnergy;

// A block entity with a long energy buffer that can push energy to its neighbours.
public abstract class EnergyBlockEntity extends BlockEntity {
    public SGJourneyEnergy energyStorage;

    public EnergyBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        this.energyStorage = createEnergyStorage();
    }

    public SGJourneyEnergy createEnergyStorage() {
        return new SGJourneyEnergy(getEnergyCapacity(), getMaxEnergyReceive(), getMaxEnergyExtract()) {
            @Override
            public void onEnergyChanged(long difference, boolean simulate) {
                if (!simulate && difference != 0)
                    EnergyBlockEntity.this.setChanged();
            }
        };
    }

    public SGJourneyEnergy getEnergyStorage() {
        return energyStorage;
    }

    public IEnergyStorage getEnergyHandler(Direction side) {
        return side == null || isCorrectEnergySide(side) ? energyStorage : null;
    }

    public IItemHandler getItemHandler(Direction side) {
        return null;
    }

    public boolean isCorrectEnergySide(Direction side) {
        return true;
    }

    public long getEnergyCapacity() {
        return 0;
    }

    public long getMaxEnergyReceive() {
        return 0;
    }

    public long getMaxEnergyExtract() {
        return 0;
    }

    public long getMaxEnergyDeplete() {
        return getMaxEnergyExtract();
    }

    public void outputEnergy(Direction outputDirection) {
        if (level == null || level.isClientSide())
            return;
        for (Direction direction : Direction.values()) {
            if (outputDirection != null && direction != outputDirection)
                continue;
            IEnergyStorage receiver = level.getCapability(Capabilities.EnergyStorage.BLOCK, worldPosition.relative(direction), direction.getOpposite());
            if (receiver == null || !receiver.canReceive())
                continue;
            long offered = energyStorage.depleteEnergy(getMaxEnergyDeplete(), true);
            long accepted = receiver instanceof SGJourneyEnergy energy ? energy.receiveLongEnergy(offered, false)
                    : receiver.receiveEnergy(SGJourneyEnergy.regularEnergy(offered), false);
            energyStorage.depleteEnergy(accepted, false);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        energyStorage.setEnergyNoUpdate(tag.getLong("energy"));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.putLong("energy", energyStorage.getTrueEnergyStored());
    }
}
