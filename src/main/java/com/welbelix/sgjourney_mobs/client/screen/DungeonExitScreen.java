/*
 * Shows a dimmed full-screen overlay with a console image panel, three centred text lines and one
 * leave button, all placed as fractions of a panel sized to the window. init works out the panel
 * bounds first, then registers the panel drawing and then the button, so the button is drawn over
 * the panel. Pressing the button sends a leave packet carrying the stored controller position to
 * the server and closes the screen.
 */
package com.welbelix.sgjourney_mobs.client.screen;

import com.welbelix.sgjourney_mobs.network.ServerboundLeaveDungeonPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

/** Controller-bound client screen that asks whether the player wants to leave. */
public final class DungeonExitScreen extends Screen {
	private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath(
			"sgjourney_mobs", "textures/gui/dungeon_exit.png");
	/**
	 * The blit samples the whole 1024x512 texture and stretches it into the panel, so the
	 * texture's 2:1 shape matches the panel's 2:1 shape.
	 */
	private static final int TEXTURE_WIDTH = 1024;
	private static final int TEXTURE_HEIGHT = 512;
	private static final int GOLD = 0xFFFFD477;
	private static final int PALE_GOLD = 0xFFE9D2A0;
	private static final int CYAN = 0xFF53E7FF;
	/**
	 * Not read on the client except to be passed unchanged into the leave packet.
	 */
	private final BlockPos controller;
	/**
	 * The four panel bounds are recomputed on each init and are read both by the button placement
	 * and by the panel drawing.
	 */
	private int guiLeft;
	private int guiTop;
	private int guiWidth;
	private int guiHeight;

	public DungeonExitScreen(BlockPos controller) {
		super(Component.literal("Dungeon Exit"));
		this.controller = controller;
	}

	@Override
	protected void init() {
		// Must run before the button maths below, which reads the bounds it sets.
		calculateBounds();
		// Registered before the button so the panel is drawn underneath it.
		addRenderableOnly(this::renderConsoleLayer);
		int buttonWidth = Math.round(guiWidth * 0.48F);
		// Kept at least 20 pixels tall so the label fits on small panels; a panel 100 high gives
		// 13, which is raised to 20.
		int buttonHeight = Math.max(20, Math.round(guiHeight * 0.13F));
		int buttonX = guiLeft + (guiWidth - buttonWidth) / 2;
		// Places the button top at 61% of the panel height, below the detail line drawn at 50%.
		int buttonY = guiTop + Math.round(guiHeight * 0.61F);
		addRenderableWidget(new ExitButton(
				buttonX,
				buttonY,
				buttonWidth,
				buttonHeight,
				Component.literal("LEAVE DUNGEON"),
				this::leave));
	}

	private void calculateBounds() {
		// Leaves a 12-pixel margin on each side, clamped to 1 so a tiny window never gives a zero
		// or negative size.
		int availableWidth = Math.max(1, width - 24);
		int availableHeight = Math.max(1, height - 24);
		guiWidth = Math.min(720, availableWidth);
		guiHeight = Math.round(guiWidth * 0.50F);
		// Example: a 854x480 window gives 830x456 available, a 720x360 panel that fits, at left 67
		// and top 60; with height 300 only 276 is available, so the panel becomes 276 high and 552
		// wide.
		if (guiHeight > availableHeight) {
			guiHeight = availableHeight;
			guiWidth = Math.round(guiHeight * 2.0F);
		}
		guiLeft = (width - guiWidth) / 2;
		guiTop = (height - guiHeight) / 2;
	}

	private void leave() {
		// The packet is sent before the screen is closed.
		PacketDistributor.sendToServer(new ServerboundLeaveDungeonPacket(controller));
		onClose();
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// Dark translucent fill over the whole window; super.render then draws the panel layer and
		// the button on top.
		graphics.fill(0, 0, width, height, 0xB8000000);
		super.render(graphics, mouseX, mouseY, partialTick);
	}

	private void renderConsoleLayer(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		graphics.blit(BACKGROUND, guiLeft, guiTop, guiWidth, guiHeight,
				0.0F, 0.0F, TEXTURE_WIDTH, TEXTURE_HEIGHT, TEXTURE_WIDTH, TEXTURE_HEIGHT);

		int centerX = guiLeft + guiWidth / 2;
		// Text rows sit at fixed fractions of the panel height, so they move with the panel as it
		// scales.
		int titleY = guiTop + Math.round(guiHeight * 0.27F);
		int messageY = guiTop + Math.round(guiHeight * 0.43F);
		int detailY = guiTop + Math.round(guiHeight * 0.50F);
		drawCenteredShadowed(graphics, "DUNGEON EXIT", centerX, titleY, GOLD);
		graphics.drawCenteredString(font, "Return from this dungeon?", centerX, messageY, 0xFFFFFFFF);
		graphics.drawCenteredString(font, "Your completed run will be recorded.", centerX, detailY, PALE_GOLD);
	}

	private void drawCenteredShadowed(GuiGraphics graphics, String text, int centerX, int y, int color) {
		// The dark copy is drawn one pixel down and right first, so the coloured text drawn next
		// sits on top of it as a shadow.
		graphics.drawCenteredString(font, text, centerX + 1, y + 1, 0xFF241405);
		graphics.drawCenteredString(font, text, centerX, y, color);
	}

	/** Exit button drawn on top of the console panel. */
	private final class ExitButton extends AbstractButton {
		private final Runnable action;

		private ExitButton(
				int x,
				int y,
				int width,
				int height,
				Component message,
				Runnable action) {
			super(x, y, width, height, message);
			this.action = action;
		}

		@Override
		public void onPress() {
			action.run();
		}

		@Override
		protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			// Hover and keyboard focus both switch the button to the cyan palette.
			boolean hot = isHoveredOrFocused();
			int outer = hot ? CYAN : 0xFF8B6729;
			int inner = hot ? 0xFF18606A : 0xFF4B3210;
			int body = hot ? 0xFF10292C : 0xFF100D09;
			// Four nested fills build the frame: a dark 1-pixel edge, the outer colour 1 pixel in,
			// the inner colour 2 pixels in, and the body 4 pixels in.
			graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0xFF050403);
			graphics.fill(getX() + 1, getY() + 1, getX() + getWidth() - 1,
					getY() + getHeight() - 1, outer);
			graphics.fill(getX() + 2, getY() + 2, getX() + getWidth() - 2,
					getY() + getHeight() - 2, inner);
			graphics.fill(getX() + 4, getY() + 4, getX() + getWidth() - 4,
					getY() + getHeight() - 4, body);
			int textColor = hot ? 0xFFFFFFFF : GOLD;
			graphics.drawCenteredString(font, getMessage(),
					getX() + getWidth() / 2,
					getY() + (getHeight() - font.lineHeight) / 2,
					textColor);
		}

		@Override
		protected void updateWidgetNarration(NarrationElementOutput output) {
			defaultButtonNarrationText(output);
		}
	}
}
