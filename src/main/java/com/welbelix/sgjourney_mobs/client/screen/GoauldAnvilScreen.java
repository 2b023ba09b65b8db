/*
 * Restyles the vanilla anvil screen with an amber tint, outlines and an energy bar read each frame
 * from the anvil block entity at anvilPos in the client level. It adds an RF REPAIR button whose
 * active state is recomputed on every render: slot 0 must hold a damaged item and the anvil must
 * store at least 1000. Pressing it sends menu button id 100 through the game mode, so handling
 * happens in the menu on the server.
 */
package com.welbelix.sgjourney_mobs.client.screen;

import com.welbelix.sgjourney_mobs.block_entities.anvil.GoauldAnvilBlockEntity;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;

public class GoauldAnvilScreen extends AnvilScreen {
	private static final int HOLOGRAM_YELLOW = 0xFFFFC44A;

	private static final int SOFT_YELLOW = 0xA0FFC44A;

	private static final int PANEL_TINT = 0x8818130A;

	private static final int HEADER = 0x553A2A0A;

	private static final int ENERGY_TEXT_AMBER = 0xFF934000;

	private static final float ENERGY_TEXT_SCALE = 0.5F;

	private final BlockPos anvilPos;

	private GoauldHologramButton repairButton;

	public GoauldAnvilScreen(AnvilMenu menu, Inventory playerInventory, Component title, BlockPos anvilPos) {
		super(menu, playerInventory, title);
		this.anvilPos = anvilPos;
		this.titleLabelX = 8;
	}

	@Override
	protected void init() {
		super.init();
		this.repairButton = this.addRenderableWidget(new GoauldHologramButton(this.leftPos + 108, this.topPos + 2, 60, 14,
				Component.literal("RF REPAIR"), this::sendRepairButton));
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// The button is null until init has run.
		if (this.repairButton != null) {
			ItemStack stack = this.menu.getSlot(0).getItem();
			this.repairButton.active = stack.isDamageableItem() && stack.getDamageValue() > 0
					&& this.getEnergyStored() >= 1000;
		}
		super.render(graphics, mouseX, mouseY, partialTick);
	}

	@Override
	protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
		// Tints the vanilla texture translucent amber, then resets the shader colour so later
		// drawing is not tinted.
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

		int storedEnergy = this.getEnergyStored();
		// Scales the bar to a 1,000,000 range over 92 pixels; 250,000 stored gives 23 pixels.
		int energyFill = storedEnergy * 92 / 1000000;
		int x = this.leftPos + 8;
		int y = this.topPos + 66;
		graphics.fill(x, y, x + 94, y + 7, 0xA0080704);
		graphics.fill(x + 1, y + 1, x + 1 + energyFill, y + 6, 0xD0FFC44A);
		String energyText = formatEnergy(storedEnergy);
		float scaledWidth = this.font.width(energyText) * ENERGY_TEXT_SCALE;
		// Centres the half-size text in the 94x7 bar by using its scaled width and height.
		float textX = x + (94.0F - scaledWidth) / 2.0F;
		float textY = y + (7.0F - (this.font.lineHeight * ENERGY_TEXT_SCALE)) / 2.0F;
		// Push and pop keep the translate and scale limited to the energy text.
		graphics.pose().pushPose();
		graphics.pose().translate(textX, textY, 0.0F);
		graphics.pose().scale(ENERGY_TEXT_SCALE, ENERGY_TEXT_SCALE, 1.0F);
		graphics.drawString(this.font, energyText, 0, 0, ENERGY_TEXT_AMBER, false);
		graphics.pose().popPose();
	}

	@Override
	protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
		super.renderLabels(graphics, mouseX, mouseY);
		// Draws the title again in hologram yellow and the inventory title in pale gold over the
		// labels from super.
		graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, HOLOGRAM_YELLOW, false);
		graphics.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY,
				0xFFE9C982, false);
	}

	private static String formatEnergy(int stored) {
		// Example: 999 gives "999 RF", 45,678 gives "45k RF" because integer division drops the
		// rest, and 1,000,000 or more gives "1M RF".
		return stored >= 1000000 ? "1M RF" : stored >= 1000 ? (stored / 1000) + "k RF" : stored + " RF";
	}

	private int getEnergyStored() {
		// Returns 0 when there is no level or the block entity at the position is not a
		// GoauldAnvilBlockEntity.
		return this.minecraft == null || this.minecraft.level == null ? 0
				: this.minecraft.level.getBlockEntity(this.anvilPos) instanceof GoauldAnvilBlockEntity anvil
				? anvil.getEnergyStored() : 0;
	}

	private void sendRepairButton() {
		if (this.minecraft != null && this.minecraft.gameMode != null) {
			this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 100);
		}
	}

	private static void outline(GuiGraphics graphics, int left, int top, int right, int bottom, int color) {
		// Draws four 1-pixel edges just inside the given rectangle: top, bottom, left and right.
		graphics.fill(left, top, right, top + 1, color);
		graphics.fill(left, bottom - 1, right, bottom, color);
		graphics.fill(left, top, left + 1, bottom, color);
		graphics.fill(right - 1, top, right, bottom, color);
	}
}
