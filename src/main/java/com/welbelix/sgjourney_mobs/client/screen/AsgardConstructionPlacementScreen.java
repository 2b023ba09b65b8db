/*
 * A transparent, non-pausing overlay positions the current construction preview: buttons and arrow
 * or page keys nudge its anchor, rotate it, cycle the step size, or switch to shape editing or
 * free camera. Every size in the layout comes from placementUiScale, which follows the screen
 * width, and render recomputes that scale so its backing panels line up with the buttons built in
 * init. Confirming sends a "build" packet only while placement is valid, then drops the local
 * preview and closes. "Cancel Job" sends "cancel" and leaves both the preview and the screen in
 * place. Each tick the screen cancels itself once the preview context is no longer valid.
 */
package com.welbelix.sgjourney_mobs.client.screen;

import com.welbelix.sgjourney_mobs.client.ConstructionPreviewClient;
import com.welbelix.sgjourney_mobs.network.ServerboundConstructionStonePacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public final class AsgardConstructionPlacementScreen extends Screen {
    private Button rotateButton;
    private Button stepButton;

    public AsgardConstructionPlacementScreen() { super(Component.literal("Place Asgard Construction")); }

    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }

    // This mode is an overlay, not a dark UI replacement; the world stays visible above the compact controls.
    @Override protected void init() {
        // Returning early leaves rotateButton and stepButton null; updateLabels and keyPressed
        // both check for a missing preview first, so they never touch those fields in that case.
        if (ConstructionPreviewClient.current() == null) { minecraft.setScreen(null); return; }
        // Example: a 500-wide screen gives (500 - 20) / 600 = 0.8, so buttonH = max(16,
        // round(14.4)) = 16 and colW = round(60.8) = 61.
        float scale = placementUiScale();
        int margin = scaled(8, scale, 4);
        int bottom = height - margin;
        int buttonH = scaled(18, scale, 16);
        int gap = scaled(4, scale, 2);
        int moveW = scaled(20, scale, 16);
        int moveGap = scaled(2, scale, 1);
        int yW = scaled(30, scale, 24);
        int colW = scaled(76, scale, 58);
        int left = margin;
        // Rows stack upward from the bottom: the bottom row's top is at bottom - buttonH, and each
        // higher row is one rowStep above it.
        int rowStep = buttonH + gap;

        // D-pad layout, scaled with the screen width.
        addMove("↑", left + moveW + moveGap, bottom - buttonH - rowStep * 2, moveW, buttonH, 0, 0, -1);
        addMove("←", left, bottom - buttonH - rowStep, moveW, buttonH, -1, 0, 0);
        addMove("→", left + (moveW + moveGap) * 2, bottom - buttonH - rowStep, moveW, buttonH, 1, 0, 0);
        addMove("↓", left + moveW + moveGap, bottom - buttonH, moveW, buttonH, 0, 0, 1);

        // Starts past the three D-pad columns plus one gap, so the Y buttons form a fourth column.
        int yX = left + (moveW + moveGap) * 3 + gap;
        addSmallButton("+Y", yX, bottom - buttonH - rowStep * 2, yW, buttonH, () -> ConstructionPreviewClient.move(0, 1, 0));
        addSmallButton("-Y", yX, bottom - buttonH - rowStep, yW, buttonH, () -> ConstructionPreviewClient.move(0, -1, 0));

        // Rotation, step, shape editing and free camera controls.
        int controlsX = yX + yW + scaled(8, scale, 4);
        // These two buttons start with an empty label; each action calls updateLabels so the new
        // rotation or step shows at once.
        rotateButton = addCompactButton(controlsX, bottom - buttonH - rowStep * 2, colW, buttonH, () -> { ConstructionPreviewClient.rotateClockwise(); updateLabels(); });
        stepButton = addCompactButton(controlsX + colW + gap, bottom - buttonH - rowStep * 2, colW, buttonH, () -> { ConstructionPreviewClient.cycleStep(); updateLabels(); });
        // Below scale 0.86 the shorter labels fit the narrower columns.
        addSmallButton(scale < 0.86F ? "Shape" : "Edit Shape", controlsX, bottom - buttonH - rowStep, colW, buttonH, this::editShape);
        addSmallButton(scale < 0.86F ? "Camera" : "Free Camera", controlsX + colW + gap, bottom - buttonH - rowStep, colW, buttonH, this::freeFlow);

        int leftPanelRight = controlsX + colW * 2 + gap;
        int availableRight = width - margin - leftPanelRight - scaled(10, scale, 4);
        // Example at width 320: scale clamps to 0.72, controlsX = 90, leftPanelRight = 209 and
        // availableRight = 320 - 6 - 209 - 7 = 98. That is under the threshold of 128, so the
        // three actions stack in one column.
        boolean stackActions = availableRight < scaled(178, scale, 126);
        if (stackActions) {
            // The column width is width / 4, held between the two scaled bounds; at width 320 that
            // is max(70, min(92, 80)) = 80.
            int actionsW = Math.max(scaled(86, scale, 70), Math.min(scaled(106, scale, 92), width / 4));
            int actionsX = width - margin - actionsW;
            addSmallButton(scale < 0.86F ? "Build" : "Construct", actionsX, bottom - buttonH - rowStep * 2, actionsW, buttonH, this::confirm);
            addSmallButton("Cancel", actionsX, bottom - buttonH - rowStep, actionsW, buttonH, this::cancel);
            addSmallButton(scale < 0.86F ? "Job" : "Cancel Job", actionsX, bottom - buttonH, actionsW, buttonH, this::cancelJob);
        } else {
            int actionsW = Math.min(scaled(190, scale, 150), availableRight);
            // Cancel takes actionsW - half - gap rather than half, so when the width is odd the
            // pair still spans the full row.
            int half = (actionsW - gap) / 2;
            int actionsX = width - margin - actionsW;
            addSmallButton("Construct", actionsX, bottom - buttonH - rowStep, half, buttonH, this::confirm);
            addSmallButton("Cancel", actionsX + half + gap, bottom - buttonH - rowStep, actionsW - half - gap, buttonH, this::cancel);
            addSmallButton("Cancel Active Job", actionsX, bottom - buttonH, actionsW, buttonH, this::cancelJob);
        }
        updateLabels();
    }

    /**
     * Maps width linearly from 0.72 to 1.0: width 620 or more gives 1.0, and width 452 or less
     * floors at 0.72.
     */
    private float placementUiScale() { return Math.max(0.72F, Math.min(1.0F, (width - 20.0F) / 600.0F)); }
    /**
     * The minimum stops small screens from shrinking a size below a usable pixel count, e.g.
     * scaled(18, 0.72, 16) gives 16 instead of 13.
     */
    private static int scaled(int value, float scale, int minimum) { return Math.max(minimum, Math.round(value * scale)); }
    private void addSmallButton(String text, int x, int y, int width, int height, Runnable action) { addRenderableWidget(Button.builder(Component.literal(text), button -> action.run()).bounds(x, y, width, height).build()); }
    // Button created without a label; updateLabels() sets its text.
    private Button addCompactButton(int x, int y, int width, int height, Runnable action) { return addRenderableWidget(Button.builder(Component.empty(), button -> action.run()).bounds(x, y, width, height).build()); }
    private void addMove(String label, int x, int y, int width, int height, int dx, int dy, int dz) { addSmallButton(label, x, y, width, height, () -> ConstructionPreviewClient.move(dx, dy, dz)); }

    /**
     * Uses a lower threshold (0.82) than the 0.86 used for init's labels, so the compact R/S
     * prefixes appear only on the narrowest screens.
     */
    private void updateLabels() {
        var preview = ConstructionPreviewClient.current();
        if (preview == null) return;
        float scale = placementUiScale();
        // Rotation is stored as quarter turns, so a value of 3 shows as 270°.
        rotateButton.setMessage(Component.literal((scale < 0.82F ? "R " : "Rot ") + preview.rotation() * 90 + "°"));
        stepButton.setMessage(Component.literal((scale < 0.82F ? "S " : "Step ") + ConstructionPreviewClient.step()));
    }

    private void editShape() {
        var preview = ConstructionPreviewClient.current();
        if (preview != null) minecraft.setScreen(new AsgardConstructionStoneScreen(preview));
    }

    /**
     * Builds from the preview's own fields, then cancels locally, so the hologram disappears once
     * the build request is sent.
     */
    private void confirm() {
        var preview = ConstructionPreviewClient.current();
        if (preview == null || !ConstructionPreviewClient.placementValid()) return;
        PacketDistributor.sendToServer(new ServerboundConstructionStonePacket("build", preview.anchor(), preview.shape().serializedName(), preview.sizeX(), preview.sizeY(), preview.sizeZ(), preview.hollow(), preview.rotation()));
        ConstructionPreviewClient.cancel();
        minecraft.setScreen(null);
    }

    /**
     * Sends the current preview fields with the "cancel" action but keeps the preview and this
     * screen open.
     */
    private void cancelJob() {
        var preview = ConstructionPreviewClient.current();
        if (preview == null) return;
        PacketDistributor.sendToServer(new ServerboundConstructionStonePacket("cancel", preview.anchor(), preview.shape().serializedName(), preview.sizeX(), preview.sizeY(), preview.sizeZ(), preview.hollow(), preview.rotation()));
    }

    private void cancel() { ConstructionPreviewClient.cancel(); minecraft.setScreen(null); }

    /**
     * Calls setScreen directly rather than onClose(), which here would cancel the preview.
     */
    private void freeFlow() {
        // Closes this overlay while keeping the active preview.
        minecraft.setScreen(null);
    }

    @Override public void tick() {
        // Goes through cancel(), so an invalid context both discards the preview and closes the
        // screen.
        if (!ConstructionPreviewClient.contextValid()) { cancel(); return; }
    }
    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // With no preview, every key gets the default Screen handling.
        if (ConstructionPreviewClient.current() == null) return super.keyPressed(keyCode, scanCode, modifiers);
        switch (keyCode) {
            case GLFW.GLFW_KEY_RIGHT -> ConstructionPreviewClient.move(1, 0, 0);
            case GLFW.GLFW_KEY_LEFT -> ConstructionPreviewClient.move(-1, 0, 0);
            case GLFW.GLFW_KEY_DOWN -> ConstructionPreviewClient.move(0, 0, 1);
            case GLFW.GLFW_KEY_UP -> ConstructionPreviewClient.move(0, 0, -1);
            case GLFW.GLFW_KEY_PAGE_UP -> ConstructionPreviewClient.move(0, 1, 0);
            case GLFW.GLFW_KEY_PAGE_DOWN -> ConstructionPreviewClient.move(0, -1, 0);
            case GLFW.GLFW_KEY_R -> ConstructionPreviewClient.rotateClockwise();
            // Enter builds only when placement is valid. If it does, the preview is gone before
            // updateLabels runs, and updateLabels then returns early.
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> confirm();
            // Escape is caught here, so the preview is cancelled before the default Screen
            // handling would see the key.
            case GLFW.GLFW_KEY_ESCAPE -> cancel();
            default -> { return super.keyPressed(keyCode, scanCode, modifiers); }
        }
        updateLabels();
        return true;
    }
    /**
     * Any close that goes through onClose discards the preview, unlike the free camera screen's
     * onClose.
     */
    @Override public void onClose() { cancel(); }
    @Override public boolean isPauseScreen() { return false; }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Returning before super.render also hides every button while no preview exists.
        var preview = ConstructionPreviewClient.current(); if (preview == null) return;
        boolean valid = ConstructionPreviewClient.placementValid();
        // Status color: invalid, overlapping existing blocks, or clear.
        int color = !valid ? 0xFFFF5555 : preview.overlapsWorld() ? 0xFFFFC84A : 0xFF55FF77;
        String status = !valid ? "Too far away, invalid height, or unloaded chunk" : preview.overlapsWorld() ? "Existing blocks will be skipped" : "Clear to construct";
        // The info box is capped at x = 392 and kept 6 px inside the right edge on narrow screens.
        int infoRight = Math.min(width - 6, 392);
        graphics.fill(6, 6, infoRight, 55, 0xA8101419);
        graphics.drawString(font, preview.shape().label() + "  " + preview.sizeX() + "×" + preview.sizeY() + "×" + preview.sizeZ(), 12, 11, 0xFF78F5FF, true);
        graphics.drawString(font, "Anchor " + preview.anchor().getX() + ", " + preview.anchor().getY() + ", " + preview.anchor().getZ() + "  Rot " + preview.rotation() * 90 + "°", 12, 25, 0xFFFFFFFF, true);
        graphics.drawString(font, status, 12, 40, color, true);

        float uiScale = placementUiScale();
        int margin = scaled(8, uiScale, 4);
        int panelH = scaled(76, uiScale, 64);
        int leftPanelW = scaled(278, uiScale, 214);
        graphics.fill(margin - 2, height - panelH - margin, Math.min(width - margin, margin + leftPanelW), height - margin + 2, 0x90101419);
        // Uses a narrow right panel below a scaled 560 px; at width 320 the limit is 420 and the
        // panel is max(92, round(80.64)) = 92 wide.
        int rightPanelW = width < scaled(560, uiScale, 420) ? scaled(112, uiScale, 92) : scaled(202, uiScale, 158);
        graphics.fill(Math.max(margin, width - margin - rightPanelW), height - panelH - margin, width - margin + 2, height - margin + 2, 0x90101419);
        // Drawn last, so the buttons sit on top of the translucent panels.
        super.render(graphics, mouseX, mouseY, partialTick);
    }
}
