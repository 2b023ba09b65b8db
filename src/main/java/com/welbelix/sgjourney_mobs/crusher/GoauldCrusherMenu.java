/*
 * Builds the crusher's container menu. It adds the input slot, seven take-only output slots, then
 * the player's 27 inventory slots and 9 hotbar slots, so machine slots are 0 to 7, the inventory 8
 * to 34 and the hotbar 35 to 43. On the server the block entity is passed in directly; on the
 * client it is found from the block position written into the opening buffer. Four data slots
 * carry progress, duration and energy to the client, where the synced getters serve them instead
 * of the block entity.
 */
package com.welbelix.sgjourney_mobs.crusher;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.SlotItemHandler;

public final class GoauldCrusherMenu extends AbstractContainerMenu {
    private static final int MACHINE_SLOTS = GoauldCrusherBlockEntity.SLOT_COUNT;
    /**
     * Index boundaries used by quickMoveStack; each END value is exclusive.
     */
    private static final int PLAYER_INVENTORY_START = 8;
    private static final int PLAYER_INVENTORY_END = 35;
    private static final int HOTBAR_START = 35;
    private static final int HOTBAR_END = 44;

    private final GoauldCrusherBlockEntity crusher;
    /**
     * Client-side copies filled by the data slot setters; energy arrives split into two 15-bit
     * halves.
     */
    private int syncedProgress;
    private int syncedMaxProgress = GoauldCrusherBlockEntity.DEFAULT_TIME;
    private int syncedEnergyLow;
    private int syncedEnergyHigh;

    /**
     * Client constructor: it reads the block position from the buffer and looks the crusher up in
     * the player's level.
     */
    public GoauldCrusherMenu(int containerId, Inventory playerInventory, FriendlyByteBuf extraData) {
        this(containerId, playerInventory, resolveCrusher(playerInventory, extraData));
    }

    public GoauldCrusherMenu(int containerId, Inventory playerInventory, GoauldCrusherBlockEntity crusher) {
        super(GoauldCrusherRegistration.MENU, containerId);
        this.crusher = crusher;
        var inventory = crusher.getInventory();
        addSlot(new SlotItemHandler(inventory, GoauldCrusherBlockEntity.INPUT_SLOT, 21, 35));
        for (int index = GoauldCrusherBlockEntity.FIRST_OUTPUT; index < MACHINE_SLOTS; index++) {
            int output = index - GoauldCrusherBlockEntity.FIRST_OUTPUT;
            // Seven outputs in a four-wide grid with rows 36 pixels apart. Example: output 5 sits
            // at x 67 + 1 * 18 = 85, y 17 + 1 * 36 = 53.
            addSlot(new SlotItemHandler(inventory, index, 67 + (output % 4) * 18, 17 + (output / 4) * 36) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // Players can take from outputs but never place into them.
                    return false;
                }
            });
        }
        addPlayerInventory(playerInventory);
        addPlayerHotbar(playerInventory);
        addMachineDataSlots();
    }

    private static GoauldCrusherBlockEntity resolveCrusher(Inventory playerInventory, FriendlyByteBuf extraData) {
        BlockEntity blockEntity = playerInventory.player.level().getBlockEntity(extraData.readBlockPos());
        if (blockEntity instanceof GoauldCrusherBlockEntity machine) {
            return machine;
        }
        // A missing or different block entity at that position cannot back this menu, so opening
        // fails.
        throw new IllegalStateException("Goa'uld Crusher block entity is missing");
    }

    /**
     * Container data values travel as shorts, so each value sent here is kept within 0 to 32767.
     */
    private void addMachineDataSlots() {
        addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return crusher.getProgress();
            }

            @Override
            public void set(int value) {
                syncedProgress = value;
            }
        });
        addDataSlot(new DataSlot() {
            @Override
            public int get() {
                // Durations above Short.MAX_VALUE are capped to fit in one short, and the client
                // side raises anything below 1 to 1.
                return Math.min(Short.MAX_VALUE, crusher.getMaxProgress());
            }

            @Override
            public void set(int value) {
                syncedMaxProgress = Math.max(1, value);
            }
        });
        addDataSlot(new DataSlot() {
            @Override
            public int get() {
                // Low 15 bits of energy; the high slot carries bits 15 to 29, enough for the
                // 10,000,000 capacity, which is below 2^30.
                return crusher.getEnergyStored() & Short.MAX_VALUE;
            }

            @Override
            public void set(int value) {
                syncedEnergyLow = value & Short.MAX_VALUE;
            }
        });
        addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return (crusher.getEnergyStored() >>> 15) & Short.MAX_VALUE;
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

    /**
     * Reassembles the two halves. Example: 10,000,000 is sent as low 5,760 and high 305, and 5,760
     * | (305 << 15) = 5,760 + 9,994,240 = 10,000,000.
     */
    public int getEnergyStored() {
        return syncedEnergyLow | (syncedEnergyHigh << 15);
    }

    public int getEnergyCapacity() {
        return GoauldCrusherBlockEntity.ENERGY_CAPACITY;
    }

    public int getEnergyPerTick() {
        return GoauldCrusherBlockEntity.ENERGY_PER_TICK;
    }

    /**
     * Shift-click: machine slots move to the player's slots, filling from the hotbar end first.
     * Player slots try the input slot, and when none of the stack moves there, they swap between
     * inventory and hotbar. Returns a copy of the original stack when anything moved, and EMPTY
     * otherwise.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int sourceIndex) {
        if (sourceIndex < 0 || sourceIndex >= slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot sourceSlot = slots.get(sourceIndex);
        if (!sourceSlot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack source = sourceSlot.getItem();
        ItemStack original = source.copy();
        if (sourceIndex < MACHINE_SLOTS) {
            if (!moveItemStackTo(source, PLAYER_INVENTORY_START, HOTBAR_END, true)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(source, GoauldCrusherBlockEntity.INPUT_SLOT,
                GoauldCrusherBlockEntity.FIRST_OUTPUT, false)) {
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
        // An unchanged count means nothing moved, which is reported as EMPTY.
        if (source.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }
        sourceSlot.onTake(player, source);
        return original;
    }

    /**
     * Valid while the crusher exists in the player's level and the player is within 8 blocks of
     * its centre, 64 being 8 squared.
     */
    @Override
    public boolean stillValid(Player player) {
        return !crusher.isRemoved()
                && player.level() == crusher.getLevel()
                && player.distanceToSqr(crusher.getBlockPos().getX() + 0.5D,
                crusher.getBlockPos().getY() + 0.5D,
                crusher.getBlockPos().getZ() + 0.5D) <= 64.0D;
    }

    /**
     * Player inventory indices 9 to 35 are laid out as three rows of nine, with hotbar indices 0
     * to 8 in a row below.
     */
    private void addPlayerInventory(Inventory playerInventory) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }
    }

    private void addPlayerHotbar(Inventory playerInventory) {
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(playerInventory, column, 8 + column * 18, 142));
        }
    }
}
