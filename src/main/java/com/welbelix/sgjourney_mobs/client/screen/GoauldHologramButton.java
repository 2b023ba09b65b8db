package com.welbelix.sgjourney_mobs.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.network.chat.Component;

/**
 * Flat amber button in the Goa'uld hologram style of the anvil, enchanting and bookshelf screens.
 * Pressing it runs the given action; it draws dimmed while inactive.
 */
public class GoauldHologramButton extends AbstractButton {
	private static final int HOLOGRAM_YELLOW = 0xFFFFC44A;

	private static final int SOFT_YELLOW = 0xA0FFC44A;

	private static final int FILL = 0x70281C08;

	private static final int FILL_HOVERED = 0xA05A3F10;

	private static final int DISABLED = 0x60806A40;

	private final Runnable onPress;

	public GoauldHologramButton(int x, int y, int width, int height, Component label, Runnable onPress) {
		super(x, y, width, height, label);
		this.onPress = onPress;
	}

	@Override
	public void onPress() {
		this.onPress.run();
	}

	@Override
	protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		int left = this.getX();
		int top = this.getY();
		int right = left + this.width;
		int bottom = top + this.height;

		graphics.fill(left, top, right, bottom, this.active && this.isHoveredOrFocused() ? FILL_HOVERED : FILL);

		int edge = this.active ? (this.isHoveredOrFocused() ? HOLOGRAM_YELLOW : SOFT_YELLOW) : DISABLED;
		// One-pixel border just inside the bounds; right and bottom are exclusive.
		graphics.fill(left, top, right, top + 1, edge);
		graphics.fill(left, bottom - 1, right, bottom, edge);
		graphics.fill(left, top + 1, left + 1, bottom - 1, edge);
		graphics.fill(right - 1, top + 1, right, bottom - 1, edge);

		// The label is centred; the font's line height is 9, so (height - 8) / 2 centres it
		// vertically.
		int textColor = this.active ? HOLOGRAM_YELLOW : DISABLED;
		graphics.drawCenteredString(Minecraft.getInstance().font, this.getMessage(), left + this.width / 2,
				top + (this.height - 8) / 2, textColor);
	}
}
