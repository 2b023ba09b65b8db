package com.welbelix.sgjourney_mobs.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.CraftingMenu;

/**
 * The vanilla crafting screen in the Goa'uld hologram colours. It keeps the vanilla menu and
 * layout; only the background and labels change.
 */
public class GoauldCraftingTableScreen extends CraftingScreen {
	private static final int HOLOGRAM_YELLOW = 0xFFFFC44A;

	private static final int SOFT_YELLOW = 0xA0FFC44A;

	private static final int PANEL_TINT = 0x8818130A;

	private static final int HEADER = 0x553A2A0A;

	public GoauldCraftingTableScreen(CraftingMenu menu, Inventory playerInventory, Component title) {
		super(menu, playerInventory, title);
	}

	@Override
	protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
		// Tints the vanilla crafting background amber and translucent, as the anvil and enchanting
		// screens do. The colour is reset so later draws are not tinted.
		RenderSystem.setShaderColor(1.0F, 0.77F, 0.29F, 0.34F);
		super.renderBg(graphics, partialTick, mouseX, mouseY);
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
		graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight,
				PANEL_TINT);
		graphics.fill(this.leftPos + 2, this.topPos + 2, this.leftPos + this.imageWidth - 2, this.topPos + 16, HEADER);
		outline(graphics, this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight,
				HOLOGRAM_YELLOW);
		outline(graphics, this.leftPos + 2, this.topPos + 2, this.leftPos + this.imageWidth - 2,
				this.topPos + 17, SOFT_YELLOW);
	}

	@Override
	protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
		graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, HOLOGRAM_YELLOW, false);
		graphics.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY,
				0xFFE9C982, false);
	}

	/**
	 * One-pixel lines just inside the rectangle. The right and bottom edges are exclusive.
	 */
	private static void outline(GuiGraphics graphics, int left, int top, int right, int bottom, int color) {
		graphics.fill(left, top, right, top + 1, color);
		graphics.fill(left, bottom - 1, right, bottom, color);
		graphics.fill(left, top, left + 1, bottom, color);
		graphics.fill(right - 1, top, right, bottom, color);
	}
}
