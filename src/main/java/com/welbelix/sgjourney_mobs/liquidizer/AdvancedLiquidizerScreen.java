/*
 * Draws the liquidizer GUI from the base texture: it blanks the machine area and redraws it
 * shifted left by MACHINE_OFFSET_X to line up with the menu's moved slots. Empty machine slots
 * show hint icons. The output tank is drawn by FluidTankRenderer, energy and progress bars are
 * scaled from menu values, and tooltips show the energy and fluid amounts.
 */
package com.welbelix.sgjourney_mobs.liquidizer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.fluids.FluidStack;
import net.povstalec.sgjourney.client.render.FluidTankRenderer;
import net.povstalec.sgjourney.client.widgets.DumpTankButton;

public final class AdvancedLiquidizerScreen extends AbstractContainerScreen<AdvancedLiquidizerMenu> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("sgjourney", "textures/gui/naquadah_liquidizer_gui.png");
    private FluidTankRenderer fluidRenderer;

    public AdvancedLiquidizerScreen(AdvancedLiquidizerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 176;
        imageHeight = 166;
    }

    @Override protected void init() {
        super.init();
        // The renderer scales to the output tank capacity in a 16 by 52 area.
        fluidRenderer = new FluidTankRenderer(menu.blockEntity.outputFluidTankCapacity(), true, 16, 52);
        // Placed at 78 - 22 = 56 pixels from the left edge; pressing it calls
        // pressDumpButton(false).
        addRenderableWidget(new DumpTankButton(leftPos + AdvancedLiquidizerMenu.MACHINE_OFFSET_X + 78, topPos + 60, button -> menu.pressDumpButton(false)));
    }

    @Override protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        guiGraphics.blit(TEXTURE, x, y, 0, 0, imageWidth, imageHeight);
        // Paints over the unshifted machine area, x 7 to 169 and y 16 to 70, so the original
        // layout does not show under the shifted one.
        guiGraphics.fill(x + 7, y + 16, x + 169, y + 70, 0xFFC6C6C6);
        // The machine section is drawn shifted to the left
        x += AdvancedLiquidizerMenu.MACHINE_OFFSET_X;
        // Copies the 117 by 54 machine region starting at u 52, which now lands at 52 - 22 = 30
        // from the left edge.
        guiGraphics.blit(TEXTURE, x + 52, y + 16, 52, 16, 117, 54);
        if (menu.blockEntity.itemInputHandler.getStackInSlot(0).isEmpty()) guiGraphics.blit(TEXTURE, x + 62, y + 17, 32, 174, 16, 16);
        if (menu.blockEntity.fluidItemInputHandler.getStackInSlot(1).isEmpty()) guiGraphics.blit(TEXTURE, x + 116, y + 17, 0, 174, 16, 16);
        if (menu.blockEntity.energyItemHandler.getStackInSlot(0).isEmpty()) guiGraphics.blit(TEXTURE, x + 142, y + 17, 16, 174, 16, 16);
        fluidRenderer.render(guiGraphics, x + 90, y + 17, menu.getOutputFluidStack());
        // Bar height out of 52 pixels: 25000 of 100000 FE gives 13, drawn upward from y + 69.
        // Using Math.max keeps a zero capacity from dividing by zero.
        int energy = (int) (52 * Mth.clamp(menu.getEnergy() / (double) Math.max(1, menu.getEnergyCapacity()), 0, 1));
        if (energy > 0) guiGraphics.blit(TEXTURE, x + 162, y + 69 - energy, 176, 52 - energy, 6, energy);
        // Arrow width out of 36 pixels: progress 50 of 200 gives 9.
        int progress = (int) (36 * Mth.clamp(menu.getProgress() / (double) Math.max(1, menu.getMaxProgress()), 0, 1));
        if (progress > 0) guiGraphics.blit(TEXTURE, x + 52, y + 40, 0, 166, progress, 8);
    }

    @Override protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Shrinks the title to fit 160 pixels but never enlarges it; a 200-pixel title gets scale
        // 0.8.
        float scale = Math.min(1, 160 / (float) Math.max(1, font.width(title)));
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(8, 5, 0);
        guiGraphics.pose().scale(scale, scale, 1);
        guiGraphics.drawString(font, title, 0, 0, 0x404040, false);
        guiGraphics.pose().popPose();
        guiGraphics.drawString(font, playerInventoryTitle, 8, 73, 0x404040, false);
    }

    @Override public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        renderTooltip(guiGraphics, mouseX, mouseY);
        // Hover areas are in GUI space and match the shifted drawing: 140 = 162 - 22 for the
        // energy bar, and 68 = 90 - 22 for the tank.
        if (isHovering(140, 17, 6, 52, mouseX, mouseY)) {
            guiGraphics.renderTooltip(font, Component.literal(menu.getEnergy() + " / " + menu.getEnergyCapacity() + " FE"), mouseX, mouseY);
        }
        if (isHovering(68, 17, 16, 52, mouseX, mouseY)) {
            FluidStack fluid = menu.getOutputFluidStack();
            Component name = fluid.isEmpty() ? Component.literal("Empty") : fluid.getHoverName();
            // For example, 500 mB in a 4000 mB tank reads as the fluid name followed by "— 500 /
            // 4000 mB".
            guiGraphics.renderTooltip(font, Component.empty().append(name).append(" — " + fluid.getAmount() + " / " + menu.blockEntity.outputFluidTankCapacity() + " mB"), mouseX, mouseY);
        }
    }
}
