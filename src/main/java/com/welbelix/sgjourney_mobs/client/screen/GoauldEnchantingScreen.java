/*
 * Reskins the vanilla enchanting screen as a translucent amber panel, adds a "SHELVES" button,
 * and, when the shelf compatibility layer is available, overlays the table's eterna, quanta and
 * arcana values. Drawing runs in three layers: renderBg draws the faint tinted vanilla texture and
 * then the fills and outlines, renderLabels draws the title and inventory text, and render adds
 * the stats overlay after everything from super. The stats are not held in the menu; they are read
 * each frame from the block entity at the table position passed into the constructor. The button
 * only sends menu button id 100 to the server.
 */
package com.welbelix.sgjourney_mobs.client.screen;

import com.welbelix.sgjourney_mobs.block_entities.enchanting.GoauldEnchantingTableBlockEntity;
import com.welbelix.sgjourney_mobs.compat.EnchantingShelfCompat;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EnchantmentScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.EnchantmentMenu;

public class GoauldEnchantingScreen extends EnchantmentScreen {

    /**
     * ARGB colours: only HOLOGRAM_YELLOW is opaque, and the alpha values 0xA0, 0x88 and 0x55 let
     * the faint vanilla texture show through the panel fills.
     */
    private static final int HOLOGRAM_YELLOW = 0xFFFFC44A;
    private static final int SOFT_YELLOW = 0xA0FFC44A;
    private static final int PANEL_TINT = 0x8818130A;
    private static final int HEADER = 0x553A2A0A;

    /**
     * Each frame the overlay looks up the block entity at this position, so it keeps working even
     * though the vanilla menu has no table reference.
     */
    private final BlockPos tablePos;

    public GoauldEnchantingScreen(EnchantmentMenu menu, Inventory inventory, Component title, BlockPos tablePos) {
        super(menu, inventory, title);
        this.tablePos = tablePos;
        this.inventoryLabelX = 66;
    }

    public BlockPos getTablePos() {
        return tablePos;
    }

    @Override
    protected void init() {
        super.init();
        // This must come after super.init(), because leftPos and topPos are only computed there;
        // the button sits at panel offset (7, 68) and is 54x14.
        this.addRenderableWidget(new GoauldHologramButton(
                this.leftPos + 7,
                this.topPos + 68,
                54,
                14,
                Component.literal("SHELVES"),
                this::sendBookshelfButton
        ));
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        // The shader colour multiplies the vanilla background so it is drawn as a dim amber at 34%
        // alpha; it is reset straight after so the fills and widgets that follow are not tinted.
        RenderSystem.setShaderColor(1.0F, 0.77F, 0.29F, 0.34F);
        super.renderBg(guiGraphics, partialTick, mouseX, mouseY);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

        guiGraphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, PANEL_TINT);
        guiGraphics.fill(this.leftPos + 2, this.topPos + 2, this.leftPos + this.imageWidth - 2, this.topPos + 16, HEADER);
        outline(guiGraphics, this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, HOLOGRAM_YELLOW);
        // The header outline ends at 17, so its bottom edge lands on row 16, just under the header
        // band that spans rows 2 to 15.
        outline(guiGraphics, this.leftPos + 2, this.topPos + 2, this.leftPos + this.imageWidth - 2, this.topPos + 17, SOFT_YELLOW);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // This replaces super.renderLabels entirely: the title goes at a fixed y of 5 in the
        // hologram colour and no shadow is drawn.
        guiGraphics.drawString(this.font, this.title, this.titleLabelX, 5, HOLOGRAM_YELLOW, false);
        guiGraphics.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0xFFE9C982, false);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // Drawing this after super.render, and at z 400 below, keeps the text above the slots,
        // items and widgets.
        this.renderApothicStatsOverlay(guiGraphics);
    }

    private void renderApothicStatsOverlay(GuiGraphics guiGraphics) {
        // Nothing is drawn if the client or level is missing, if the compatibility layer reports
        // it is unavailable, or if the block at tablePos is no longer a
        // GoauldEnchantingTableBlockEntity.
        if (this.minecraft == null || this.minecraft.level == null || !EnchantingShelfCompat.isApothicAvailable()
                || !(this.minecraft.level.getBlockEntity(this.tablePos) instanceof GoauldEnchantingTableBlockEntity table)) {
            return;
        }

        EnchantingShelfCompat.ShelfStats stats = table.getApothicStats();
        float scale = 0.48F;
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(this.leftPos, this.topPos, 400.0F);
        guiGraphics.pose().scale(scale, scale, 1.0F);

        // Text is scaled to 0.48, so the screen offsets are divided by the scale to work in scaled
        // units: 5, 21 and 9 become round(10.42)=10, round(43.75)=44 and round(18.75)=19, which
        // land about 4.8, 21.1 and 9.1 pixels on screen.
        float inv = 1.0F / scale;
        int x = Math.round(5F * inv);
        int y = Math.round(21F * inv);
        int line = Math.round(9F * inv);
        guiGraphics.drawString(this.font, "Eterna " + fmt(stats.eterna()), x, y, 0xFFE9C982, false);
        guiGraphics.drawString(this.font, "Quanta " + fmt(stats.quanta()) + "%", x, y + line, 0xFFE9C982, false);
        guiGraphics.drawString(this.font, "Arcana " + fmt(stats.arcana()) + "%", x, y + line * 2, 0xFFE9C982, false);
        guiGraphics.pose().popPose();
    }

    /**
     * Locale.ROOT always gives a '.' separator and one decimal, e.g. 12.34 becomes "12.3".
     */
    private static String fmt(float value) {
        return String.format(java.util.Locale.ROOT, "%.1f", value);
    }

    /**
     * Sends button id 100 for this container to the server-side menu; nothing happens while the
     * client or its gameMode is null.
     */
    private void sendBookshelfButton() {
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 100);
        }
    }

    /**
     * Draws a one-pixel border inside the half-open box. The side strips skip the corner rows so
     * that translucent colours such as SOFT_YELLOW are not blended twice at the corners.
     */
    private static void outline(GuiGraphics guiGraphics, int left, int top, int right, int bottom, int color) {
        guiGraphics.fill(left, top, right, top + 1, color);
        guiGraphics.fill(left, bottom - 1, right, bottom, color);
        guiGraphics.fill(left, top + 1, left + 1, bottom - 1, color);
        guiGraphics.fill(right - 1, top + 1, right, bottom - 1, color);
    }
}
