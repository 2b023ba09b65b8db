package com.welbelix.sgjourney_mobs.zpm;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.povstalec.sgjourney.common.items.ZeroPointModule;

/**
 * Screen of the triple ZPM hub: the three module sockets, each with a charge bar under it, and the
 * player inventory. Frames follow the menu's own slot positions.
 */
public final class TripleZpmHubScreen extends AbstractContainerScreen<TripleZpmHubMenu>
{
	private static final int BACKGROUND = 0xF00A1016;
	private static final int PANEL = 0xFF111C24;
	private static final int INSET = 0xFF081116;
	private static final int FRAME = 0xFF4F6F82;
	private static final int SOCKET_FRAME = 0xFF7FD4FF;
	private static final int CHARGE = 0xFF7FD4FF;
	private static final int TEXT = 0xFFE8E1C8;

	public TripleZpmHubScreen(TripleZpmHubMenu menu, Inventory inventory, Component title)
	{
		super(menu, inventory, title);
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
	{
		super.render(graphics, mouseX, mouseY, partialTick);
		renderTooltip(graphics, mouseX, mouseY);
	}

	@Override
	protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY)
	{
		graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, BACKGROUND);
		graphics.fill(leftPos + 3, topPos + 3, leftPos + imageWidth - 3, topPos + imageHeight - 3, PANEL);
		graphics.renderOutline(leftPos, topPos, imageWidth, imageHeight, FRAME);

		for(int index = 0; index < menu.slots.size(); index++)
		{
			Slot slot = menu.slots.get(index);
			int x = leftPos + slot.x;
			int y = topPos + slot.y;
			// The hub's own sockets come first in the menu, then the player inventory.
			boolean socket = index < TripleZpmHubBlockEntity.SLOT_COUNT;
			graphics.fill(x - 1, y - 1, x + 17, y + 17, socket ? SOCKET_FRAME : FRAME);
			graphics.fill(x, y, x + 16, y + 16, INSET);
			if(socket)
				drawCharge(graphics, x, y + 19, slot.getItem());
		}
	}

	/**
	 * A 16 px bar under a socket, filled by the module's share of a full ZPM's energy. An empty
	 * socket or a spent module leaves it dark.
	 */
	private static void drawCharge(GuiGraphics graphics, int x, int y, ItemStack module)
	{
		graphics.fill(x, y, x + 16, y + 3, 0xFF1A262E);
		if(!(module.getItem() instanceof ZeroPointModule) || ZeroPointModule.capacity() <= 0)
			return;

		// Double math keeps a full module's large long values from overflowing.
		int width = (int) Math.round(16.0D * Math.min(1.0D, (double) ZeroPointModule.getEnergy(module) / ZeroPointModule.capacity()));
		graphics.fill(x, y, x + width, y + 3, CHARGE);
	}

	@Override
	protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY)
	{
		graphics.drawString(font, title, titleLabelX, titleLabelY, TEXT, false);
		graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, TEXT, false);
	}
}
