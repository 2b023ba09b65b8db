// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.client.widgets;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

// A button drawn from a texture sheet: column by getXImage(), row by state (normal, hovered, inactive).
public class SGJourneyButton extends Button {
    protected final ResourceLocation texture;

    public SGJourneyButton(ResourceLocation texture, int x, int y, int width, int height, Component message, Component tooltip, OnPress onPress) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        this.texture = texture;
        if (tooltip != null)
            setTooltip(Tooltip.create(tooltip));
    }

    protected int getXImage() {
        return 0;
    }

    protected int getYImage(boolean hovered) {
        return !active ? 2 : hovered ? 1 : 0;
    }

    protected boolean isHovered(int mouseX, int mouseY) {
        return mouseX >= getX() && mouseY >= getY() && mouseX < getX() + width && mouseY < getY() + height;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        isHovered = isHovered(mouseX, mouseY);
        graphics.blit(texture, getX(), getY(), getXImage(), getYImage(isHoveredOrFocused()) * height, width, height);
    }
}
