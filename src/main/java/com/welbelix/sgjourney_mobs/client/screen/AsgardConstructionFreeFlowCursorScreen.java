/*
 * Keeps a construction preview's free camera mode open only while left Alt is held, with no
 * background so the world stays visible and one button to return to placement mode. Each tick it
 * closes itself when Alt is released, or cancels the preview and closes when the preview context
 * becomes invalid; P switches to the placement screen and X cancels the preview.
 */
package com.welbelix.sgjourney_mobs.client.screen;

import com.welbelix.sgjourney_mobs.client.ConstructionPreviewClient;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class AsgardConstructionFreeFlowCursorScreen extends Screen {
    public AsgardConstructionFreeFlowCursorScreen() {
        super(Component.literal("Asgard Construction Free Flow Controls"));
    }

    @Override protected void init() {
        // With no active preview there is nothing to control, so the screen closes before any
        // widget is built.
        if (ConstructionPreviewClient.current() == null) { minecraft.setScreen(null); return; }
        // Anchored to the bottom-right corner: the 196-wide button ends 10 px from the right edge,
        // and its top sits 34 px above the bottom.
        addRenderableWidget(Button.builder(Component.literal("Return to Placement Mode [P]"), button -> minecraft.setScreen(new AsgardConstructionPlacementScreen())).bounds(width - 206, height - 34, 196, 20).build());
    }
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }
    @Override public void tick() {
        // An invalid context discards the preview, while a released Alt below only closes the
        // screen and keeps it.
        if (!ConstructionPreviewClient.contextValid()) { ConstructionPreviewClient.cancel(); minecraft.setScreen(null); return; }
        long window = minecraft.getWindow().getWindow();
        // Polls the key state every tick instead of waiting for a release event, so the screen
        // closes within one tick of letting go.
        boolean leftAltHeld = InputConstants.isKeyDown(window, GLFW.GLFW_KEY_LEFT_ALT);
        if (!leftAltHeld) minecraft.setScreen(null);
    }
    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_P) { minecraft.setScreen(new AsgardConstructionPlacementScreen()); return true; }
        if (keyCode == GLFW.GLFW_KEY_X) { ConstructionPreviewClient.cancel(); minecraft.setScreen(null); return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
    /**
     * Clears the screen without cancelling, so leaving this mode keeps the preview.
     */
    @Override public void onClose() { minecraft.setScreen(null); }
    @Override public boolean isPauseScreen() { return false; }
}
