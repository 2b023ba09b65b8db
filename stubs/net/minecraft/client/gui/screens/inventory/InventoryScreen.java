// Stand-in for Minecraft's client (not the real code): only what this mod uses.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

// TODO AbstractContainerScreen<InventoryMenu> once InventoryMenu extends AbstractContainerMenu.
@SuppressWarnings("rawtypes")
public class InventoryScreen extends AbstractContainerScreen {
    // TODO player.inventoryMenu as the menu once Player has it.
    public InventoryScreen(Player player) {
        super(player.containerMenu, player.getInventory(), Component.translatable("container.crafting"));
        this.titleLabelX = 97;
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
    }
}
