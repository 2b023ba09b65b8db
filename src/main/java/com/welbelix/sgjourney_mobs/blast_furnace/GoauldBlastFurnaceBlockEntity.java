/*
 * Smelting runs off stored energy. Each working tick, serverTick (attached by the block's server
 * ticker) looks up a smelting recipe for the input, spends energy and adds one progress tick. At
 * SMELT_TIME it merges the result into the output and takes one input. The item handler's change
 * hook resets progress when the input turns into a different item, and setActive mirrors the
 * working state into the block's LIT property. Energy arrives through receiveEnergy, capped per
 * call. Items are split by side through two ranged views of the same handler. Energy, progress and
 * the inventory are saved and clamped back into range on load.
 */
package com.welbelix.sgjourney_mobs.blast_furnace;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.wrapper.RangedWrapper;

import org.jetbrains.annotations.Nullable;

/**
 * Smelts the item in its input slot into its output slot with energy instead of fuel, twice as
 * fast as a furnace. It only receives energy and never gives any out.
 */
public final class GoauldBlastFurnaceBlockEntity extends BlockEntity implements MenuProvider, IEnergyStorage {
    public static final int INPUT_SLOT = 0;
    public static final int OUTPUT_SLOT = 1;
    public static final int SLOT_COUNT = 2;
    /**
     * At 200 FE a tick and 100 ticks an item, one item costs 20,000 FE, so a full store smelts 50
     * items.
     */
    public static final int ENERGY_CAPACITY = 1_000_000;
    public static final int ENERGY_PER_TICK = 200;
    /**
     * This caps how much a single receiveEnergy call can add, whatever amount is offered.
     */
    public static final int MAX_RECEIVE = 20_000;
    /**
     * Half the furnace's 200 ticks, as with a vanilla blast furnace.
     */
    public static final int SMELT_TIME = 100;

    private int energy;
    /**
     * Counts working ticks on the current item; between ticks it stays from 0 to SMELT_TIME - 1.
     */
    private int progress;
    /**
     * Records the LIT value last asked for, so setActive can skip repeat writes.
     */
    private boolean active;

    private final ItemStackHandler inventory = new ItemStackHandler(SLOT_COUNT) {
        // Holds a copy of the last seen input, so a change of count can be told apart from a
        // change of item.
        private ItemStack smelting = ItemStack.EMPTY;

        @Override
        protected void onLoad() {
            // Called after the inventory is read from NBT, so a loaded input counts as already
            // seen and its saved progress survives the next change.
            smelting = getStackInSlot(INPUT_SLOT).copy();
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Only the input takes items, and only smeltable ones once a level is attached.
            return slot == INPUT_SLOT && (level == null || !result(stack).isEmpty());
        }

        @Override
        protected void onContentsChanged(int slot) {
            // A new input starts over.
            if (slot == INPUT_SLOT) {
                ItemStack input = getStackInSlot(INPUT_SLOT);
                // Count is ignored here, so topping up or taking some of the same item keeps
                // progress, while swapping in another item starts over.
                if (!ItemStack.isSameItemSameComponents(input, smelting)) {
                    progress = 0;
                }
                smelting = input.copy();
            }
            setChanged();
        }
    };

    /**
     * The bottom face reaches only the output; every other face only the input.
     */
    private final IItemHandler inputHandler = new RangedWrapper(inventory, INPUT_SLOT, OUTPUT_SLOT);
    /**
     * RangedWrapper ends are exclusive: inputHandler covers slot 0 only and outputHandler slot 1
     * only.
     */
    private final IItemHandler outputHandler = new RangedWrapper(inventory, OUTPUT_SLOT, SLOT_COUNT);

    public GoauldBlastFurnaceBlockEntity(BlockPos pos, BlockState state) {
        super(GoauldBlastFurnaceRegistration.BLOCK_ENTITY, pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, GoauldBlastFurnaceBlockEntity furnace) {
        ItemStack input = furnace.inventory.getStackInSlot(INPUT_SLOT);
        ItemStack result = furnace.result(input);
        // Nothing to smelt, a full output or too little energy stalls the furnace without
        // spending anything; progress is kept while the input stays.
        if (result.isEmpty()) {
            // With no recipe, progress is dropped as well, so a smeltable item put in later starts
            // from zero.
            furnace.progress = 0;
            furnace.setActive(false);
            return;
        }
        if (!furnace.canOutput(result) || furnace.energy < ENERGY_PER_TICK) {
            furnace.setActive(false);
            return;
        }
        furnace.energy -= ENERGY_PER_TICK;
        furnace.progress++;
        furnace.setActive(true);
        furnace.setChanged();
        // Example: with progress at 99 before this tick, it reaches 100 here and the item
        // completes in the same tick.
        if (furnace.progress < SMELT_TIME) {
            return;
        }
        ItemStack output = furnace.inventory.getStackInSlot(OUTPUT_SLOT);
        // setStackInSlot is used because isItemValid refuses the output slot.
        furnace.inventory.setStackInSlot(OUTPUT_SLOT, output.isEmpty() ? result.copy() : output.copyWithCount(output.getCount() + result.getCount()));
        // Taking the input; progress is reset just below.
        furnace.inventory.extractItem(INPUT_SLOT, 1, false);
        furnace.progress = 0;
    }

    /**
     * The smelting result for one of this stack, or EMPTY when no recipe matches.
     */
    private ItemStack result(ItemStack input) {
        if (level == null || input.isEmpty()) {
            return ItemStack.EMPTY;
        }
        SingleRecipeInput recipeInput = new SingleRecipeInput(input);
        // Only SMELTING recipes are used; assemble returns a fresh stack with the recipe's result
        // count.
        var recipe = level.getRecipeManager().getRecipeFor(RecipeType.SMELTING, recipeInput, level);
        return recipe.isPresent() ? recipe.get().value().assemble(recipeInput, level.registryAccess()) : ItemStack.EMPTY;
    }

    private boolean canOutput(ItemStack result) {
        ItemStack output = inventory.getStackInSlot(OUTPUT_SLOT);
        // && binds tighter than ||, so the check passes for an empty output or for a matching item
        // that fits: 63 of an item plus a result of 1 gives 64, which is allowed at a stack size
        // of 64.
        return output.isEmpty()
                || ItemStack.isSameItemSameComponents(output, result)
                && output.getCount() + result.getCount() <= output.getMaxStackSize();
    }

    /**
     * LIT follows the furnace working; the state is written only when it changes.
     */
    private void setActive(boolean value) {
        // Stalled and working ticks repeat every tick, so this keeps block updates to moments when
        // the state actually changes.
        if (active == value) {
            return;
        }
        active = value;
        setChanged();
        if (level != null && !level.isClientSide()) {
            BlockState state = getBlockState();
            // The property check covers a state that no longer carries LIT, and the value check
            // avoids writing a state that already matches.
            if (state.hasProperty(GoauldBlastFurnaceBlock.LIT) && state.getValue(GoauldBlastFurnaceBlock.LIT) != value) {
                // Flag 3 notifies neighbours and sends the change to clients.
                level.setBlock(worldPosition, state.setValue(GoauldBlastFurnaceBlock.LIT, value), 3);
            }
        }
    }

    public ItemStackHandler getInventory() {
        return inventory;
    }

    /**
     * With no side, the whole inventory.
     */
    public IItemHandler getItemHandler(@Nullable Direction side) {
        if (side == null) {
            return inventory;
        }
        return side == Direction.DOWN ? outputHandler : inputHandler;
    }

    public IEnergyStorage getEnergyHandler(@Nullable Direction side) {
        // The side is ignored, so every face, and a null side, reach the same storage.
        return this;
    }

    public int getProgress() {
        return progress;
    }

    public int getMaxProgress() {
        return SMELT_TIME;
    }

    @Override
    public int receiveEnergy(int requested, boolean simulate) {
        // Example: with 995,000 stored and 50,000 offered, the per-call cap gives 20,000 and the
        // free space gives 5,000, so 5,000 is taken. A negative request gives 0.
        int received = Math.max(0, Math.min(Math.min(MAX_RECEIVE, requested), ENERGY_CAPACITY - energy));
        if (received > 0 && !simulate) {
            energy += received;
            setChanged();
        }
        return received;
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate) {
        // Nothing is ever handed out, matching canExtract.
        return 0;
    }

    @Override
    public int getEnergyStored() {
        return energy;
    }

    @Override
    public int getMaxEnergyStored() {
        return ENERGY_CAPACITY;
    }

    @Override
    public boolean canExtract() {
        return false;
    }

    @Override
    public boolean canReceive() {
        return true;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Neighbours look their cached handlers up again.
        if (level != null) {
            level.invalidateCapabilities(worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        if (level != null) {
            level.invalidateCapabilities(worldPosition);
        }
        super.setRemoved();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.sgjourney_mobs.goauld_blast_furnace");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new GoauldBlastFurnaceMenu(containerId, playerInventory, this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("inventory", inventory.serializeNBT(registries));
        tag.putInt("energy", energy);
        tag.putInt("progress", progress);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A tag without an inventory leaves the current slots as they are.
        if (tag.contains("inventory")) {
            inventory.deserializeNBT(registries, tag.getCompound("inventory"));
        }
        energy = Math.max(0, Math.min(ENERGY_CAPACITY, tag.getInt("energy")));
        // Capping progress at 99 means a loaded furnace never holds a finished count; its next
        // working tick completes the item.
        progress = Math.max(0, Math.min(SMELT_TIME - 1, tag.getInt("progress")));
        // The working flag always starts false after loading and is set again by the first tick.
        active = false;
    }
}
