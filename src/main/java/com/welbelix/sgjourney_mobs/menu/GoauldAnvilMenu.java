/*
 * Vanilla anvil menu with one extra button that repairs the item in the first input slot using the
 * anvil block entity's energy. Every other button, and the usual anvil behavior, is left to the
 * parent menu.
 */
package com.welbelix.sgjourney_mobs.menu;

import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.block_entities.anvil.GoauldAnvilBlockEntity;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class GoauldAnvilMenu extends AnvilMenu {
    public static final int RF_REPAIR_BUTTON = 100;

    private final ContainerLevelAccess anvilAccess;
    /**
     * Null when the menu was opened without an anvil block entity; the repair button then falls
     * through to the parent.
     */
    @Nullable
    private final GoauldAnvilBlockEntity anvil;

    public GoauldAnvilMenu(int containerId, Inventory playerInventory, ContainerLevelAccess access, @Nullable GoauldAnvilBlockEntity anvil) {
        super(containerId, playerInventory, access);
        this.anvilAccess = access;
        this.anvil = anvil;
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        if (buttonId == RF_REPAIR_BUTTON && anvil != null) {
            Slot input = getSlot(0);
            ItemStack stack = input.getItem();
            int repaired = anvil.repairWithEnergy(stack);
            // A result of zero or less means nothing was repaired, so the click is reported as
            // rejected.
            if (repaired <= 0) {
                return false;
            }
            input.setChanged();
            // Pushes the repaired stack to the client at once instead of waiting for the next
            // broadcast.
            broadcastChanges();
            // Anvil use sound
            anvilAccess.execute((level, pos) -> level.levelEvent(1030, pos, 0));
            return true;
        }
        return super.clickMenuButton(player, buttonId);
    }

    @Override
    public boolean stillValid(Player player) {
        // Requires the block at the anvil's position to still be GOAULD_ANVIL and the player to be
        // within reach.
        return stillValid(anvilAccess, player, ModBlocks.GOAULD_ANVIL.get());
    }
}
