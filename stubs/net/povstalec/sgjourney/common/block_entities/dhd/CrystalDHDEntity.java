// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.block_entities.dhd;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.povstalec.sgjourney.common.capabilities.SGJourneyEnergy;
import net.povstalec.sgjourney.common.items.crystals.AbstractCrystalItem;
import net.povstalec.sgjourney.common.items.crystals.CommunicationCrystalItem;
import net.povstalec.sgjourney.common.items.crystals.EnergyCrystalItem;
import net.povstalec.sgjourney.common.items.crystals.TransferCrystalItem;
import net.povstalec.sgjourney.common.sgjourney.dhd.SGJourneyBlockEntityDHD;

// A DHD whose energy target, transfer rate and range come from the crystals in its nine slots.
public abstract class CrystalDHDEntity<D extends SGJourneyBlockEntityDHD<?>> extends AbstractDHDEntity<D> {
    public class CrystalCache {
        long energyTarget;
        long transfer;
        int rangeIncrease;

        public void recalculateCrystals() {
            energyTarget = 0;
            transfer = 0;
            rangeIncrease = 0;
            for (int slot = 0; slot < crystalHandler.getSlots(); slot++) {
                ItemStack stack = crystalHandler.getStackInSlot(slot);
                if (stack.getItem() instanceof EnergyCrystalItem energy)
                    energyTarget += energy.energyTargetIncrease();
                else if (stack.getItem() instanceof TransferCrystalItem transferCrystal)
                    transfer += transferCrystal.getMaxTransfer();
                else if (stack.getItem() instanceof CommunicationCrystalItem communication)
                    rangeIncrease += communication.getRangeIncrease();
            }
        }
    }

    public final CrystalCache crystalCache = new CrystalCache();
    public ItemStackHandler crystalHandler;
    public long maxEnergyTransfer = -1;

    public CrystalDHDEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        crystalHandler = createCrystalHandler();
    }

    protected ItemStackHandler createCrystalHandler() {
        return new ItemStackHandler(9) {
            @Override
            protected void onContentsChanged(int slot) {
                crystalCache.recalculateCrystals();
                CrystalDHDEntity.this.setChanged();
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return isValidCrystal(slot, stack);
            }
        };
    }

    public boolean isValidCrystal(int slot, ItemStack stack) {
        return stack.getItem() instanceof AbstractCrystalItem;
    }

    @Override
    public SGJourneyEnergy createEnergyStorage() {
        return super.createEnergyStorage();
    }

    public long maxEnergyTransfer() {
        return maxEnergyTransfer >= 0 ? maxEnergyTransfer : getMaxEnergyExtract() + crystalCache.transfer;
    }

    @Override
    public long getMaxEnergyDeplete() {
        return maxEnergyTransfer();
    }

    protected long buttonPressEnergyCost() {
        return 0;
    }

    protected SoundEvent getEnterSound() {
        return null;
    }

    protected SoundEvent getPressSound() {
        return null;
    }

    protected void generateEnergyCore() {
    }

    protected void generateCrystals() {
    }

    @Override
    public void generate() {
        generateEnergyCore();
        generateCrystals();
        super.generate();
    }

    public long getEnergyTarget() {
        return crystalCache.energyTarget;
    }

    @Override
    public double getMaxConnectionDistance() {
        return super.getMaxConnectionDistance() + crystalCache.rangeIncrease;
    }

    public long minStoredEnergy() {
        return buttonPressEnergyCost();
    }

    // Keeps what button presses need and passes the rest on.
    public void tickPower() {
        if (energyStorage.getTrueEnergyStored() > minStoredEnergy())
            outputEnergy(null);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        if (tag.contains("crystal_inventory"))
            crystalHandler.deserializeNBT(provider, tag.getCompound("crystal_inventory"));
        crystalCache.recalculateCrystals();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.put("crystal_inventory", crystalHandler.serializeNBT(provider));
    }
}
