/*
 * Draws the basic generator's 176 by 176 panel entirely with filled rectangles. It shows two
 * machine slots, the player inventory, an energy bar, a fuel burn bar, status labels and an energy
 * tooltip, all read from the menu's values.
 */
package com.welbelix.wayfarer.client;

import com.welbelix.wayfarer.BasicGeneratorMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class BasicGeneratorScreen extends AbstractContainerScreen<BasicGeneratorMenu> {
    public BasicGeneratorScreen(BasicGeneratorMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        imageWidth = 176;
        imageHeight = 176;
    }

    /**
     * Draws a dark 1-pixel border around a 16 by 16 slot face whose top-left corner is at the item
     * position.
     */
    private void slot(GuiGraphics g, int x, int y) {
        g.fill(x - 1, y - 1, x + 17, y + 17, 0xFF0B1318);
        g.fill(x, y, x + 16, y + 16, 0xFF74828A);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partial, int mx, int my) {
        int x = leftPos;
        int y = topPos;
        g.fill(x, y, x + 176, y + 176, 0xFF111B22);
        g.fill(x + 2, y + 2, x + 174, y + 174, 0xFF34424D);
        slot(g, x + 31, y + 35);
        slot(g, x + 67, y + 35);
        // Player inventory: three rows of nine slots at 18-pixel spacing from y 94, then the
        // hotbar at y 152.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                slot(g, x + 8 + col * 18, y + 94 + row * 18);
            }
        }
        for (int col = 0; col < 9; col++) {
            slot(g, x + 8 + col * 18, y + 152);
        }

        g.fill(x + 103, y + 23, x + 163, y + 54, 0xFF0B1318);
        // The bar fills 56 pixels at 100000 FE; for example, 50000 FE gives 28 pixels.
        int width = (int) (56L * menu.energy() / 100000L);
        g.fill(x + 105, y + 25, x + 105 + width, y + 52, 0xFFD79B32);

        // Remaining burn as a fraction of the item's total burn, over 16 pixels; for example, 100
        // of 200 gives 8. A zero total draws nothing instead of dividing by zero.
        int burn = menu.total() > 0 ? (int) (16L * menu.burn() / menu.total()) : 0;
        g.fill(x + 31, y + 57, x + 47, y + 60, 0xFF17232B);
        g.fill(x + 31, y + 57, x + 31 + burn, y + 60, 0xFFF5AB43);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        g.drawString(font, title, 8, 6, 0xFFE1EAF0, false);
        g.drawString(font, Component.translatable("gui.wayfarer.fuel"), 27, 23, 0xFFD4DEE6, false);
        g.drawString(font, Component.translatable("gui.wayfarer.remainder"), 62, 23, 0xFFD4DEE6, false);
        g.drawString(font, menu.energy() + " FE", 103, 56, 0xFFFFD58B, false);
        // Paused takes precedence over every other state; full means the stored energy is less
        // than 40 FE short of 100000.
        String key = menu.paused()
                ? "paused"
                : menu.energy() > 99960
                        ? "full"
                        : menu.burn() > 0 ? "generating" : "no_fuel";
        g.drawString(font, Component.translatable("gui.wayfarer.generator." + key), 8, 68, 0xFFDAE4E9, false);
        g.drawString(font, playerInventoryTitle, 8, 84, 0xFFB4C4CE, false);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        super.render(g, mx, my, partial);
        renderTooltip(g, mx, my);
        // This is the same 60 by 31 rectangle as the energy bar frame, in screen coordinates.
        if (mx >= leftPos + 103 && mx < leftPos + 163 && my >= topPos + 23 && my < topPos + 54) {
            g.renderTooltip(font, Component.literal(menu.energy()
                    + " / 100000 FE | 40 FE/t | 200 FE/t output"), mx, my);
        }
    }
}
