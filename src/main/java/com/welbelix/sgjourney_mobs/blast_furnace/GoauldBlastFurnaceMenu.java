/*
 * The container menu links the furnace's two slots with the player's 36 slots and syncs progress,
 * the progress limit and stored energy to the client through four data slots. On the server it is
 * built straight from the block entity. On the client it finds the same block entity from the
 * position written into the open buffer. The client-side getters read the synced copies, not the
 * block entity. quickMoveStack sends shift-clicked stacks between the machine and player areas by
 * slot index ranges.
 */
package com.welbelix.sgjourney_mobs.blast_furnace;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Slot order: 0 is the input, 1 the output, 2 to 28 the player's main inventory and 29 to 37 the
 * hotbar. The END values are exclusive. The layout follows a furnace, with the energy crystal
 * where the fuel slot would be.
 */
public final class GoauldBlastFurnaceMenu extends AbstractContainerMenu {
    /**
     * Menu indices below this are machine slots, so the player area starts right after them.
     */
    private static final int MACHINE_SLOTS = GoauldBlastFurnaceBlockEntity.SLOT_COUNT;
    private static final int PLAYER_INVENTORY_START = 2;
    private static final int PLAYER_INVENTORY_END = 29;
    private static final int HOTBAR_START = 29;
    private static final int HOTBAR_END = 38;

    private final GoauldBlastFurnaceBlockEntity furnace;
    private int syncedProgress;
    /**
     * This value is used until the first sync arrives, so it is never zero before the server
     * reports.
     */
    private int syncedMaxProgress = GoauldBlastFurnaceBlockEntity.SMELT_TIME;
    private int syncedEnergyLow;
    private int syncedEnergyHigh;

    /**
     * This client constructor reads the block position the server wrote when opening the menu.
     */
    public GoauldBlastFurnaceMenu(int containerId, Inventory playerInventory, FriendlyByteBuf extraData) {
        this(containerId, playerInventory, resolveFurnace(playerInventory, extraData));
    }

    public GoauldBlastFurnaceMenu(int containerId, Inventory playerInventory, GoauldBlastFurnaceBlockEntity furnace) {
        super(GoauldBlastFurnaceRegistration.MENU, containerId);
        this.furnace = furnace;
        var inventory = furnace.getInventory();
        // Both machine slots go through SlotItemHandler, so the input slot takes only items that
        // the handler's isItemValid accepts.
        addSlot(new SlotItemHandler(inventory, GoauldBlastFurnaceBlockEntity.INPUT_SLOT, 56, 17));
        addSlot(new SlotItemHandler(inventory, GoauldBlastFurnaceBlockEntity.OUTPUT_SLOT, 116, 35) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // Players can take the result but cannot put items into it.
                return false;
            }
        });
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Player inventory indices 9 to 35 are the main grid. Row 1, column 0 is index 18,
                // drawn at (8, 102).
                addSlot(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            // Hotbar indices 0 to 8 form the bottom row at y 142.
            addSlot(new Slot(playerInventory, column, 8 + column * 18, 142));
        }
        addMachineDataSlots();
    }

    private static GoauldBlastFurnaceBlockEntity resolveFurnace(Inventory playerInventory, FriendlyByteBuf extraData) {
        // This reads the position that the block's useWithoutItem wrote with writeBlockPos, in the
        // same order.
        BlockEntity blockEntity = playerInventory.player.level().getBlockEntity(extraData.readBlockPos());
        if (blockEntity instanceof GoauldBlastFurnaceBlockEntity machine) {
            return machine;
        }
        // The menu cannot work without the furnace, so a missing or different block entity stops
        // the open.
        throw new IllegalStateException("Goa'uld Blast Furnace block entity is missing");
    }

    /**
     * Data slots reach the client as 16-bit values, so energy is sent in two 15-bit halves, as
     * the crusher menu does.
     */
    private void addMachineDataSlots() {
        addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return furnace.getProgress();
            }

            @Override
            public void set(int value) {
                syncedProgress = value;
            }
        });
        addDataSlot(new DataSlot() {
            @Override
            public int get() {
                // Clamped so the value fits the 16-bit channel.
                return Math.min(Short.MAX_VALUE, furnace.getMaxProgress());
            }

            @Override
            public void set(int value) {
                // Kept at least 1, so dividing progress by it stays defined.
                syncedMaxProgress = Math.max(1, value);
            }
        });
        addDataSlot(new DataSlot() {
            @Override
            public int get() {
                // The low 15 bits: 1,000,000 is 30 × 32,768 + 16,960, so this slot sends 16,960.
                return furnace.getEnergyStored() & Short.MAX_VALUE;
            }

            @Override
            public void set(int value) {
                syncedEnergyLow = value & Short.MAX_VALUE;
            }
        });
        addDataSlot(new DataSlot() {
            @Override
            public int get() {
                // The next 15 bits: 30 for 1,000,000. Two halves cover 30 bits, which is enough
                // for the capacity.
                return (furnace.getEnergyStored() >>> 15) & Short.MAX_VALUE;
            }

            @Override
            public void set(int value) {
                syncedEnergyHigh = value & Short.MAX_VALUE;
            }
        });
    }

    public int getProgress() {
        return syncedProgress;
    }

    public int getMaxProgress() {
        return syncedMaxProgress;
    }

    public int getEnergyStored() {
        // Rejoins the halves: 16,960 | (30 << 15) gives 1,000,000 again.
        return syncedEnergyLow | (syncedEnergyHigh << 15);
    }

    public int getEnergyCapacity() {
        return GoauldBlastFurnaceBlockEntity.ENERGY_CAPACITY;
    }

    public int getEnergyPerTick() {
        return GoauldBlastFurnaceBlockEntity.ENERGY_PER_TICK;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int sourceIndex) {
        // An index out of range moves nothing.
        if (sourceIndex < 0 || sourceIndex >= slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot sourceSlot = slots.get(sourceIndex);
        if (!sourceSlot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack source = sourceSlot.getItem();
        ItemStack original = source.copy();
        // Machine slots empty into the player's slots; player items try the input first, then
        // move between the main inventory and the hotbar.
        if (sourceIndex < MACHINE_SLOTS) {
            // reverse = true fills from the end of the hotbar back.
            if (!moveItemStackTo(source, PLAYER_INVENTORY_START, HOTBAR_END, true)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(source, GoauldBlastFurnaceBlockEntity.INPUT_SLOT,
                GoauldBlastFurnaceBlockEntity.OUTPUT_SLOT, false)) {
            if (sourceIndex < PLAYER_INVENTORY_END) {
                if (!moveItemStackTo(source, HOTBAR_START, HOTBAR_END, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (!moveItemStackTo(source, PLAYER_INVENTORY_START, PLAYER_INVENTORY_END, false)) {
                return ItemStack.EMPTY;
            }
        }
        if (source.isEmpty()) {
            sourceSlot.setByPlayer(ItemStack.EMPTY);
        } else {
            sourceSlot.setChanged();
        }
        // If nothing moved, EMPTY ends the repeated shift-click loop of the caller.
        if (source.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }
        // onTake runs the slot's take handling for the stack that was moved out.
        sourceSlot.onTake(player, source);
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        // Open while the furnace exists and the player stays within 8 blocks of its centre.
        return !furnace.isRemoved()
                && player.level() == furnace.getLevel()
                && player.distanceToSqr(furnace.getBlockPos().getX() + 0.5D,
                furnace.getBlockPos().getY() + 0.5D,
                furnace.getBlockPos().getZ() + 0.5D) <= 64.0D;
    }
}
