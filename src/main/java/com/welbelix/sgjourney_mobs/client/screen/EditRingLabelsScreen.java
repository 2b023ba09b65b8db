/*
 * Lets the player edit six destination labels from a ring panel menu and sends a rename packet for
 * each label that changed. The starting labels and button identity tags are captured only on the
 * first init, so a later init, such as after a resize, rebuilds the edit boxes with the text typed
 * so far while still comparing against the starting values. Save, Cancel and onClose all return to
 * the parent screen.
 */
package com.welbelix.sgjourney_mobs.client.screen;

import com.welbelix.sgjourney_mobs.menu.TauriRingPanelMenu;
import com.welbelix.sgjourney_mobs.network.ServerboundRenameRingDestinationPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class EditRingLabelsScreen extends Screen {
	private final Screen parent;
	private final TauriRingPanelMenu menu;
	/**
	 * The three arrays run in parallel, indexed by destination slot 0 to 5.
	 */
	private final EditBox[] boxes = new EditBox[6];
	private final CompoundTag[] identities = new CompoundTag[6];
	private final String[] original = new String[6];

	public EditRingLabelsScreen(Screen parent, TauriRingPanelMenu menu) {
		super(Component.literal("Edit Ring Labels"));

		this.parent = parent;
		this.menu = menu;
	}

	@Override
	protected void init() {
		int centerX = this.width / 2;
		int startY = this.height / 2 - 75;

		for (int index = 0; index < 6; index++) {
			// On the first init the text comes from the menu; on later inits the old box's typed
			// text is carried into the new box.
			String saved = this.boxes[index] == null ? this.menu.getCustomLabel(index) : this.boxes[index].getValue();

			if (this.original[index] == null) {
				this.original[index] = this.menu.getCustomLabel(index);
				// Copied so the tag sent on save is the one taken when the screen first opened.
				this.identities[index] = this.menu.buttonIdentity(index).copy();
			}

			// Rows are 24 pixels apart, starting 75 pixels above the centre.
			EditBox box = new EditBox(this.font, centerX - 65, startY + index * 24, 160, 20,
					Component.literal("Destination " + (index + 1)));

			box.setMaxLength(64);
			box.setValue(saved);
			// Slots that cannot be renamed still show their label but cannot be typed into.
			box.setEditable(this.menu.canRename(index));
			this.boxes[index] = box;

			this.addRenderableWidget(box);
			// The numbered button left of each row only moves focus to that row's box.
			this.addRenderableWidget(Button.builder(Component.literal(String.valueOf(index + 1)),
					button -> this.setFocused(box)).bounds(centerX - 95, startY + index * 24, 24, 20).build());
		}

		this.addRenderableWidget(Button.builder(Component.literal("Save"), button -> {
			for (int index = 0; index < 6; index++) {
				String value = this.boxes[index].getValue();

				// Only changed rows are sent; clearing a label is a change too, which the hint
				// below ties to the native ring name.
				if (!value.equals(this.original[index])) {
					PacketDistributor.sendToServer(new ServerboundRenameRingDestinationPacket(this.menu.getBlockEntityPos(),
							index, value, this.identities[index]));
				}
			}

			this.minecraft.setScreen(this.parent);
		}).bounds(centerX - 95, startY + 150, 90, 20).build());
		this.addRenderableWidget(Button.builder(Component.literal("Cancel"), button -> this.minecraft.setScreen(this.parent))
				.bounds(centerX + 5, startY + 150, 90, 20).build());
	}

	@Override
	public void onClose() {
		this.minecraft.setScreen(this.parent);
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// The background is drawn once here, before the panel and widgets.
		this.renderBackground(graphics, mouseX, mouseY, partialTick);

		int centerX = this.width / 2;
		int startY = this.height / 2 - 75;

		graphics.fill(centerX - 115, startY - 35, centerX + 115, startY + 190, 0xEE101820);
		graphics.drawString(this.font, "Edit Ring Labels", centerX - 45, startY - 22, 0xFFFFFF, false);

		// Drawn after the widgets so the hint stays on top. The widgets are drawn without
		// super.render, which would draw the background again over the panel.
		for (Renderable renderable : this.renderables) renderable.render(graphics, mouseX, mouseY, partialTick);
		graphics.drawCenteredString(this.font, "Blank = native ring name", centerX, startY + 176, 0xAABBCC);
	}
}
