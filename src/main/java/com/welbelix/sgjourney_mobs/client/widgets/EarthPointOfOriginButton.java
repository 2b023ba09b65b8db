/*
 * Draws a 7×7 clickable symbol on the player inventory screen that, when pressed, sends the shared
 * ServerboundOpenCompanionRosterPacket instance to the server to ask for the companion roster. Its
 * position is the inventory's left and top edge plus a fixed offset of (68, 34). That position is
 * set at construction and set again on every render, so the button stays on the panel if the
 * screen's origin changes after the button is created.
 */
package com.welbelix.sgjourney_mobs.client.widgets;

import com.welbelix.sgjourney_mobs.network.ServerboundOpenCompanionRosterPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

public class EarthPointOfOriginButton extends AbstractButton
{
    private static final ResourceLocation GIZA_SYMBOL = ResourceLocation.fromNamespaceAndPath("sgjourney", "textures/symbol/milky_way/point_of_origin/giza.png");

    private final InventoryScreen inventoryScreen;

    public EarthPointOfOriginButton(InventoryScreen inventoryScreen)
    {
        super(inventoryScreen.getGuiLeft() + 68, inventoryScreen.getGuiTop() + 34, 7, 7, Component.empty());
        this.inventoryScreen = inventoryScreen;

        this.setTooltip(Tooltip.create(Component.literal("SG Team Roster")));
    }

    @Override
    public void onPress()
    {
        PacketDistributor.sendToServer(ServerboundOpenCompanionRosterPacket.INSTANCE);
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick)
    {
        // The position is recomputed each frame because the values passed to the constructor are
        // fixed, while the inventory's left and top can change later. Without this, both the drawn
        // symbol and the click area would drift away from the panel.
        this.setX(inventoryScreen.getGuiLeft() + 68);
        this.setY(inventoryScreen.getGuiTop() + 34);

        int x = this.getX();
        int y = this.getY();

        // Scales the whole 16×16 texture into the 7×7 button: UV origin (0, 0), a source region of
        // 16×16, and a texture size of 16×16.
        guiGraphics.blit(
                GIZA_SYMBOL,
                x,
                y,
                7,
                7,
                0.0F,
                0.0F,
                16,
                16,
                16,
                16
        );
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output)
    {
        this.defaultButtonNarrationText(output);
    }
}
