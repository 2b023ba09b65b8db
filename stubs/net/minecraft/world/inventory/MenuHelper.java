// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

// Stand-in helper (not in Minecraft): the usual player inventory and hotbar slots of vanilla menus.
final class MenuHelper {
    private MenuHelper() {
    }

    static void addPlayerSlots(AbstractContainerMenu menu, Inventory inventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) menu.addSlot(new Slot(inventory, col + row * 9 + 9, left + col * 18, top + row * 18));
        }
        for (int col = 0; col < 9; col++) menu.addSlot(new Slot(inventory, col, left + col * 18, top + 58));
    }
}
