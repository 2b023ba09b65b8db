/*
 * Lets a DHD block entity reuse SGJourney's crystal DHD logic through a detached CrystalDHDEntity
 * that borrows its owner's position and block state. Energy limits, costs and sounds are picked
 * per owner style: Pegasus when the owner block is the Pegasus DHD, Milky Way otherwise. Changes
 * to crystals and dirty marking are forwarded to the owner. Stargate readings for the menus are
 * pulled from the owner's loaded linked gate. The owner drives persistence through load() and
 * save(), and clears the contents with dropContents().
 */
package com.welbelix.wayfarer;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.povstalec.sgjourney.common.block_entities.dhd.AbstractDHDEntity;
import net.povstalec.sgjourney.common.block_entities.dhd.CrystalDHDEntity;
import net.povstalec.sgjourney.common.capabilities.SGJourneyEnergy;
import net.povstalec.sgjourney.common.config.CommonDHDConfig;
import net.povstalec.sgjourney.common.config.SyncedConfig;
import net.povstalec.sgjourney.common.misc.InventoryUtil;
import net.povstalec.sgjourney.common.sgjourney.dhd.SGJourneyBlockEntityDHD;

public final class DhdComponents extends CrystalDHDEntity<SGJourneyBlockEntityDHD<?>> {
    private final DhdBlockEntity owner;

    public DhdComponents(DhdBlockEntity owner) {
        // The entity is never placed in the world by itself; it takes the owner's position and
        // block state, so pegasus() and worldPosition follow the owner block.
        super((BlockEntityType) Wayfarer.DHD_ENTITY.get(), owner.getBlockPos(), owner.getBlockState());
        this.owner = owner;
    }

    @Override
    protected SGJourneyBlockEntityDHD<?> fetchDHD() {
        // Null means no separate SGJourney DHD object is supplied; Stargate readings are taken
        // through the owner's linked gate instead.
        return null;
    }

    private boolean pegasus() {
        return getBlockState().is((Block) Wayfarer.PEGASUS_DHD.get());
    }

    @Override
    public long getEnergyCapacity() {
        // Each energy getter picks Pegasus config values when the owner's block state is the
        // Pegasus DHD block, and Milky Way values for any other state.
        return pegasus() ? SyncedConfig.pegasus_dhd_energy_buffer_capacity.get()
                : SyncedConfig.milky_way_dhd_energy_buffer_capacity.get();
    }

    @Override
    public long getMaxEnergyReceive() {
        return pegasus() ? CommonDHDConfig.pegasus_dhd_max_energy_receive.get()
                : CommonDHDConfig.milky_way_dhd_max_energy_receive.get();
    }

    @Override
    public long maxEnergyTransfer() {
        // A non-negative override wins, so 0 is returned as 0, while -1 falls through to the
        // configured extract limit.
        if (maxEnergyTransfer >= 0) {
            return maxEnergyTransfer;
        }

        return pegasus() ? CommonDHDConfig.pegasus_dhd_max_energy_extract.get()
                : CommonDHDConfig.milky_way_dhd_max_energy_extract.get();
    }

    @Override
    protected long buttonPressEnergyCost() {
        return pegasus() ? CommonDHDConfig.pegasus_dhd_button_press_energy_cost.get()
                : CommonDHDConfig.milky_way_dhd_button_press_energy_cost.get();
    }

    @Override
    protected SoundEvent getEnterSound() {
        return owner == null ? null : GateAudio.event(GateAudio.dhdId(owner, true));
    }

    @Override
    protected SoundEvent getPressSound() {
        return owner == null ? null : GateAudio.event(GateAudio.dhdId(owner, false));
    }

    /**
     * Left empty so no energy core or crystals are generated here; installed items come from the
     * handlers and saved data.
     */
    @Override protected void generateEnergyCore() {}

    @Override protected void generateCrystals() {}

    @Override
    public SGJourneyEnergy createEnergyStorage() { return GateEnergy.storage(this, getEnergyCapacity(), getMaxEnergyReceive(), false); }

    @Override
    public void setChanged() {
        // Marks the owner dirty instead of this detached entity; with no owner the call does
        // nothing.
        if (owner != null) owner.setChanged();
    }

    public void updateClient() {
        if (owner != null) owner.componentsChanged();
    }

    public long getStargateEnergy() {
        // All three Stargate readings come from the owner's currently loaded linked gate and read
        // as 0 when none is loaded, so menus show zeros rather than failing.
        GateBlockEntity gate = owner.loadedLinkedGate();
        return gate == null ? 0 : gate.power().getTrueEnergyStored();
    }

    public int getStargateOpenTime() {
        GateBlockEntity gate = owner.loadedLinkedGate();
        return gate == null ? 0 : JourneyInterfaces.openTime(gate);
    }

    public int getStargateTimeSinceLastTraveler() {
        GateBlockEntity gate = owner.loadedLinkedGate();
        return gate == null ? 0 : gate.interfaceLastTraveler();
    }

    @Override
    protected ItemStackHandler createCrystalHandler() {
        // Nine slots of one crystal each; every change recalculates the crystal cache, then marks
        // the owner dirty and notifies it, so the cache is current before anything observes the
        // change.
        return new ItemStackHandler(9) {
            @Override
            protected void onContentsChanged(int slot) {
                DhdComponents.this.crystalCache.recalculateCrystals();
                DhdComponents.this.setChanged();
                DhdComponents.this.updateClient();
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return DhdComponents.this.isValidCrystal(slot, stack);
            }

            @Override
            public int getSlotLimit(int slot) {
                return 1;
            }

            @Override
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                // An invalid crystal is refused by returning the whole stack unchanged, meaning
                // nothing was inserted.
                return isItemValid(slot, stack) ? super.insertItem(slot, stack, simulate)
                        : stack;
            }
        };
    }

    /** The linked DHD controller of a Stargate, or the gate's own components when there is none. */
    public static AbstractDHDEntity<?> controller(GateBlockEntity gate) {
        AbstractDHDEntity<?> nativeDhd = JourneyDhdBridge.controller(gate);
        // Falls back to the gate's own components when the bridge finds no native controller; the
        // cast goes through Object to satisfy the generic type.
        return nativeDhd != null ? nativeDhd : (AbstractDHDEntity<?>) (Object) gate.ownDhdComponents();
    }

    public void load(CompoundTag tag, HolderLookup.Provider lookup) {
        // Saved data may hold a smaller handler, so it is expanded to nine slots, and the crystal
        // cache is rebuilt because loading does not pass through onContentsChanged.
        loadAdditional(tag, lookup);
        InventoryUtil.expandSlotsIfNeeded(crystalHandler, 9);
        crystalCache.recalculateCrystals();
    }

    public CompoundTag save(HolderLookup.Provider lookup) {
        return saveWithoutMetadata(lookup);
    }

    @Override
    public void tickPower() {
        // Energy is pushed out only while the store holds more than minStoredEnergy(), so that
        // reserve stays in the DHD.
        if (energyStorage.getTrueEnergyStored() > minStoredEnergy())
            super.outputEnergy(null);
    }

    /**
     * Drops the crystals and the installed energy item on the server.
     */
    public void dropContents() {
        // Item entities are spawned only on the server; on a client copy, or when the owner has no
        // level, the handlers are left untouched.
        if (owner.getLevel() == null || owner.getLevel().isClientSide) {
            return;
        }

        for (ItemStackHandler handler : List.of(crystalHandler, energyItemHandler)) {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                // Extracting for real with Integer.MAX_VALUE empties the slot whatever its count,
                // so a second call finds nothing left to drop.
                ItemStack stack = handler.extractItem(slot, Integer.MAX_VALUE, false);
                if (!stack.isEmpty()) {
                    Containers.dropItemStack(owner.getLevel(),
                            worldPosition.getX() + 0.5,
                            worldPosition.getY() + 0.5,
                            worldPosition.getZ() + 0.5,
                            stack);
                }
            }
        }
    }
}
