/*
 * Holds one fluid tank and a four-slot inventory for a tank block, and opens its menu. Each server
 * tick it first empties one container from the drain input slot into the tank, then fills one
 * container from the fill input slot. Each resulting container goes to the matching output slot.
 * Both transfers are tried on a one-item copy, and the input is consumed only once the tank and
 * output slot can take the result. Any change to the tank or the items calls sync, which marks the
 * entity changed and sends the full saved tag to clients.
 */
package com.welbelix.sgjourney_mobs.block_entities.fluid;

import com.welbelix.sgjourney_mobs.ModBlockEntities;
import com.welbelix.sgjourney_mobs.blocks.fluid.NaquadahFluidTankBlock;
import com.welbelix.sgjourney_mobs.menu.NaquadahFluidTankMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

public class NaquadahFluidTankBlockEntity extends BlockEntity implements MenuProvider {
    public static final int DRAIN_INPUT_SLOT = 0;
    public static final int DRAIN_OUTPUT_SLOT = 1;
    public static final int FILL_INPUT_SLOT = 2;
    public static final int FILL_OUTPUT_SLOT = 3;
    public static final int SLOT_COUNT = 4;

    private static final String TANK = "tank";
    private static final String INVENTORY = "inventory";

    private final FluidTank fluidTank;
    /**
     * Only the two input slots accept items through the handler, and only items with a fluid
     * capability. Output slots are written by finishContainerTransfer through setStackInSlot,
     * which does not consult isItemValid.
     */
    private final ItemStackHandler inventory = new ItemStackHandler(SLOT_COUNT) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return (slot == DRAIN_INPUT_SLOT || slot == FILL_INPUT_SLOT) && hasFluidHandler(stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            sync();
        }
    };
    private final ContainerData tankData;

    public NaquadahFluidTankBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.NAQUADAH_FLUID_TANK.get(), pos, state);
        // Capacity is fixed when the entity is created, taken from the tank block, with 64000 used
        // if the state holds another block.
        int capacity = state.getBlock() instanceof NaquadahFluidTankBlock tank ? tank.getCapacity() : 64_000;
        this.fluidTank = new FluidTank(capacity) {
            @Override
            protected void onContentsChanged() {
                sync();
            }
        };
        // Index 0 is the fluid amount and index 1 the capacity. set discards its input, so both
        // values are always read from the live tank.
        this.tankData = new ContainerData() {
            @Override
            public int get(int index) {
                return switch (index) {
                    case 0 -> fluidTank.getFluidAmount();
                    case 1 -> fluidTank.getCapacity();
                    default -> 0;
                };
            }

            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                return 2;
            }
        };
    }

    public FluidTank getFluidTank() {
        return fluidTank;
    }

    public ItemStackHandler getInventory() {
        return inventory;
    }

    public ContainerData getTankData() {
        return tankData;
    }

    /**
     * Returns a copy, so callers cannot change the tank's contents through it.
     */
    public FluidStack getFluidStack() {
        return fluidTank.getFluid().copy();
    }

    public int getFluidAmount() {
        return fluidTank.getFluidAmount();
    }

    public int getCapacity() {
        return fluidTank.getCapacity();
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, NaquadahFluidTankBlockEntity tank) {
        // Draining runs first, so fluid poured in can be handed to the fill slot in the same tick.
        tank.drainContainerIntoTank();
        tank.fillContainerFromTank();
    }

    public static boolean hasFluidHandler(ItemStack stack) {
        return !stack.isEmpty() && stack.getCapability(Capabilities.FluidHandler.ITEM) != null;
    }

    public static boolean containsFluid(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        IFluidHandlerItem handler = stack.getCapability(Capabilities.FluidHandler.ITEM);
        return handler != null && !handler.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE).isEmpty();
    }

    /**
     * Working on a one-item copy handles a stack of containers one at a time and leaves the real
     * slot untouched until the end. The container is asked for everything and the tank reports
     * what it accepts, so only that much is drained from the copy. For example, a container
     * offering 1000 into a tank with 600 free is asked for 600.
     */
    private void drainContainerIntoTank() {
        ItemStack input = inventory.getStackInSlot(DRAIN_INPUT_SLOT);
        if (input.isEmpty()) {
            return;
        }

        ItemStack working = input.copyWithCount(1);
        IFluidHandlerItem handler = working.getCapability(Capabilities.FluidHandler.ITEM);
        if (handler == null) {
            return;
        }

        FluidStack offered = handler.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE);
        if (offered.isEmpty()) {
            return;
        }

        int accepted = fluidTank.fill(offered, IFluidHandler.FluidAction.SIMULATE);
        if (accepted <= 0) {
            return;
        }

        FluidStack drained = handler.drain(accepted, IFluidHandler.FluidAction.EXECUTE);
        if (drained.isEmpty()) {
            return;
        }

        // getContainer gives the item left after draining. Nothing enters the tank until the
        // output slot is known to have room for it.
        ItemStack result = handler.getContainer().copy();
        if (!canOutput(DRAIN_OUTPUT_SLOT, result)) {
            return;
        }

        int inserted = fluidTank.fill(drained, IFluidHandler.FluidAction.EXECUTE);
        if (inserted != drained.getAmount()) {
            return;
        }

        finishContainerTransfer(DRAIN_INPUT_SLOT, DRAIN_OUTPUT_SLOT, result);
    }

    /**
     * Mirrors drainContainerIntoTank in reverse. The copy is offered the tank's whole contents and
     * keeps what it accepts, say 1000 of 4000. The tank is drained only after the output slot has
     * room, and only by the amount the container took.
     */
    private void fillContainerFromTank() {
        ItemStack input = inventory.getStackInSlot(FILL_INPUT_SLOT);
        if (input.isEmpty() || fluidTank.getFluid().isEmpty()) {
            return;
        }

        ItemStack working = input.copyWithCount(1);
        IFluidHandlerItem handler = working.getCapability(Capabilities.FluidHandler.ITEM);
        if (handler == null) {
            return;
        }

        FluidStack available = fluidTank.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE);
        int accepted = handler.fill(available, IFluidHandler.FluidAction.SIMULATE);
        if (accepted <= 0) {
            return;
        }

        int filled = handler.fill(available.copyWithAmount(accepted), IFluidHandler.FluidAction.EXECUTE);
        if (filled <= 0) {
            return;
        }

        ItemStack result = handler.getContainer().copy();
        if (!canOutput(FILL_OUTPUT_SLOT, result)) {
            return;
        }

        FluidStack drained = fluidTank.drain(available.copyWithAmount(filled), IFluidHandler.FluidAction.EXECUTE);
        if (drained.getAmount() != filled) {
            return;
        }

        finishContainerTransfer(FILL_INPUT_SLOT, FILL_OUTPUT_SLOT, result);
    }

    /**
     * An empty result always fits. Otherwise the output must be empty, or hold the same item with
     * the same components and room for it: 15 in a 16-stack plus 1 fits.
     */
    private boolean canOutput(int slot, ItemStack result) {
        if (result.isEmpty()) {
            return true;
        }
        ItemStack output = inventory.getStackInSlot(slot);
        return output.isEmpty() || ItemStack.isSameItemSameComponents(output, result)
                && output.getCount() + result.getCount() <= output.getMaxStackSize();
    }

    /**
     * Removes exactly one input item, then merges the result into the output. Callers check
     * canOutput first, so the merged count stays within the stack size.
     */
    private void finishContainerTransfer(int inputSlot, int outputSlot, ItemStack result) {
        inventory.extractItem(inputSlot, 1, false);
        if (result.isEmpty()) {
            return;
        }
        ItemStack output = inventory.getStackInSlot(outputSlot);
        if (output.isEmpty()) {
            inventory.setStackInSlot(outputSlot, result);
        } else {
            // The copy is grown and set back through setStackInSlot, so onContentsChanged fires
            // and the change is synced.
            ItemStack combined = output.copy();
            combined.grow(result.getCount());
            inventory.setStackInSlot(outputSlot, combined);
        }
    }

    /**
     * Places each slot's current stack at the same index of a new container of SLOT_COUNT slots.
     */
    public SimpleContainer createDropContainer() {
        SimpleContainer drops = new SimpleContainer(SLOT_COUNT);
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            drops.setItem(slot, inventory.getStackInSlot(slot));
        }
        return drops;
    }

    /**
     * Always marks the entity changed. Only on the server does it send a block update, which
     * carries getUpdatePacket's tag to clients.
     */
    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put(TANK, fluidTank.writeToNBT(registries, new CompoundTag()));
        tag.put(INVENTORY, inventory.serializeNBT(registries));
        super.saveAdditional(tag, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key leaves the current contents in place, which on a new entity means an empty
        // tank or empty slots.
        if (tag.contains(TANK)) {
            fluidTank.readFromNBT(registries, tag.getCompound(TANK));
        }
        if (tag.contains(INVENTORY)) {
            inventory.deserializeNBT(registries, tag.getCompound(INVENTORY));
        }
    }

    @Override
    public Component getDisplayName() {
        return getBlockState().getBlock().getName();
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new NaquadahFluidTankMenu(containerId, playerInventory, this);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the full saved data, tank and inventory included, which the menu and
        // renderer can read.
        return saveWithoutMetadata(registries);
    }
}
