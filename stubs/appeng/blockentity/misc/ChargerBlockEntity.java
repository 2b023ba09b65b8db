// Stand-in for AE2 (not the real code): only what this mod uses.
package appeng.blockentity.misc;

import appeng.AppEngStandIn;
import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.util.inv.AppEngInternalInventory;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * The charger: one slot and a store of AE power, filled with FE from outside at two FE to one AE. Its work
 * cycle runs each tick and looks at the slot; AE2's own chargeable items are not part of this build.
 */
public class ChargerBlockEntity extends BlockEntity {
    public static final double MAX_POWER = 10_000;
    public static final double FE_PER_AE = 2;
    public final AppEngInternalInventory inv = new AppEngInternalInventory(1, new ChargerInvFilter(), this::setChanged) {
        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }
    };
    public final IEnergyStorage energy = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int toReceive, boolean simulate) {
            int accepted = (int) Math.min(toReceive, Math.floor((MAX_POWER - power) * FE_PER_AE));
            if (!simulate && accepted > 0) {
                power += accepted / FE_PER_AE;
                setChanged();
            }
            return Math.max(0, accepted);
        }

        @Override
        public int extractEnergy(int toExtract, boolean simulate) {
            return 0;
        }

        @Override
        public int getEnergyStored() {
            return (int) (power * FE_PER_AE);
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) (MAX_POWER * FE_PER_AE);
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    };
    private double power;
    private boolean working;

    public ChargerBlockEntity(BlockPos pos, BlockState state) {
        super(AppEngStandIn.CHARGER_ENTITY.get(), pos, state);
    }

    /** A work cycle: reads the slot; true when something was charged. */
    public boolean doWork() {
        working = false;
        inv.getStackInSlot(0);
        return working;
    }

    public double getAECurrentPower() {
        return power;
    }

    public double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier) {
        double taken = Math.min(amount, power);
        if (mode == Actionable.MODULATE) {
            power -= taken;
            setChanged();
        }
        return taken;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putDouble("power", power);
        tag.put("inv", inv.serializeNBT(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        power = tag.getDouble("power");
        inv.deserializeNBT(registries, tag.getCompound("inv"));
    }

    /** The charger holds one item at a time, which can be taken out again. */
    public class ChargerInvFilter implements AppEngInternalInventory.Filter {
        @Override
        public boolean allowInsert(AppEngInternalInventory inventory, int slot, ItemStack stack) {
            return inventory.getStackInSlot(slot).isEmpty();
        }

        @Override
        public boolean allowExtract(AppEngInternalInventory inventory, int slot, int amount) {
            return !inventory.getStackInSlot(slot).isEmpty();
        }
    }
}
