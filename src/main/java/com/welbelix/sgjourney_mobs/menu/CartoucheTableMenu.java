/*
 * Joins the table's three inventory slots and the player's inventory into one slot list, and
 * mirrors the table's nine draft values to the client through data slots. The server builds the
 * menu around the table itself. The client's first constructor looks the table up from the
 * position in the open packet, so client draft reads go through that client-side table.
 * quickMoveStack moves shift-clicked items between the table and player slots using the index
 * ranges declared at the top, and stillValid closes the menu once the block or the player's reach
 * is lost.
 */
package com.welbelix.sgjourney_mobs.menu;

import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.ModMenus;
import com.welbelix.sgjourney_mobs.block_entities.stargate.CartoucheTableBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Menu of the cartouche inscription table: material, paper and cartouche slots over the table's
 * inventory, the player inventory, and the nine draft glyphs synced as data slots.
 */
public class CartoucheTableMenu extends AbstractContainerMenu {
    /**
     * Must match the number of values in the table's draft data. The constructor checks this.
     */
    public static final int DRAFT_LENGTH = 9;
    /**
     * Table slots take indices 0-2 in the table's own order (material, paper, cartouche). Player
     * inventory takes 3-29 and the hotbar 30-38.
     */
    private static final int TABLE_SLOT_END = CartoucheTableBlockEntity.SLOT_COUNT;
    private static final int PLAYER_SLOT_START = TABLE_SLOT_END;
    /**
     * End bounds are exclusive, as moveItemStackTo expects: 3 + 27 = 30 and 30 + 9 = 39.
     */
    private static final int PLAYER_SLOT_END = PLAYER_SLOT_START + 27;
    private static final int HOTBAR_SLOT_START = PLAYER_SLOT_END;
    private static final int HOTBAR_SLOT_END = HOTBAR_SLOT_START + 9;

    private final CartoucheTableBlockEntity table;
    private final ContainerData draftData;

    public CartoucheTableMenu(int containerId, Inventory playerInventory, FriendlyByteBuf extraData) {
        // Client-side constructor: the position comes from the open packet.
        this(containerId, playerInventory, resolveTable(playerInventory, extraData));
    }

    public CartoucheTableMenu(int containerId, Inventory playerInventory, CartoucheTableBlockEntity table) {
        super(ModMenus.CARTOUCHE_TABLE.get(), containerId);
        this.table = table;
        this.draftData = table.getDraftData();
        // Throws if the draft data holds fewer than nine values, so a short draft fails here and
        // never inside getDraftAddress.
        checkContainerDataCount(draftData, DRAFT_LENGTH);

        // Positions match the frames CartoucheTableScreen draws: material + paper = cartouche.
        addSlot(new SlotItemHandler(table.getInventory(), CartoucheTableBlockEntity.MATERIAL_SLOT, 82, 44));
        addSlot(new SlotItemHandler(table.getInventory(), CartoucheTableBlockEntity.PAPER_SLOT, 118, 44));
        addSlot(new SlotItemHandler(table.getInventory(), CartoucheTableBlockEntity.CARTOUCHE_SLOT, 172, 44));
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Main inventory indices start after the nine hotbar slots: row 0 column 0 maps to
                // 9 and row 2 column 8 to 35, with rows 18 px apart.
                addSlot(new Slot(playerInventory, column + row * 9 + 9, 71 + column * 18, 184 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            // Hotbar indices 0-8 sit 58 px below the first inventory row (184 + 58 = 242).
            addSlot(new Slot(playerInventory, column, 71 + column * 18, 242));
        }
        // On the client these writes land in the client table's draft, which getDraftAddress reads.
        addDataSlots(draftData);
    }

    private static CartoucheTableBlockEntity resolveTable(Inventory playerInventory, FriendlyByteBuf extraData) {
        // Reads the position written when the menu was opened. If no cartouche table stands there,
        // the menu cannot be built and this throws.
        BlockEntity blockEntity = playerInventory.player.level().getBlockEntity(extraData.readBlockPos());
        if (blockEntity instanceof CartoucheTableBlockEntity cartoucheTable) {
            return cartoucheTable;
        }
        throw new IllegalStateException("Cartouche Table block entity is missing");
    }

    public BlockPos getBlockEntityPos() {
        return table.getBlockPos();
    }

    public ItemStack getCartoucheStack() {
        // Table slots were added first, so the table's own slot index is also the menu slot index.
        return slots.get(CartoucheTableBlockEntity.CARTOUCHE_SLOT).getItem();
    }

    /**
     * A fresh copy of the nine draft glyphs; -1 marks an empty glyph.
     */
    public int[] getDraftAddress() {
        int[] draft = new int[DRAFT_LENGTH];
        for (int index = 0; index < DRAFT_LENGTH; index++) {
            // Copying into a new array means later syncs do not change an array already handed
            // out.
            draft[index] = draftData.get(index);
        }
        return draft;
    }

    @Override
    public boolean stillValid(Player player) {
        // Fails once the block at the table's position is no longer a cartouche table, or the
        // player leaves the usual container reach.
        return stillValid(ContainerLevelAccess.create(table.getLevel(), table.getBlockPos()), player,
                ModBlocks.CARTOUCHE_TABLE.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack source = slot.getItem();
        ItemStack original = source.copy();
        if (index < TABLE_SLOT_END) {
            // A table slot empties into the player inventory, filling from the hotbar end first
            // because of the reverse flag.
            if (!moveItemStackTo(source, PLAYER_SLOT_START, HOTBAR_SLOT_END, true)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(source, 0, TABLE_SLOT_END, false)) {
            // Items no table slot accepts move between main inventory and hotbar.
            if (index < PLAYER_SLOT_END) {
                // A main-inventory item that no table slot took goes to the hotbar. A hotbar item
                // goes to the main inventory below.
                if (!moveItemStackTo(source, HOTBAR_SLOT_START, HOTBAR_SLOT_END, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (!moveItemStackTo(source, PLAYER_SLOT_START, PLAYER_SLOT_END, false)) {
                return ItemStack.EMPTY;
            }
        }
        // moveItemStackTo shrinks source in place, so an empty source means the whole stack left
        // the slot.
        if (source.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // If nothing moved, EMPTY ends the shift-click. For example, a stack of 16 that sends 10
        // is left with 6, which differs from 16, so onTake runs and the copy of 16 is returned.
        if (source.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }
        slot.onTake(player, source);
        return original;
    }
}
