/*
 * Draws a container screen with filled rectangles only, no texture, sized to the menu's row count:
 * 18 pixels per row on top of a 114-pixel base. renderBg layers a dark background, a panel, two
 * inset areas and a gold frame, then slot grids for the container rows, three inventory rows and a
 * hotbar. renderLabels draws the titles in one text colour.
 */
package com.welbelix.sgjourney_mobs.client.screen;

import com.welbelix.sgjourney_mobs.menu.GoauldContainerMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class GoauldContainerScreen extends AbstractContainerScreen<GoauldContainerMenu> {
	private static final int BACKGROUND = 0xF0140F0B;

	private static final int PANEL = 0xFF241B13;

	private static final int INSET = 0xFF0B0908;

	private static final int SLOT_BORDER = 0xFF76542B;

	private static final int GOLD = 0xFFB98536;

	private static final int GOLD_BRIGHT = 0xFFE0B85C;

	private static final int TEXT = 0xFFE9D8AD;

	public GoauldContainerScreen(GoauldContainerMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title);

		this.imageWidth = 176;
		// With 3 rows this is 114 + 54 = 168 pixels tall.
		this.imageHeight = 114 + menu.rows() * 18;

		this.titleLabelX = 8;
		this.titleLabelY = 6;
		this.inventoryLabelX = 8;
		// Places the inventory label 20 pixels below the top plus the container rows; 3 rows gives
		// 74.
		this.inventoryLabelY = 20 + menu.rows() * 18;
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		super.render(graphics, mouseX, mouseY, partialTick);
		// The tooltip is drawn after super.render so it sits above the slots and items.
		this.renderTooltip(graphics, mouseX, mouseY);
	}

	@Override
	protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
		int left = this.leftPos;
		int top = this.topPos;

		graphics.fill(left, top, left + this.imageWidth, top + this.imageHeight, BACKGROUND);

		graphics.fill(left + 3, top + 3, left + this.imageWidth - 3, top + this.imageHeight - 3, PANEL);

		// The upper inset covers the title and container rows and ends 15 pixels plus the rows
		// below the top.
		graphics.fill(left + 5, top + 5, left + this.imageWidth - 5, top + 15 + this.menu.rows() * 18, INSET);

		// The lower inset starts 24 pixels plus the rows below the top and runs to 5 pixels above
		// the bottom, behind the player inventory.
		graphics.fill(left + 5, top + 24 + this.menu.rows() * 18, left + this.imageWidth - 5, top + this.imageHeight - 5,
				INSET);

		// These four fills draw a 2-pixel gold frame just inside the outer edge.
		graphics.fill(left + 3, top + 3, left + this.imageWidth - 3, top + 5, GOLD);

		graphics.fill(left + 3, top + this.imageHeight - 5, left + this.imageWidth - 3, top + this.imageHeight - 3, GOLD);

		graphics.fill(left + 3, top + 3, left + 5, top + this.imageHeight - 3, GOLD);

		graphics.fill(left + this.imageWidth - 5, top + 3, left + this.imageWidth - 3, top + this.imageHeight - 3, GOLD);

		// Example: 3 rows puts the inventory grid 86 pixels below the top and the hotbar, 58
		// further down, at 144.
		int inventoryTop = 32 + this.menu.rows() * 18;
		drawSlotGrid(graphics, left + 8, top + 18, this.menu.rows());

		drawSlotGrid(graphics, left + 8, top + inventoryTop, 3);

		drawSlotGrid(graphics, left + 8, top + inventoryTop + 58, 1);
	}

	private static void drawSlotGrid(GuiGraphics graphics, int x, int y, int rows) {
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < 9; column++) {
				int slotX = x + column * 18;
				int slotY = y + row * 18;

				// Each 16x16 slot gets a 1-pixel border around it, a dark body, and a bright gold
				// top and left edge.
				graphics.fill(slotX - 1, slotY - 1, slotX + 17, slotY + 17, SLOT_BORDER);

				graphics.fill(slotX, slotY, slotX + 16, slotY + 16, 0xFF100C09);

				graphics.fill(slotX, slotY, slotX + 16, slotY + 1, GOLD_BRIGHT);

				graphics.fill(slotX, slotY, slotX + 1, slotY + 16, GOLD_BRIGHT);
			}
		}
	}

	@Override
	protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
		// super is not called, so only these two labels are drawn, both in the shared text colour.
		graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, TEXT, false);
		graphics.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, TEXT,
				false);
	}
}
