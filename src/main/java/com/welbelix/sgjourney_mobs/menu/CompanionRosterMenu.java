package com.welbelix.sgjourney_mobs.menu;

import com.welbelix.sgjourney_mobs.ModAttachments;
import com.welbelix.sgjourney_mobs.ModMenus;
import com.welbelix.sgjourney_mobs.companion.CompanionRosterHandler;
import com.welbelix.sgjourney_mobs.items.CompanionTokenItem;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * The player's SG team roster: four companion token slots over the roster attachment, then the
 * player inventory. A token placed in a slot deploys its companion; taking it out dismisses it.
 */
public class CompanionRosterMenu extends AbstractContainerMenu {
    public static final int ROSTER_SLOTS = CompanionRosterHandler.SLOT_COUNT;
    /**
     * Roster slots take indices 0-3, the main inventory 4-30 and the hotbar 31-39.
     */
    private static final int PLAYER_SLOT_START = ROSTER_SLOTS;
    private static final int PLAYER_SLOT_END = PLAYER_SLOT_START + 27;
    private static final int HOTBAR_SLOT_START = PLAYER_SLOT_END;
    private static final int HOTBAR_SLOT_END = HOTBAR_SLOT_START + 9;

    /**
     * Client-side constructor. The roster attachment is not synced, so the client works on a local
     * four-slot copy that the menu sync fills in.
     */
    public CompanionRosterMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, new ItemStackHandler(ROSTER_SLOTS) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return stack.getItem() instanceof CompanionTokenItem;
            }

            @Override
            public int getSlotLimit(int slot) {
                return 1;
            }
        });
    }

    private CompanionRosterMenu(int containerId, Inventory playerInventory, IItemHandler roster) {
        super(ModMenus.COMPANION_ROSTER.get(), containerId);
        // Four token slots centred in the 176 px panel: 4 x 18 = 72 px, starting at x 53.
        for (int slot = 0; slot < ROSTER_SLOTS; slot++) {
            addSlot(new SlotItemHandler(roster, slot, 53 + slot * 18, 35));
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(playerInventory, column, 8 + column * 18, 142));
        }
    }

    /**
     * Server-side menu over the player's own roster attachment.
     */
    public static AbstractContainerMenu serverMenu(int containerId, Inventory playerInventory, Player player) {
        return new CompanionRosterMenu(containerId, playerInventory, player.getData(ModAttachments.COMPANION_ROSTER.get()));
    }

    @Override
    public boolean stillValid(Player player) {
        // The roster travels with the player, so only a living player keeps it open.
        return player.isAlive();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack source = slot.getItem();
        ItemStack original = source.copy();
        if (index < ROSTER_SLOTS) {
            // A roster token is moved as a copy and then taken out through the slot, so the
            // handler's extract runs and dismisses the companion.
            ItemStack moving = source.copy();
            if (!moveItemStackTo(moving, PLAYER_SLOT_START, HOTBAR_SLOT_END, true)) {
                return ItemStack.EMPTY;
            }
            slot.remove(original.getCount() - moving.getCount());
            slot.setChanged();
            return original;
        }
        if (source.getItem() instanceof CompanionTokenItem) {
            if (!moveItemStackTo(source, 0, ROSTER_SLOTS, false)) {
                return ItemStack.EMPTY;
            }
        } else if (index < PLAYER_SLOT_END) {
            if (!moveItemStackTo(source, HOTBAR_SLOT_START, HOTBAR_SLOT_END, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(source, PLAYER_SLOT_START, PLAYER_SLOT_END, false)) {
            return ItemStack.EMPTY;
        }
        if (source.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        if (source.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }
        slot.onTake(player, source);
        return original;
    }
}
