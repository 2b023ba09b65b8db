/*
 * A transparent, non-pausing screen that stays open while left Alt is held during blueprint
 * placement, freeing the cursor while keeping the world in view. It closes at once when there is
 * no current placement. On each tick it cancels placement and closes if the placement context is
 * no longer valid, and it simply closes once Alt is released. P switches back to the placement
 * screen, X cancels placement and closes, and other ways of closing leave the placement in
 * progress.
 */
package com.welbelix.sgjourney_mobs.client.screen;

import com.welbelix.sgjourney_mobs.client.DungeonBlueprintPlacementClient;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class DungeonBlueprintFreeFlowCursorScreen extends Screen {
    public DungeonBlueprintFreeFlowCursorScreen() {
        super(Component.literal("Blueprint Free Flow Controls"));
    }

    @Override
    protected void init() {
        // With no placement in progress there is nothing to control, so the screen closes before
        // adding any widgets.
        if (DungeonBlueprintPlacementClient.current() == null) {
            this.minecraft.setScreen(null);
            return;
        }
        this.addRenderableWidget(Button.builder(Component.literal("Return to Placement Mode [P]"),
                        button -> this.minecraft.setScreen(new DungeonBlueprintPlacementScreen()))
                .bounds(this.width - 206, this.height - 34, 196, 20).build());
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // No darkened backdrop, so the world stays visible while placing.
    }

    @Override
    public void tick() {
        if (!DungeonBlueprintPlacementClient.placementContextIsValid()) {
            DungeonBlueprintPlacementClient.cancel();
            this.minecraft.setScreen(null);
            return;
        }
        long window = this.minecraft.getWindow().getWindow();
        // Alt is checked by polling the raw key state each tick, because the release may not
        // arrive as a key event.
        if (!InputConstants.isKeyDown(window, GLFW.GLFW_KEY_LEFT_ALT)) {
            this.minecraft.setScreen(null);
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_P) {
            this.minecraft.setScreen(new DungeonBlueprintPlacementScreen());
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_X) {
            DungeonBlueprintPlacementClient.cancel();
            this.minecraft.setScreen(null);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        this.minecraft.setScreen(null);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
