/*
 * Draws the client screen for the blast furnace menu. It stretches one background texture, then
 * paints two gauges as solid rectangles from the menu's energy and progress values, then adds gold
 * labels and hover tooltips. renderBg draws the background before the gauges so they sit on top of
 * it. render calls the superclass before drawing tooltips, so the tooltips paint above the slots.
 * Both gauges turn a value into a pixel count the same way: divide by a capacity floored at 1,
 * clamp to 0..1, then round.
 */
package com.welbelix.sgjourney_mobs.blast_furnace;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

public final class GoauldBlastFurnaceScreen extends AbstractContainerScreen<GoauldBlastFurnaceMenu> {
    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath(
            "sgjourney_mobs",
            "textures/gui/goauld_blast_furnace.png"
    );
    private static final Component DISPLAY_TITLE = Component.literal("GOA'ULD BLAST FURNACE");
    private static final int GOLD = 0xFFFFD477;
    private static final int PALE_GOLD = 0xFFE9D2A0;
    private static final int CYAN = 0xFF21D9EF;
    private static final int CYAN_BRIGHT = 0xFFA6FAFF;
    private static final int CYAN_DARK = 0xFF084954;

    public GoauldBlastFurnaceScreen(GoauldBlastFurnaceMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The 176x166 size is also passed to blit as the texture size, so the whole background
        // image maps one texel to one pixel.
        this.imageWidth = 176;
        this.imageHeight = 166;
        this.inventoryLabelX = 8;
        // renderLabels reads these positions when it draws the player inventory title.
        this.inventoryLabelY = 74;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.blit(BACKGROUND, leftPos, topPos, imageWidth, imageHeight, 0.0F, 0.0F, imageWidth, imageHeight, imageWidth, imageHeight);
        drawEnergyCrystal(graphics);
        drawProgress(graphics);
    }

    private void drawEnergyCrystal(GuiGraphics graphics) {
        // Energy is floored at 0 and capacity at 1, so the division never divides by zero. For
        // example, 3000 of 10000 gives 0.3, and 12 × 0.3 = 3.6 rounds to 4 pixels.
        int energy = Math.max(0, menu.getEnergyStored());
        int capacity = Math.max(1, menu.getEnergyCapacity());
        float fraction = Mth.clamp((float) energy / capacity, 0.0F, 1.0F);
        int fullHeight = 12;
        int filled = Mth.clamp(Math.round(fullHeight * fraction), 0, fullHeight);
        // An empty gauge draws nothing, not even the dark casing.
        if (filled <= 0) {
            return;
        }

        // The crystal grows upward from topPos+67 in three layers: a 7px-wide dark casing, a 3px
        // cyan core, and a 1px bright highlight.
        int x = leftPos + 61;
        int bottom = topPos + 67;
        int top = bottom - filled;
        graphics.fill(x, top, x + 7, bottom, CYAN_DARK);
        graphics.fill(x + 2, top, x + 5, bottom, CYAN);
        // The highlight appears only once at least 5px are filled. It is at most 3px tall, and the
        // min keeps it from running below the bar.
        if (filled >= 5) {
            graphics.fill(x + 3, top, x + 4, Math.min(bottom, top + 3), CYAN_BRIGHT);
        }
    }

    private void drawProgress(GuiGraphics graphics) {
        // For example, progress 50 of max 100 gives 0.5, and 24 × 0.5 = 12 of 24 pixels.
        float fraction = Mth.clamp((float) menu.getProgress() / Math.max(1, menu.getMaxProgress()), 0.0F, 1.0F);
        int filled = Mth.clamp(Math.round(24.0F * fraction), 0, 24);
        if (filled <= 0) {
            return;
        }

        int x = leftPos + 80;
        int y = topPos + 39;
        // The first 17 filled pixels form the arrow shaft: an 8px-tall dark outline with a cyan
        // interior inset by 1px.
        graphics.fill(x, y, x + Math.min(filled, 17), y + 8, CYAN_DARK);
        graphics.fill(x + 1, y + 1, x + Math.min(filled, 17), y + 7, CYAN);
        if (filled > 17) {
            // Narrowing arrow head past the shaft
            int tip = Math.min(7, filled - 17);
            for (int i = 0; i < tip; i++) {
                graphics.fill(leftPos + 97 + i, topPos + 36 + i / 2, leftPos + 98 + i, topPos + 51 - i / 2, CYAN);
            }
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        int titleWidth = font.width(DISPLAY_TITLE);
        // The title is centred as (176 - width) / 2. It uses the fixed DISPLAY_TITLE, not the
        // title passed to the constructor.
        graphics.drawString(font, DISPLAY_TITLE, (imageWidth - titleWidth) / 2, 5, GOLD, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, PALE_GOLD, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.render(graphics, mouseX, mouseY, delta);
        renderTooltip(graphics, mouseX, mouseY);

        // isHovering takes coordinates relative to leftPos/topPos. This 22x22 box surrounds the
        // crystal gauge, which is drawn at x 61..68, y 55..67.
        if (isHovering(54, 51, 22, 22, mouseX, mouseY)) {
            graphics.renderTooltip(font, Component.literal(formatEnergy(menu.getEnergyStored()) + " / "
                    + formatEnergy(menu.getEnergyCapacity()) + "  •  " + formatEnergy(menu.getEnergyPerTick()) + "/t"), mouseX, mouseY);
        }
        // This box covers the progress arrow, including its tip.
        if (isHovering(78, 31, 29, 25, mouseX, mouseY)) {
            graphics.renderTooltip(font, Component.literal(menu.getProgress() + " / " + menu.getMaxProgress() + " ticks"), mouseX, mouseY);
        }
    }

    /**
     * Values of a million or more use M and values of a thousand or more use k, each with one
     * decimal. For example, 1500 gives "1.5k FE", 2500000 gives "2.5M FE" and 999 gives "999 FE".
     * Locale.ROOT keeps the decimal separator a dot whatever the system locale.
     */
    private static String formatEnergy(int energy) {
        if (energy >= 1_000_000) {
            return String.format(Locale.ROOT, "%.1fM FE", energy / 1_000_000.0D);
        }
        if (energy >= 1_000) {
            return String.format(Locale.ROOT, "%.1fk FE", energy / 1_000.0D);
        }
        return energy + " FE";
    }
}
