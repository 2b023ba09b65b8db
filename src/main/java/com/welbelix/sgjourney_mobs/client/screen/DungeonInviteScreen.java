/*
 * Shows the host name, dungeon name and difficulty label, and reports the player's choice to the
 * server as a response packet keyed by the session id. The answered flag lets one screen send only
 * one response: Accept or Decline sends it and then calls onClose, whose own send is then skipped.
 * Closing through onClose without a choice, such as with Escape, sends a decline instead.
 */
package com.welbelix.sgjourney_mobs.client.screen;

import com.welbelix.sgjourney_mobs.dungeon.DungeonDifficulty;
import com.welbelix.sgjourney_mobs.network.ServerboundDungeonInviteResponsePacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client-only prompt for accepting or declining a dungeon invitation. */
public final class DungeonInviteScreen extends Screen {
	private final String sessionId;
	private final String hostName;
	private final String dungeonName;
	private final int difficulty;
	/**
	 * Set by the first response so neither respond nor onClose sends a second packet.
	 */
	private boolean answered;

	public DungeonInviteScreen(String sessionId, String hostName, String dungeonName, int difficulty) {
		super(Component.literal("Dungeon Invitation"));
		this.sessionId = sessionId;
		this.hostName = hostName;
		this.dungeonName = dungeonName;
		this.difficulty = difficulty;
	}

	@Override
	protected void init() {
		addRenderableOnly(this::renderInvitePanel);
		// The buttons sit 24 pixels below the centre, inside the lower part of the panel, which
		// spans 62 pixels above and below the centre.
		int y = height / 2 + 24;
		addRenderableWidget(Button.builder(Component.literal("Accept"),
				b -> respond(true)).bounds(width / 2 - 104, y, 100, 20).build());
		addRenderableWidget(Button.builder(Component.literal("Decline"),
				b -> respond(false)).bounds(width / 2 + 4, y, 100, 20).build());
	}

	private void respond(boolean accepted) {
		// Ignores repeat clicks after a response has gone out.
		if (answered) return;
		answered = true;
		PacketDistributor.sendToServer(
				new ServerboundDungeonInviteResponsePacket(sessionId, accepted));
		onClose();
	}

	@Override
	public void onClose() {
		if (!answered) {
			answered = true;
			PacketDistributor.sendToServer(
					new ServerboundDungeonInviteResponsePacket(sessionId, false));
		}
		super.onClose();
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		super.render(graphics, mouseX, mouseY, partialTick);
	}

	private void renderInvitePanel(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		int left = width / 2 - 150;
		int top = height / 2 - 62;
		// A 300x124 panel centred on the screen, with a gold outline drawn over its edge.
		graphics.fill(left, top, left + 300, top + 124, 0xEE181010);
		graphics.renderOutline(left, top, 300, 124, 0xFFFFC84A);
		graphics.drawCenteredString(font, title, width / 2, top + 14, 0xFFFFD879);
		graphics.drawCenteredString(font,
				hostName + " invited you to", width / 2, top + 42, 0xFFFFFFFF);
		graphics.drawCenteredString(font, dungeonName,
				width / 2, top + 58, 0xFFFFD879);
		graphics.drawCenteredString(font,
				"Difficulty: " + DungeonDifficulty.label(difficulty),
				width / 2, top + 76, 0xFFFFA92F);
	}
}
