/*
 * Vanilla crafting menu that mirrors its result slot and 3×3 grid to the crafting table block
 * entity, keyed by the crafting player's UUID, so the table can show them. updateHologram runs
 * after construction, after every slot change and on every broadcast. It sends only when the ten
 * stacks differ from the last ones sent. Closing the menu tells the table to stop showing that
 * player's items.
 */
package com.welbelix.sgjourney_mobs.menu;

import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.block_entities.crafting.GoauldCraftingTableBlockEntity;

import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class GoauldCraftingTableMenu extends CraftingMenu {
    /**
     * These fields are set only after super(...) returns, so any call into updateHologram made
     * from the parent constructor finds them null and returns early.
     */
    private GoauldCraftingTableBlockEntity table;
    private UUID crafter;
    private ContainerLevelAccess tableAccess;
    /**
     * Copies of the ten stacks last sent. It is null until the first send, so the first update
     * always goes out.
     */
    private NonNullList<ItemStack> lastDisplayed;

    public GoauldCraftingTableMenu(int containerId, Inventory playerInventory, ContainerLevelAccess access, @Nullable GoauldCraftingTableBlockEntity table) {
        super(containerId, playerInventory, access);
        this.table = table;
        this.crafter = playerInventory.player.getUUID();
        this.tableAccess = access;
        updateHologram();
    }

    @Override
    public boolean stillValid(Player player) {
        // With no access, the menu stays open wherever the player is.
        return tableAccess == null || stillValid(tableAccess, player, ModBlocks.GOAULD_CRAFTING_TABLE.get());
    }

    @Override
    public void slotsChanged(Container container) {
        super.slotsChanged(container);
        updateHologram();
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        updateHologram();
    }

    // Sends the result slot and the 3x3 grid to the table, only when they changed
    private void updateHologram() {
        if (table == null || crafter == null) {
            return;
        }
        // Menu slots 0–9 are the result slot and the nine grid slots. The copies stop later
        // changes to the live slot stacks from altering the snapshot compared next time.
        NonNullList<ItemStack> displayed = NonNullList.withSize(10, ItemStack.EMPTY);
        for (int i = 0; i < displayed.size(); i++) {
            displayed.set(i, this.getSlot(i).getItem().copy());
        }
        // listMatches compares item, count and components, so a change in stack size alone
        // triggers a new send.
        if (lastDisplayed != null && ItemStack.listMatches(lastDisplayed, displayed)) {
            return;
        }
        lastDisplayed = displayed;
        table.updateHologram(crafter, displayed);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (table == null || crafter == null) {
            return;
        }
        table.stopDisplaying(crafter);
    }
}
