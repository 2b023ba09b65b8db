/*
 * Gives the basic generator its screen: two machine slots, the player's inventory and hotbar, and
 * seven synced data values. The server builds the menu on the block entity's own inventory and
 * data, so moves go straight into the machine. The client builds it from a position read from the
 * packet, with a local item handler and blank data that sync fills. quickMoveStack relies on the
 * slot order fixed in the constructor, and stillValid closes the screen once the generator is gone
 * or the player walks away.
 */
package com.welbelix.wayfarer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Slots: 0 fuel, 1 remainder output, 2-28 the player's main inventory, 29-37 the hotbar. The data
 * holds energy, burn time and total burn time as low/high 16-bit halves in 0-5, and paused in 6.
 */
public final class BasicGeneratorMenu extends AbstractContainerMenu {
    /**
     * The ends are exclusive: INVENTORY_END is 29 and HOTBAR_END is 38, so the range from
     * MACHINE_SLOTS to INVENTORY_END covers slots 2-28.
     */
    private static final int MACHINE_SLOTS = 2;
    private static final int INVENTORY_END = MACHINE_SLOTS + 27;
    private static final int HOTBAR_END = INVENTORY_END + 9;

    private final BlockPos pos;
    private final ContainerData data;

    public BasicGeneratorMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // Client copy: the slots show a local inventory and the data fills through sync.
        this(id, inv, buf.readBlockPos(), new ItemStackHandler(MACHINE_SLOTS), new SimpleContainerData(7));
    }

    /**
     * Server side: the menu wraps the generator's live handler and data rather than copies of
     * them.
     */
    public BasicGeneratorMenu(int id, Inventory inv, BasicGeneratorBlockEntity generator) {
        this(id, inv, generator.getBlockPos(), generator.inventory, generator.data);
    }

    /**
     * The addSlot order fixes the menu indices that the constants and quickMoveStack rely on, so
     * slots must not be reordered.
     */
    private BasicGeneratorMenu(int id, Inventory inv, BlockPos pos, IItemHandler items, ContainerData data) {
        super(Wayfarer.GENERATOR_MENU.get(), id);
        this.pos = pos;
        this.data = data;
        addSlot(new SlotItemHandler(items, 0, 31, 35) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // Both players and shift-clicks reach this slot only with items the block entity
                // counts as fuel.
                return BasicGeneratorBlockEntity.isFuel(stack);
            }
        });
        addSlot(new SlotItemHandler(items, 1, 67, 35) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // The output slot takes no items from the player, though its items can still be
                // taken out.
                return false;
            }
        });
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Player inventory indices 9-35 are the main grid; for example, row 1, column 2
                // maps to index 20 and is drawn at y 112.
                addSlot(new Slot(inv, column + row * 9 + 9, 8 + column * 18, 94 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            // Inventory indices 0-8 are the hotbar, drawn in a row below the grid.
            addSlot(new Slot(inv, column, 8 + column * 18, 152));
        }
        // Registers all seven values for syncing to the client menu.
        addDataSlots(data);
    }

    private int value(int low) {
        // Each data slot syncs as a 16-bit value, which can come back sign-extended, so both
        // halves are masked. For example, low -1 and high 1 give 0xFFFF | 0x10000 = 131071.
        return (data.get(low) & 0xFFFF) | (data.get(low + 1) & 0xFFFF) << 16;
    }

    public int energy() { return value(0); }
    public int burn() { return value(2); }
    public int total() { return value(4); }
    public boolean paused() { return data.get(6) != 0; }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        // Returning EMPTY tells the caller that nothing moved, which ends the shift-click.
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack source = slot.getItem();
        // The copy keeps the count from before the move, for the comparison below.
        ItemStack original = source.copy();
        // Machine slots empty into the player; player items go to the fuel slot when they burn,
        // otherwise between the main inventory and the hotbar.
        if (index < MACHINE_SLOTS) {
            // With reverse set, the hotbar end fills first.
            if (!moveItemStackTo(source, MACHINE_SLOTS, HOTBAR_END, true)) return ItemStack.EMPTY;
        } else if (!BasicGeneratorBlockEntity.isFuel(source) || !moveItemStackTo(source, 0, 1, false)) {
            if (index < INVENTORY_END ? !moveItemStackTo(source, INVENTORY_END, HOTBAR_END, false)
                    : !moveItemStackTo(source, MACHINE_SLOTS, INVENTORY_END, false)) return ItemStack.EMPTY;
        }
        // An emptied stack clears the slot; otherwise the slot is marked changed.
        if (source.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // Nothing moved, so EMPTY stops the shift-click instead of retrying.
        if (source.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, source);
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        // The block entity must still be there, and the player must be within 8 blocks (64
        // squared) of the block's centre.
        return player.level().getBlockEntity(pos) instanceof BasicGeneratorBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= 64.0D;
    }
}
