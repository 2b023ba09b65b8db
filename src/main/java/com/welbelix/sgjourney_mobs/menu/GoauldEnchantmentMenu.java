/*
 * Vanilla enchanting menu whose lapis slot is backed by a lapis stack stored in the table block
 * entity. It also syncs the table's eterna, quanta and arcana shelf stats to the client. Several
 * menus can be open on one table, so on each server broadcast the menu compares stack identity
 * against lapisSeen. It then either adopts a stack another menu wrote or writes its own slot back.
 * Once the lapis has been handed back to the table, on close or through the bookshelf button,
 * suppressLapisPersistence stops any further writes from this menu.
 */
package com.welbelix.sgjourney_mobs.menu;

import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.block_entities.enchanting.GoauldEnchantingTableBlockEntity;
import com.welbelix.sgjourney_mobs.compat.EnchantingShelfCompat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.item.ItemStack;

public class GoauldEnchantmentMenu extends EnchantmentMenu {
    public static final int BOOKSHELF_BUTTON = 100;

    private final ContainerLevelAccess tableAccess;
    private final GoauldEnchantingTableBlockEntity table;
    /**
     * Each stat is carried as its value times 100, rounded to an int, because data slots sync
     * whole numbers; 12.5 eterna travels as 1250.
     */
    private final DataSlot eterna100 = DataSlot.standalone();
    private final DataSlot quanta100 = DataSlot.standalone();
    private final DataSlot arcana100 = DataSlot.standalone();
    /**
     * 1 when the compat reports apothic support as available, else 0.
     */
    private final DataSlot apothicPresent = DataSlot.standalone();
    /**
     * Set true once this menu has given its lapis back to the table; after that, its emptied slot
     * is never written over the stored stack.
     */
    private boolean suppressLapisPersistence;
    /**
     * The table's lapis stack as this menu last matched it. The table stores a new stack on every
     * write, so a different one means another menu on the table has changed the lapis since.
     */
    private ItemStack lapisSeen;

    public GoauldEnchantmentMenu(int containerId, Inventory playerInventory, ContainerLevelAccess access, GoauldEnchantingTableBlockEntity table) {
        super(containerId, playerInventory, access);
        this.tableAccess = access;
        this.table = table;
        addDataSlot(eterna100);
        addDataSlot(quanta100);
        addDataSlot(arcana100);
        addDataSlot(apothicPresent);
        // Records the table's stack object before a copy goes into slot 1, so the slot never edits
        // the stored stack directly.
        lapisSeen = table.getLapis();
        getSlot(1).set(table.getLapis().copy());
        refreshStats();
    }

    @Override
    public void broadcastChanges() {
        // Only the server keeps the stored lapis; the client just receives the slot contents
        // through the parent broadcast.
        if (!table.getLevel().isClientSide()) {
            if (!suppressLapisPersistence) {
                ItemStack current = getSlot(1).getItem();
                // Takes another menu's change instead of writing this slot's older copy back over it.
                if (table.getLapis() != lapisSeen) {
                    lapisSeen = table.getLapis();
                    getSlot(1).set(lapisSeen.copy());
                } else if (!ItemStack.matches(current, table.getLapis())) {
                    table.setLapis(current);
                    lapisSeen = table.getLapis();
                }
            }
            // Stats are recomputed on every server broadcast, so a change in the surrounding
            // shelves reaches the client.
            refreshStats();
        }
        super.broadcastChanges();
    }

    public GoauldEnchantingTableBlockEntity filterTable() {
        return table;
    }

    // Shelf stats are synced as hundredths in integer data slots
    private void refreshStats() {
        EnchantingShelfCompat.ShelfStats stats = table.getApothicStats();
        // Math.round keeps the nearest hundredth, so 0.875 becomes 88 and reads back as 0.88.
        eterna100.set(Math.round(stats.eterna() * 100.0F));
        quanta100.set(Math.round(stats.quanta() * 100.0F));
        arcana100.set(Math.round(stats.arcana() * 100.0F));
        apothicPresent.set(EnchantingShelfCompat.isApothicAvailable() ? 1 : 0);
    }

    public boolean hasApothicStats() {
        return apothicPresent.get() != 0;
    }

    public float getEterna() {
        return eterna100.get() / 100.0F;
    }

    public float getQuanta() {
        return quanta100.get() / 100.0F;
    }

    public float getArcana() {
        return arcana100.get() / 100.0F;
    }

    @Override
    public void removed(Player player) {
        // The slot is stored only if no other menu has changed the lapis since this one last
        // matched it; otherwise that newer stack is kept.
        if (!player.level().isClientSide() && !suppressLapisPersistence && table.getLapis() == lapisSeen) {
            table.setLapis(getSlot(1).getItem());
        }
        suppressLapisPersistence = true;
        // Emptied so that the parent's close, which returns the enchanting slots' items to the
        // player, does not also give the player the lapis now held by the table.
        getSlot(1).set(ItemStack.EMPTY);
        super.removed(player);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id == BOOKSHELF_BUTTON && player instanceof ServerPlayer serverPlayer) {
            if (table.getLapis() == lapisSeen) table.setLapis(getSlot(1).getItem());
            suppressLapisPersistence = true;
            getSlot(1).set(ItemStack.EMPTY);
            // Opening the table's own menu replaces this one. Its removed call then skips the
            // write and finds slot 1 already empty.
            serverPlayer.openMenu(table, buffer -> buffer.writeBlockPos(table.getBlockPos()));
            return true;
        }
        return super.clickMenuButton(player, id);
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(tableAccess, player, ModBlocks.GOAULD_ENCHANTING_TABLE.get());
    }
}
