// Stand-in for Minecraft's client (not the real code): only what this mod uses.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    // The game shows the player's own inventoryMenu; Player keeps none here, so a menu over the same inventory is used.
    public InventoryScreen(Player player) {
        super(new InventoryMenu(player.getInventory(), !player.level().isClientSide(), player), player.getInventory(),
                Component.translatable("container.crafting"));
        this.titleLabelX = 97;
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
    }
}
