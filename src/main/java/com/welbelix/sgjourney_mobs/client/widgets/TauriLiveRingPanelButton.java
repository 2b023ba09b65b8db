/*
 * Ring-panel button that keeps the parent RingPanelButton rendering except when its x image offset
 * is 0. In that case it draws a 32×16 frame from this mod's widgets texture instead. The frame row
 * comes from the hover/focus-dependent y image index, and the shader colour is tinted with the
 * widget's alpha only for the duration of that draw.
 */
package com.welbelix.sgjourney_mobs.client.widgets;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.resources.ResourceLocation;
import net.povstalec.sgjourney.client.widgets.RingPanelButton;
import net.povstalec.sgjourney.common.misc.TransporterControllerButton;

public class TauriLiveRingPanelButton extends RingPanelButton
{
    private static final ResourceLocation TAURI = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/gui/widgets.png");

    public TauriLiveRingPanelButton(int x, int y, Button.OnPress onPress, TransporterControllerButton<?> button)
    {
        super(x, y, onPress, button);
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick)
    {
        // Any nonzero x image offset goes to the parent's own texture. Only the zero-offset case
        // is redrawn with this mod's texture.
        if(getXImage() != 0)
        {
            super.renderWidget(guiGraphics, mouseX, mouseY, partialTick);
            return;
        }

        isHovered = isHovered(mouseX, mouseY);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1F, 1F, 1F, this.alpha);
        // The source rectangle starts at v = index × 16. For example, a y image index of 1 reads
        // the 32×16 frame at v = 16.
        guiGraphics.blit(TAURI, this.getX(), this.getY(), 0, getYImage(isHoveredOrFocused()) * 16, 32, 16);
        // Resetting to opaque white keeps this button's alpha from tinting whatever is drawn after
        // it.
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
    }
}
