/*
 * Draws the crusher's container screen from the menu's synced values on every frame. It lays
 * filled rectangles over a textured panel, then draws a single slot frame plus seven in a grid, a
 * horizontal progress arrow and a vertical energy gauge. Coordinates given to rect, carvedSlot and
 * isHovering are relative to the panel's top-left corner, so the hover areas in render line up
 * with the bars drawn in renderBg.
 */
package com.welbelix.sgjourney_mobs.crusher;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

public final class GoauldCrusherScreen extends AbstractContainerScreen<GoauldCrusherMenu> {
    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath(
            "sgjourney_mobs",
            "textures/gui/goauld_blast_furnace.png"
    );
    private static final Component TITLE = Component.literal("GOA'ULD CRUSHER");
    private static final int GOLD = 0xFFFFD477;
    private static final int PALE_GOLD = 0xFFE9D2A0;
    private static final int COPPER = 0xFF93673B;
    private static final int SHADOW = 0xFF080A0A;
    private static final int METAL = 0xFF1B1B19;
    private static final int CYAN = 0xFF21D9EF;
    private static final int CYAN_BRIGHT = 0xFFA6FAFF;
    private static final int CYAN_DARK = 0xFF084954;

    public GoauldCrusherScreen(GoauldCrusherMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The 176x166 panel size also serves as the texture size in renderBg's blit, so the whole
        // texture is drawn as exactly 176x166.
        this.imageWidth = 176;
        this.imageHeight = 166;
        this.inventoryLabelX = 8;
        this.inventoryLabelY = 74;
    }

    /**
     * Fills from (x1,y1) up to but not including (x2,y2), offset by the panel position; e.g.
     * rect(g, 0, 0, 2, 1, c) paints a 2x1 strip at the panel corner.
     */
    private void rect(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
        graphics.fill(this.leftPos + x1, this.topPos + y1, this.leftPos + x2, this.topPos + y2, color);
    }

    /**
     * (x,y) is the top-left of the 16x16 item area. Layers paint from the outside in: a 20x20
     * shadow, an 18x18 copper rim and the metal face, then darker top and left edges give an inset
     * look.
     */
    private void carvedSlot(GuiGraphics graphics, int x, int y) {
        rect(graphics, x - 2, y - 2, x + 18, y + 18, SHADOW);
        rect(graphics, x - 1, y - 1, x + 17, y + 17, COPPER);
        rect(graphics, x, y, x + 16, y + 16, METAL);
        rect(graphics, x, y, x + 16, y + 1, 0xFF4D3821);
        rect(graphics, x, y, x + 1, y + 16, 0xFF4D3821);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float delta, int mouseX, int mouseY) {
        graphics.blit(BACKGROUND, this.leftPos, this.topPos, this.imageWidth, this.imageHeight,
                0.0F, 0.0F, this.imageWidth, this.imageHeight, this.imageWidth, this.imageHeight);

        rect(graphics, 11, 15, 165, 73, SHADOW);
        rect(graphics, 13, 17, 163, 71, 0xFF141713);
        rect(graphics, 13, 17, 163, 18, COPPER);
        rect(graphics, 13, 70, 163, 71, COPPER);
        rect(graphics, 13, 17, 14, 71, COPPER);
        rect(graphics, 162, 17, 163, 71, COPPER);
        carvedSlot(graphics, 21, 35);
        // Output slots: two rows of four (seven slots), rows 36 pixels apart
        for (int index = 0; index < 7; index++) {
            carvedSlot(graphics, 67 + (index % 4) * 18, 17 + (index / 4) * 36);
        }

        rect(graphics, 43, 32, 61, 34, COPPER);
        rect(graphics, 43, 43, 61, 45, COPPER);
        rect(graphics, 43, 34, 61, 43, CYAN_DARK);
        // Math.max(1, ...) avoids dividing by zero when the maximum is 0, and the clamp stops
        // overrun progress from drawing past the bar; e.g. 100 of 200 gives 0.5, and
        // Math.round(8.5) fills 9 of 17 pixels.
        float progress = Mth.clamp((float) menu.getProgress() / Math.max(1, menu.getMaxProgress()), 0.0F, 1.0F);
        int filled = Mth.clamp(Math.round(17.0F * progress), 0, 17);
        if (filled > 0) {
            rect(graphics, 43, 35, 43 + filled, 42, CYAN);
            // The last filled column is redrawn bright as the arrow's leading edge.
            rect(graphics, 43 + filled - 1, 35, 43 + filled, 42, CYAN_BRIGHT);
        }
        rect(graphics, 60, 30, 62, 47, COPPER);

        rect(graphics, 148, 20, 159, 68, COPPER);
        rect(graphics, 150, 22, 157, 66, CYAN_DARK);
        // The same scaling drives the 44-pixel gauge, which fills upward from y=66; e.g. 2500 of
        // 10000 FE gives 11 pixels with the top at y=55, and the bright strip covers at most its
        // top three rows, down to y=58.
        int powerHeight = Mth.clamp(Math.round(44.0F * menu.getEnergyStored() / Math.max(1, menu.getEnergyCapacity())), 0, 44);
        if (powerHeight > 0) {
            rect(graphics, 150, 66 - powerHeight, 157, 66, CYAN);
            rect(graphics, 152, 66 - powerHeight, 155, Math.min(66, 69 - powerHeight), CYAN_BRIGHT);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // The fixed TITLE replaces the title passed to the constructor and is centered across the
        // panel width.
        graphics.drawString(font, TITLE, (imageWidth - font.width(TITLE)) / 2, 5, GOLD, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, PALE_GOLD, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.render(graphics, mouseX, mouseY, delta);
        renderTooltip(graphics, mouseX, mouseY);
        // These hover boxes match the gauge frame and progress bar rectangles drawn in renderBg.
        if (isHovering(148, 20, 11, 48, mouseX, mouseY)) {
            graphics.renderTooltip(font, Component.literal(
                    formatEnergy(menu.getEnergyStored()) + " / " + formatEnergy(menu.getEnergyCapacity())
                            + "  \u2022  " + formatEnergy(menu.getEnergyPerTick()) + "/t"), mouseX, mouseY);
        }
        if (isHovering(43, 32, 19, 15, mouseX, mouseY)) {
            graphics.renderTooltip(font, Component.literal(menu.getProgress() + " / "
                    + menu.getMaxProgress() + " ticks"), mouseX, mouseY);
        }
    }

    /**
     * Locale.ROOT keeps a dot as the decimal mark; 1500000 becomes "1.5M FE", 2500 becomes "2.5k
     * FE" and 999 stays "999 FE".
     */
    private static String formatEnergy(int energy) {
        if (energy >= 1_000_000) {
            return String.format(Locale.ROOT, "%.1fM FE", energy / 1_000_000.0);
        }
        if (energy >= 1_000) {
            return String.format(Locale.ROOT, "%.1fk FE", energy / 1_000.0);
        }
        return energy + " FE";
    }
}
