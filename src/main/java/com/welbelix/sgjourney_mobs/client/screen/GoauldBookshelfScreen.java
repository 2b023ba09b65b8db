package com.welbelix.sgjourney_mobs.client.screen;

import com.welbelix.sgjourney_mobs.compat.EnchantingShelfCompat;
import com.welbelix.sgjourney_mobs.menu.GoauldBookshelfMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * Hologram-styled screen of the shelves stored in a Goa'uld enchanting table: a 5x3 shelf grid,
 * the filter books of the selected shelf beside it, and ENCHANT to go back to the table.
 */
public class GoauldBookshelfScreen extends AbstractContainerScreen<GoauldBookshelfMenu> {

    private static final int HOLOGRAM_YELLOW = 0xFFFFC44A;
    private static final int SOFT_YELLOW = 0xA0FFC44A;
    private static final int PANEL = 0xE018130A;
    private static final int HEADER = 0x553A2A0A;
    private static final int SLOT_FRAME = 0xA0FFC44A;
    private static final int SLOT_FILL = 0xC0100C06;
    private static final int SELECTED = 0xFFFFE08A;
    private static final int MUTED = 0x80FFC44A;

    public GoauldBookshelfScreen(GoauldBookshelfMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 166;
        this.inventoryLabelY = 74;
    }

    @Override
    protected void init() {
        super.init();
        this.addRenderableWidget(new GoauldHologramButton(this.leftPos + 110, this.topPos + 2, 60, 14,
                Component.literal("ENCHANT"), () -> this.sendButton(GoauldBookshelfMenu.ENCHANT_BUTTON)));
        this.addRenderableWidget(new GoauldHologramButton(this.leftPos + 154, this.topPos + 18, 16, 14,
                Component.literal("<"), () -> this.sendButton(GoauldBookshelfMenu.PREVIOUS_SHELF_BUTTON)));
        this.addRenderableWidget(new GoauldHologramButton(this.leftPos + 154, this.topPos + 56, 16, 14,
                Component.literal(">"), () -> this.sendButton(GoauldBookshelfMenu.NEXT_SHELF_BUTTON)));
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        guiGraphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, PANEL);
        guiGraphics.fill(this.leftPos + 2, this.topPos + 2, this.leftPos + this.imageWidth - 2, this.topPos + 16, HEADER);
        outline(guiGraphics, this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, HOLOGRAM_YELLOW);
        outline(guiGraphics, this.leftPos + 2, this.topPos + 2, this.leftPos + this.imageWidth - 2, this.topPos + 17, SOFT_YELLOW);

        // Frames follow the menu's slots, so only active slots (all shelves and the selected
        // shelf's books) get one.
        for (Slot slot : this.menu.slots) {
            if (slot.isActive()) {
                drawSlot(guiGraphics, this.leftPos + slot.x, this.topPos + slot.y);
            }
        }

        // The selected shelf is ringed in bright gold so the books beside it read as its own.
        int selected = this.menu.getSelectedShelf();
        int shelfX = this.leftPos + 8 + (selected % GoauldBookshelfMenu.SHELF_COLUMNS) * 18;
        int shelfY = this.topPos + 18 + (selected / GoauldBookshelfMenu.SHELF_COLUMNS) * 18;
        outline(guiGraphics, shelfX - 2, shelfY - 2, shelfX + 18, shelfY + 18, SELECTED);
    }

    private static void drawSlot(GuiGraphics guiGraphics, int x, int y) {
        guiGraphics.fill(x - 1, y - 1, x + 17, y + 17, SLOT_FRAME);
        guiGraphics.fill(x, y, x + 16, y + 16, SLOT_FILL);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        guiGraphics.drawString(this.font, this.title, this.titleLabelX, 5, HOLOGRAM_YELLOW, false);
        guiGraphics.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0xFFE9C982, false);

        // Shelf number between the step buttons, 1-based for the player.
        int selected = this.menu.getSelectedShelf();
        guiGraphics.drawCenteredString(this.font, String.valueOf(selected + 1), 162, 40, HOLOGRAM_YELLOW);
        // Books only count under a filtering shelf, so other shelves say so.
        boolean filtering = EnchantingShelfCompat.isFilteringShelf(this.menu.getSlot(selected).getItem());
        if (!filtering) {
            guiGraphics.drawString(this.font, "No filter", 116, 74, MUTED, false);
        }
    }

    private void sendButton(int id) {
        if (this.minecraft != null && this.minecraft.gameMode != null && this.minecraft.player != null) {
            // Shelf steps are applied locally too, so the selection moves at once; the server
            // applies the same step and syncs it back.
            if (id != GoauldBookshelfMenu.ENCHANT_BUTTON) {
                this.menu.clickMenuButton(this.minecraft.player, id);
            }
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
        }
    }

    /**
     * Right and bottom are exclusive, so this draws a one-pixel border just inside the rectangle.
     */
    private static void outline(GuiGraphics guiGraphics, int left, int top, int right, int bottom, int color) {
        guiGraphics.fill(left, top, right, top + 1, color);
        guiGraphics.fill(left, bottom - 1, right, bottom, color);
        guiGraphics.fill(left, top + 1, left + 1, bottom - 1, color);
        guiGraphics.fill(right - 1, top + 1, right, bottom - 1, color);
    }
}
