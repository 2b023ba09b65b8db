package com.welbelix.sgjourney_mobs.turret;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Crew screen of a turret: the companion token slot and, on a vial-powered cannon, the fuel slot
 * with its shot count and an eject button. The player inventory sits below.
 */
public final class TurretCrewScreen extends AbstractContainerScreen<TurretCrewMenu> {
    private static final int BACKGROUND = 0xF0141414;
    private static final int PANEL = 0xFF262626;
    private static final int INSET = 0xFF0E0E0E;
    private static final int FRAME = 0xFF6E6E6E;
    private static final int ACCENT = 0xFFB98536;
    private static final int TEXT = 0xFFE0E0E0;
    private static final int MUTED = 0xFF9A9A9A;

    public TurretCrewScreen(TurretCrewMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The hotbar row at y 157 ends at 173; 8 px of margin gives 181.
        imageWidth = 176;
        imageHeight = 181;
        inventoryLabelY = 88;
    }

    @Override
    protected void init() {
        super.init();
        // Only a vial-powered cannon has fuel to eject. Button id 0 is the menu's eject.
        if (menu.vialPowered) {
            addRenderableWidget(Button.builder(Component.literal("Eject"), button -> eject())
                .bounds(leftPos + 136, topPos + 31, 34, 16).build());
        }
    }

    private void eject() {
        if (minecraft != null && minecraft.gameMode != null)
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, BACKGROUND);
        graphics.fill(leftPos + 3, topPos + 3, leftPos + imageWidth - 3, topPos + imageHeight - 3, PANEL);
        graphics.renderOutline(leftPos, topPos, imageWidth, imageHeight, ACCENT);
        // Machine band behind the token and fuel slots.
        graphics.fill(leftPos + 7, topPos + 18, leftPos + imageWidth - 7, topPos + 80, INSET);
        // The token slot, and the fuel slot when present, come first in the menu and get the
        // accent frame.
        int machineSlots = menu.vialPowered ? 2 : 1;
        for (int index = 0; index < menu.slots.size(); index++) {
            Slot slot = menu.slots.get(index);
            int x = leftPos + slot.x;
            int y = topPos + slot.y;
            graphics.fill(x - 1, y - 1, x + 17, y + 17, index < machineSlots ? ACCENT : FRAME);
            graphics.fill(x, y, x + 16, y + 16, INSET);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, titleLabelX, titleLabelY, TEXT, false);
        int tokenX = menu.vialPowered ? 44 : 80;
        graphics.drawCenteredString(font, "Crew", tokenX + 8, 52, MUTED);
        if (menu.vialPowered) {
            ItemStack vial = menu.fuel.getItem(0);
            // Shots left in the installed vial; none installed reads as "No vial".
            String fuel = StaffCannonFuel.isVial(vial) ? StaffCannonFuel.shots(vial) + " shots" : "No vial";
            graphics.drawCenteredString(font, fuel, 124, 52, MUTED);
        }
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, TEXT, false);
    }
}
