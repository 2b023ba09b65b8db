/*
 * Block entity for a hub holding up to three ZPM items that pushes their energy out of its bottom
 * face each tick. tick calls outputEnergy, which finds a receiver: a mounted control device when
 * the hub is carried on one, otherwise the neighbouring block's energy capability. Each ZPM is
 * tried in turn, starting one slot later on every call. The receiver is simulated first and only
 * the accepted amount is extracted. A protection flag, saved with the inventory, hides the item
 * handler from automation and limits player access by permission level.
 */
package com.welbelix.sgjourney_mobs.zpm;

import com.welbelix.sgjourney_mobs.compat.train.MountedControlDevices;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.povstalec.sgjourney.common.block_entities.ProtectedBlockEntity;
import net.povstalec.sgjourney.common.block_entities.tech.EnergyBlockEntity;
import net.povstalec.sgjourney.common.capabilities.SGJourneyEnergy;
import net.povstalec.sgjourney.common.capabilities.ZeroPointEnergy;
import net.povstalec.sgjourney.common.config.CommonPermissionConfig;
import net.povstalec.sgjourney.common.config.CommonZPMConfig;
import net.povstalec.sgjourney.common.init.ItemInit;

public final class TripleZpmHubBlockEntity extends EnergyBlockEntity implements ProtectedBlockEntity {
    public static final int SLOT_COUNT = 3;

    private boolean protectedHub;
    /**
     * Index where the next outputEnergy pass starts. It stays in 0..2 and is not saved, so it
     * restarts at 0 after a load.
     */
    private int firstSlot;

    /**
     * Inventory of three slots holding one ZPM each. Any change marks the block dirty and pushes a
     * block update to clients.
     */
    public final ItemStackHandler inventory = new ItemStackHandler(SLOT_COUNT)
    {
        @Override
        public boolean isItemValid(int slot, ItemStack stack)
        {
            return stack.is(ItemInit.ZPM.get());
        }

        @Override
        public int getSlotLimit(int slot)
        {
            return 1;
        }

        @Override
        protected void onContentsChanged(int slot)
        {
            setChanged();
            syncInventory();
        }
    };

    public TripleZpmHubBlockEntity(BlockPos pos, BlockState state)
    {
        super(TripleZpmHubRegistration.BLOCK_ENTITY, pos, state);
    }

    /**
     * Only the server sends the update. UPDATE_CLIENTS passes the same state as old and new, so
     * only the block entity data is resynced.
     */
    private void syncInventory() {
        if (level == null || level.isClientSide()) {
            return;
        }
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    @Override
    public void loadAdditional(CompoundTag compound, HolderLookup.Provider provider)
    {
        super.loadAdditional(compound, provider);

        // The saved tag is copied before editing so the caller's compound is left untouched. Size
        // is forced to SLOT_COUNT so that data saved with another size still loads into three
        // slots.
        CompoundTag inventoryTag = compound.getCompound("inventory").copy();
        inventoryTag.putInt("Size", SLOT_COUNT);
        inventory.deserializeNBT(provider, inventoryTag);
        this.protectedHub = compound.getBoolean("protected");
    }

    @Override
    protected void saveAdditional(CompoundTag compound, HolderLookup.Provider provider)
    {
        super.saveAdditional(compound, provider);

        compound.put("inventory", inventory.serializeNBT(provider));
        compound.putBoolean("protected", this.protectedHub);
    }

    @Override
    public IItemHandler getItemHandler(Direction direction)
    {
        // A protected hub exposes no item handler to automation unless the config allows access to
        // protected inventories.
        return this.protectedHub && !CommonPermissionConfig.protected_inventory_access.get() ? null : inventory;
    }

    public void drops()
    {
        if(level == null || level.isClientSide())
            return;

        // Each slot is emptied before its stack is dropped at the block centre, so the same ZPM
        // cannot be dropped twice.
        for(int slot = 0; slot < SLOT_COUNT; ++slot)
        {
            ItemStack stack = inventory.getStackInSlot(slot);
            inventory.setStackInSlot(slot, ItemStack.EMPTY);
            Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5, stack);
        }
    }

    @Override
    public boolean isCorrectEnergySide(Direction direction)
    {
        return direction == Direction.DOWN;
    }

    @Override
    public long getEnergyCapacity()
    {
        return CommonZPMConfig.zpm_energy_per_entropy_level.get();
    }

    @Override
    public long getMaxEnergyReceive()
    {
        // Receive is 0 so the hub never accepts energy. It only supplies energy from its ZPMs.
        return 0L;
    }

    @Override
    public long getMaxEnergyExtract()
    {
        return CommonZPMConfig.zpm_hub_max_transfer.get();
    }

    public void outputEnergy(Direction direction)
    {
        if(level == null || level.isClientSide())
            return;

        IEnergyStorage receiver = null;

        // On a mounted device the receiver comes from the device. With all three slots empty the
        // call ends early, before a receiver is looked up.
        if(MountedControlDevices.isAddress(level, worldPosition))
        {
            if(inventory.getStackInSlot(0).isEmpty()
                    && inventory.getStackInSlot(1).isEmpty()
                    && inventory.getStackInSlot(2).isEmpty()) return;
            receiver = MountedControlDevices.powerReceiver(level, worldPosition, direction);
        }
        else
        {
            receiver = level.getCapability(Capabilities.EnergyStorage.BLOCK, worldPosition.relative(direction), direction.getOpposite());
        }

        if(receiver == null) return;

        // Rotate the starting slot each tick so the ZPMs drain evenly
        boolean transferred = false;
        for(int offset = 0; offset < SLOT_COUNT; ++offset)
        {
            // Slots are visited in the order firstSlot, firstSlot+1, firstSlot+2 mod 3. With
            // firstSlot 1 that is slots 1, 2, 0. Every loaded ZPM may give energy in the same
            // pass.
            ItemStack iStack = inventory.getStackInSlot((firstSlot + offset) % SLOT_COUNT);
            if(!iStack.is(ItemInit.ZPM.get())) continue;

            IEnergyStorage energyHandler = iStack.getCapability(Capabilities.EnergyStorage.ITEM);
            if(!(energyHandler instanceof ZeroPointEnergy zpm)) continue;

            long sent = 0L;
            if(receiver instanceof SGJourneyEnergy sgReceiver) {
                // The ZPM extraction is simulated, then the receiver is simulated with that
                // amount. The real extraction takes only what the receiver accepted, so no energy
                // is lost.
                long simulated = zpm.extractLongEnergy(getMaxEnergyDeplete(), true);
                long accepted = sgReceiver.receiveZeroPointEnergy(simulated, true);
                if(accepted > 0L) {
                    sent = zpm.extractLongEnergy(accepted, false);
                    sgReceiver.receiveZeroPointEnergy(sent, false);
                }
            } else if(CommonZPMConfig.other_mods_use_zero_point_energy.get()) {
                // For plain energy receivers, used only when the config allows them, the deplete
                // limit is converted to an int amount of regular energy. The same
                // simulate-then-commit order is then followed.
                int ordinary = SGJourneyEnergy.regularEnergy(getMaxEnergyDeplete());
                int simulated = zpm.extractEnergy(ordinary, true);
                int accepted = receiver.receiveEnergy(simulated, true);
                if(accepted > 0) {
                    sent = zpm.extractEnergy(accepted, false);
                    receiver.receiveEnergy((int)sent, false);
                }
            }
            transferred |= sent > 0L;
        }

        // The start slot advances by one on every call that reaches the loop, whether or not
        // energy moved.
        firstSlot = (firstSlot + 1) % SLOT_COUNT;
        if(transferred) setChanged();
        // Clients are resynced at most once every 20 game ticks, not on every transfer.
        if(level.getGameTime() % 20L == 0L) syncInventory();
    }

    public static void tick(Level level, BlockPos pos, BlockState state, TripleZpmHubBlockEntity blockEntity)
    {
        blockEntity.outputEnergy(Direction.DOWN);
    }

    @Override
    public void setProtected(boolean value)
    {
        this.protectedHub = value;
        setChanged();
        syncInventory();
    }

    @Override
    public boolean isProtected()
    {
        return protectedHub;
    }

    @Override
    public boolean hasPermissions(Player player, boolean inform)
    {
        // Access is granted when the hub is unprotected or the player has the configured
        // permission level. Otherwise, if inform is set, a red action-bar message is shown and
        // access is denied.
        if(!protectedHub || player.hasPermissions(CommonPermissionConfig.protected_zpm_hub_permissions.get()))
            return true;

        if(inform) player.displayClientMessage(Component.translatable("block.sgjourney.protected_permissions").withStyle(ChatFormatting.DARK_RED), true);
        return false;
    }
}
