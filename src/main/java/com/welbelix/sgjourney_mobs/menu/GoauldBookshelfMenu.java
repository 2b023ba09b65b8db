package com.welbelix.sgjourney_mobs.menu;

import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.ModMenus;
import com.welbelix.sgjourney_mobs.block_entities.enchanting.GoauldEnchantingTableBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * The bookshelves stored in a Goa'uld enchanting table. Fifteen shelf slots sit in a 5x3 grid; the
 * six filter book slots of one selected shelf are shown beside it. Button 100 returns to the
 * enchanting menu.
 */
public class GoauldBookshelfMenu extends AbstractContainerMenu {
    public static final int SHELF_COLUMNS = 5;
    public static final int BOOKS_PER_SHELF = 6;
    public static final int PREVIOUS_SHELF_BUTTON = 0;
    public static final int NEXT_SHELF_BUTTON = 1;
    public static final int ENCHANT_BUTTON = 100;

    private static final int SHELF_SLOTS = GoauldEnchantingTableBlockEntity.BOOKSHELF_SLOTS;
    /**
     * Shelves take indices 0-14 and filter books 15-104 (six per shelf, in the table's order).
     * The player inventory takes 105-131 and the hotbar 132-140.
     */
    private static final int FILTER_SLOT_START = SHELF_SLOTS;
    private static final int FILTER_SLOT_END = FILTER_SLOT_START + SHELF_SLOTS * BOOKS_PER_SHELF;
    private static final int PLAYER_SLOT_START = FILTER_SLOT_END;
    private static final int PLAYER_SLOT_END = PLAYER_SLOT_START + 27;
    private static final int HOTBAR_SLOT_START = PLAYER_SLOT_END;
    private static final int HOTBAR_SLOT_END = HOTBAR_SLOT_START + 9;

    private final GoauldEnchantingTableBlockEntity table;
    /**
     * The shelf whose filter books are shown. Synced so both sides agree which slots are active.
     */
    private final DataSlot selectedShelf = DataSlot.standalone();

    public GoauldBookshelfMenu(int containerId, Inventory playerInventory, FriendlyByteBuf extraData) {
        // Client-side constructor: the table position comes from the open packet.
        this(containerId, playerInventory, resolveTable(playerInventory, extraData));
    }

    public GoauldBookshelfMenu(int containerId, Inventory playerInventory, GoauldEnchantingTableBlockEntity table) {
        super(ModMenus.GOAULD_BOOKSHELVES.get(), containerId);
        this.table = table;

        for (int shelf = 0; shelf < SHELF_SLOTS; shelf++) {
            int column = shelf % SHELF_COLUMNS;
            int row = shelf / SHELF_COLUMNS;
            addSlot(new SlotItemHandler(table.getBookshelves(), shelf, 8 + column * 18, 18 + row * 18));
        }
        // Every shelf's six books share the same 2x3 block of positions; only the selected
        // shelf's slots are active.
        for (int book = 0; book < SHELF_SLOTS * BOOKS_PER_SHELF; book++) {
            int shelf = book / BOOKS_PER_SHELF;
            int local = book % BOOKS_PER_SHELF;
            addSlot(new FilterBookSlot(table.getFilterBooks(), book, 116 + (local % 2) * 18, 18 + (local / 2) * 18, shelf));
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(playerInventory, column, 8 + column * 18, 142));
        }
        addDataSlot(selectedShelf);
    }

    private static GoauldEnchantingTableBlockEntity resolveTable(Inventory playerInventory, FriendlyByteBuf extraData) {
        BlockEntity blockEntity = playerInventory.player.level().getBlockEntity(extraData.readBlockPos());
        if (blockEntity instanceof GoauldEnchantingTableBlockEntity enchantingTable) {
            return enchantingTable;
        }
        throw new IllegalStateException("Goa'uld Enchanting Table block entity is missing");
    }

    public BlockPos getTablePos() {
        return table.getBlockPos();
    }

    public int getSelectedShelf() {
        return Math.floorMod(selectedShelf.get(), SHELF_SLOTS);
    }

    /**
     * Ids 0 and 1 step the selected shelf back and forward, wrapping around. Id 100 stores
     * nothing and reopens the table's enchanting menu on the server. Both sides apply the shelf
     * step, so the screen calls this locally as well as sending it.
     */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id == PREVIOUS_SHELF_BUTTON || id == NEXT_SHELF_BUTTON) {
            selectedShelf.set(Math.floorMod(getSelectedShelf() + (id == NEXT_SHELF_BUTTON ? 1 : -1), SHELF_SLOTS));
            return true;
        }
        if (id == ENCHANT_BUTTON) {
            if (player instanceof ServerPlayer serverPlayer) {
                Level level = table.getLevel();
                MenuProvider provider = level == null ? null
                        : table.getBlockState().getMenuProvider(level, table.getBlockPos());
                // Opening the enchanting menu closes this one.
                if (provider != null) {
                    serverPlayer.openMenu(provider);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(ContainerLevelAccess.create(table.getLevel(), table.getBlockPos()), player,
                ModBlocks.GOAULD_ENCHANTING_TABLE.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack source = slot.getItem();
        ItemStack original = source.copy();
        if (index < FILTER_SLOT_END) {
            // Shelves holding books refuse extraction, so only the handler decides what leaves.
            if (!slot.mayPickup(player) || !moveItemStackTo(source, PLAYER_SLOT_START, HOTBAR_SLOT_END, true)) {
                return ItemStack.EMPTY;
            }
        } else {
            // Player items try the shelves first, then the selected shelf's six books.
            int firstBook = FILTER_SLOT_START + getSelectedShelf() * BOOKS_PER_SHELF;
            if (!moveItemStackTo(source, 0, SHELF_SLOTS, false)
                    && !moveItemStackTo(source, firstBook, firstBook + BOOKS_PER_SHELF, false)) {
                if (index < PLAYER_SLOT_END) {
                    if (!moveItemStackTo(source, HOTBAR_SLOT_START, HOTBAR_SLOT_END, false)) {
                        return ItemStack.EMPTY;
                    }
                } else if (!moveItemStackTo(source, PLAYER_SLOT_START, PLAYER_SLOT_END, false)) {
                    return ItemStack.EMPTY;
                }
            }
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

    private final class FilterBookSlot extends SlotItemHandler {
        private final int shelf;

        private FilterBookSlot(IItemHandler itemHandler, int index, int xPosition, int yPosition, int shelf) {
            super(itemHandler, index, xPosition, yPosition);
            this.shelf = shelf;
        }

        @Override
        public boolean isActive() {
            return shelf == getSelectedShelf();
        }
    }
}
