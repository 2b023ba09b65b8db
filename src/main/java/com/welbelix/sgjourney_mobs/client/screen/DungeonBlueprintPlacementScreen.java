/*
 * Runs an in-world, non-pausing paste mode for a dungeon blueprint whose state lives in the
 * current placement held by DungeonBlueprintPlacementClient; this screen edits that placement and
 * reads it back. Buttons and keys nudge the origin, rotate, mirror, change the step and toggle air
 * and ghost display, then refresh the toggle labels through updateLabels. Paste sends the
 * placement's name, origin, rotation, mirror and air flag to the server and discards the local
 * placement. Cancel, Escape and onClose also discard it, while Free Camera only closes the screen.
 * Each tick ends the mode once the client reports the placement context invalid.
 */
package com.welbelix.sgjourney_mobs.client.screen;

import com.welbelix.sgjourney_mobs.client.DungeonBlueprintPlacementClient;
import com.welbelix.sgjourney_mobs.network.ServerboundPlaceDungeonBlueprintPacket;
import com.welbelix.sgjourney_mobs.network.ServerboundUndoDungeonBlueprintPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class DungeonBlueprintPlacementScreen extends Screen {
    /**
     * These buttons show state in their text, so they are kept for relabelling. init creates them
     * with empty text and updateLabels fills them in.
     */
    private Button rotateButton;
    private Button mirrorButton;
    private Button stepButton;
    private Button airButton;
    private Button ghostButton;

    public DungeonBlueprintPlacementScreen() {
        super(Component.literal("Place Dungeon Blueprint"));
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Intentionally empty. The world and the translucent preview stay plainly visible while paste mode is open.
    }

    @Override
    protected void init() {
        // Without a placement the screen closes at once, so every control below can capture a
        // placement that is known to be non-null.
        DungeonBlueprintPlacementClient.Placement placement = DungeonBlueprintPlacementClient.current();
        if (placement == null) {
            onClose();
            return;
        }

        // Controls scale with the window width; the action buttons stack vertically when the window is too
        // narrow to fit them beside the editing controls.
        float uiScale = Math.max(0.68F, Math.min(1.0F, this.width / 700.0F));
        // uiScale is clamped to 0.68..1, so a 476-wide window gives 0.68 and any width of 700 or
        // more gives 1. Each size rounds its scaled base and then applies a floor; at 0.68,
        // buttonH = max(16, round(12.24)) = 16.
        int left = Math.max(6, Math.round(10 * uiScale));
        int bottom = this.height - Math.max(5, Math.round(8 * uiScale));
        int buttonH = Math.max(16, Math.round(18 * uiScale));
        int moveW = Math.max(18, Math.round(20 * uiScale));
        int moveGap = Math.max(2, Math.round(3 * uiScale));
        int rowGap = Math.max(3, Math.round(4 * uiScale));

        int padX = left;
        // padY is the top of a three-row grid whose last row ends at bottom; at scale 1 with
        // height 240, bottom is 232 and padY is 232 - (54 + 8) = 170.
        int padY = bottom - (buttonH * 3 + rowGap * 2);
        // The four move buttons form a plus in a 3x3 grid of moveW-wide cells. Up and down sit in
        // the middle column and step along Z, while left and right sit in the outer columns and
        // step along X.
        addSmallButton("↑", padX + moveW + moveGap, padY, moveW, buttonH, () -> placement.move(0, 0, -1));
        addSmallButton("←", padX, padY + buttonH + rowGap, moveW, buttonH, () -> placement.move(-1, 0, 0));
        addSmallButton("→", padX + (moveW + moveGap) * 2, padY + buttonH + rowGap, moveW, buttonH, () -> placement.move(1, 0, 0));
        addSmallButton("↓", padX + moveW + moveGap, padY + (buttonH + rowGap) * 2, moveW, buttonH, () -> placement.move(0, 0, 1));

        // The vertical-move column starts past the three move columns, plus a scaled margin.
        int yX = padX + (moveW + moveGap) * 3 + Math.max(5, Math.round(7 * uiScale));
        int yW = Math.max(27, Math.round(30 * uiScale));
        addSmallButton("+Y", yX, padY, yW, buttonH, () -> placement.move(0, 1, 0));
        addSmallButton("-Y", yX, padY + buttonH + rowGap, yW, buttonH, () -> placement.move(0, -1, 0));

        int controlsX = yX + yW + Math.max(7, Math.round(10 * uiScale));
        int colW = Math.max(56, Math.round(76 * uiScale));
        int gap = Math.max(3, Math.round(4 * uiScale));

        // Each toggle first changes the placement, then relabels, because the button's own text
        // shows the new state.
        this.rotateButton = addCompactButton(controlsX, padY, colW, buttonH, () -> {
            placement.rotateClockwise();
            updateLabels(placement);
        });
        this.mirrorButton = addCompactButton(controlsX + colW + gap, padY, colW, buttonH, () -> {
            placement.cycleMirror();
            updateLabels(placement);
        });
        this.stepButton = addCompactButton(controlsX, padY + buttonH + rowGap, colW, buttonH, () -> {
            placement.cycleStep();
            updateLabels(placement);
        });
        this.airButton = addCompactButton(controlsX + colW + gap, padY + buttonH + rowGap, colW, buttonH, () -> {
            placement.toggleAir();
            updateLabels(placement);
        });
        this.ghostButton = addCompactButton(controlsX, padY + (buttonH + rowGap) * 2, colW, buttonH, () -> {
            placement.toggleBlocks();
            updateLabels(placement);
        });
        // Free Camera keeps the placement, and its label is shortened when uiScale is below 0.82,
        // which is widths under 574.
        addSmallButton(uiScale < 0.82F ? "Free Cam" : "Free Camera", controlsX + colW + gap, padY + (buttonH + rowGap) * 2,
                colW, buttonH, this::freeFlow);

        // leftClusterRight is the right edge of the two-column control block. The actions stack
        // when the right-aligned action area, plus a margin, would overlap it. At width 320 the
        // scale clamps to 0.68, leftClusterRight is 221 and actionsX is 193, so 229 > 193 and the
        // actions stack.
        int leftClusterRight = controlsX + colW * 2 + gap;
        int actionsW = Math.max(82, Math.round(176 * uiScale));
        int actionsX = this.width - actionsW - Math.max(6, Math.round(10 * uiScale));
        boolean stackActions = leftClusterRight + Math.max(8, Math.round(12 * uiScale)) > actionsX;
        if (stackActions) {
            // Stacked layout: a narrower single column with Paste, Cancel and Undo from top to
            // bottom.
            actionsW = Math.max(76, Math.round(94 * uiScale));
            actionsX = this.width - actionsW - Math.max(6, Math.round(8 * uiScale));
            addSmallButton("Paste", actionsX, padY, actionsW, buttonH, this::confirm);
            addSmallButton("Cancel", actionsX, padY + buttonH + rowGap, actionsW, buttonH, this::cancel);
            addSmallButton("Undo", actionsX, padY + (buttonH + rowGap) * 2, actionsW, buttonH, this::undo);
        } else {
            // Side-by-side layout: Paste and Cancel share the middle row, and Cancel takes the
            // remainder so both together always fill actionsW. With actionsW 176 and gap 4, half
            // is 86 and Cancel is also 86.
            int half = (actionsW - gap) / 2;
            addSmallButton("Paste", actionsX, padY + buttonH + rowGap, half, buttonH, this::confirm);
            addSmallButton("Cancel", actionsX + half + gap, padY + buttonH + rowGap, actionsW - half - gap, buttonH, this::cancel);
            addSmallButton(uiScale < 0.82F ? "Undo" : "Undo Last", actionsX, padY + (buttonH + rowGap) * 2, actionsW, buttonH, this::undo);
        }
        // Compact buttons start without text, so labels are set once all of them exist.
        updateLabels(placement);
    }

    private void addButton(String text, int x, int y, Runnable action) {
        addSmallButton(text, x, y, 20, 18, action);
    }

    private void addSmallButton(String text, int x, int y, int width, int height, Runnable action) {
        this.addRenderableWidget(Button.builder(Component.literal(text), b -> action.run())
                .bounds(x, y, width, height).build());
    }

    /**
     * The built Button is returned so init can keep it for later relabelling.
     */
    private Button addCompactButton(int x, int y, int width, int height, Runnable action) {
        return this.addRenderableWidget(Button.builder(Component.empty(), b -> action.run())
                .bounds(x, y, width, height).build());
    }

    /**
     * The short-label threshold depends on raw width, not uiScale; the Step and Air labels are
     * never abbreviated.
     */
    private void updateLabels(DungeonBlueprintPlacementClient.Placement placement) {
        boolean shortLabels = this.width < 560;
        this.rotateButton.setMessage(Component.literal((shortLabels ? "Rot " : "Rotate ") + placement.rotationName()));
        this.mirrorButton.setMessage(Component.literal((shortLabels ? "Mir " : "Mirror ") + placement.mirrorName()));
        this.stepButton.setMessage(Component.literal("Step " + placement.step()));
        this.airButton.setMessage(Component.literal("Air " + (placement.includeAir() ? "On" : "Off")));
        this.ghostButton.setMessage(Component.literal((shortLabels ? "Gh " : "Ghost ") + (placement.showBlocks() ? "Full" : "Bounds")));
    }

    private void confirm() {
        // The placement is read again instead of using a captured one. Only INVALID blocks
        // pasting, so OVERLAP still pastes.
        DungeonBlueprintPlacementClient.Placement placement = DungeonBlueprintPlacementClient.current();
        if (placement == null || placement.status() == DungeonBlueprintPlacementClient.PreviewStatus.INVALID) {
            return;
        }
        // The packet is built from the placement before cancel clears it; the order matters.
        PacketDistributor.sendToServer(new ServerboundPlaceDungeonBlueprintPacket(placement.structureName(), placement.origin(), placement.rotationIndex(), placement.mirrorIndex(), placement.includeAir()));
        DungeonBlueprintPlacementClient.cancel();
        this.minecraft.setScreen(null);
    }

    private void undo() {
        // Undo leaves the local placement and the screen untouched, so the player can keep
        // positioning afterwards.
        PacketDistributor.sendToServer(ServerboundUndoDungeonBlueprintPacket.INSTANCE);
    }

    private void cancel() {
        // The placement is cleared before the screen closes, so no preview is left behind.
        DungeonBlueprintPlacementClient.cancel();
        this.minecraft.setScreen(null);
    }

    private void freeFlow() {
        // Closing the screen returns mouse and movement control to the player; the placement itself stays active.
        this.minecraft.setScreen(null);
    }

    @Override
    public void tick() {
        // Checked every client tick while the screen is open; an invalid context cancels the mode
        // and closes the screen.
        if (!DungeonBlueprintPlacementClient.placementContextIsValid()) {
            cancel();
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        DungeonBlueprintPlacementClient.Placement placement = DungeonBlueprintPlacementClient.current();
        // Without a placement, keys get the default screen handling.
        if (placement == null) return super.keyPressed(keyCode, scanCode, modifiers);

        // Each recognised key code maps to one move, rotation, mirror, cancel or confirm action;
        // handled keys refresh the labels and consume the event.
        switch (keyCode) {
            case 265 -> placement.move(0, 0, -1);
            case 264 -> placement.move(0, 0, 1);
            case 263 -> placement.move(-1, 0, 0);
            case 262 -> placement.move(1, 0, 0);
            case 266 -> placement.move(0, 1, 0);
            case 267 -> placement.move(0, -1, 0);
            case 82 -> placement.rotateClockwise();
            case 77 -> placement.cycleMirror();
            case 256 -> cancel();
            case 257, 335 -> confirm();
            // Unhandled keys return here, so they skip the label refresh.
            default -> { return super.keyPressed(keyCode, scanCode, modifiers); }
        }
        updateLabels(placement);
        return true;
    }

    @Override
    public void onClose() {
        // Every close that goes through onClose discards the placement; Free Camera and a
        // successful paste call setScreen directly instead.
        cancel();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while paste mode is open.
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        DungeonBlueprintPlacementClient.Placement placement = DungeonBlueprintPlacementClient.current();
        // Without a placement nothing is drawn, widgets included.
        if (placement == null) return;

        DungeonBlueprintPlacementClient.PreviewStatus status = placement.status();
        // CLEAR and OVERLAP each get their own colour, and any other status falls to the third.
        int color = status == DungeonBlueprintPlacementClient.PreviewStatus.CLEAR ? 0xFF55FF77
                : status == DungeonBlueprintPlacementClient.PreviewStatus.OVERLAP ? 0xFFFFC84A
                : 0xFFFF5555;

        // Thin render-only panels: enough for orientation and controls without obstructing the real preview.
        int infoRight = Math.min(this.width - 6, 392);
        // The info panel spans from x 6 to the smaller of width - 6 and 392.
        graphics.fill(6, 6, infoRight, 55, 0xA8101419);
        graphics.drawString(this.font, placement.structureName(), 12, 11, 0xFFFFD04A, true);
        graphics.drawString(this.font, "Origin " + placement.origin().getX() + ", " + placement.origin().getY() + ", " + placement.origin().getZ()
                + "  Rot " + placement.rotationName() + "  Mirror " + placement.mirrorName(), 12, 25, 0xFFFFFFFF, true);
        graphics.drawString(this.font, status == DungeonBlueprintPlacementClient.PreviewStatus.CLEAR ? "Clear to paste"
                : status == DungeonBlueprintPlacementClient.PreviewStatus.OVERLAP ? "Overlap detected - paste allowed"
                : "Invalid height or unloaded chunk", 12, 40, color, true);

        // Match the scaled controls when the tablet has to wrap or shrink on a compact GUI/window.
        float uiScale = Math.max(0.68F, Math.min(1.0F, this.width / 700.0F));
        // Bottom panels use the same clamped scale as init. At scale 1 they measure 78 high, 278
        // and 188 wide; at 0.68 the floors give 62 high, 190 and 128 wide.
        int panelH = Math.max(62, Math.round(78 * uiScale));
        int leftPanelW = Math.max(190, Math.round(278 * uiScale));
        graphics.fill(6, this.height - panelH - 4, 6 + leftPanelW, this.height - 4, 0x90101419);
        int actionPanelW = Math.max(86, Math.round(188 * uiScale));
        graphics.fill(this.width - actionPanelW - 4, this.height - panelH - 4, this.width - 4, this.height - 4, 0x90101419);
        // Widgets are drawn last, so the buttons sit on top of the panels.
        super.render(graphics, mouseX, mouseY, partialTick);
    }
}
