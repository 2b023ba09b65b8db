/*
 * A blueprint settings screen copies a preview's fields into its own state and lets the player
 * cycle the shape, toggle the shell, rotate and type X/Y/Z sizes. Every change goes straight to
 * ConstructionPreviewClient.update, so the hologram follows each edit. The bottom buttons send
 * "cancel" and "undo" packets built from the current fields. A "settings" packet is sent when
 * entering placement mode or closing. After Enter Preview has run, the enteringPlacement flag
 * turns onClose into a no-op, so the preview survives the switch.
 */
package com.welbelix.sgjourney_mobs.client.screen;

import com.welbelix.sgjourney_mobs.client.ConstructionPreviewClient;
import com.welbelix.sgjourney_mobs.construction.ConstructionShape;
import com.welbelix.sgjourney_mobs.network.ServerboundConstructionStonePacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-only blueprint settings screen. The shape is cycled with a button.
 */
public final class AsgardConstructionStoneScreen extends Screen {
    /**
     * Local copies of the preview fields; anchor is only assigned in the constructor, so this
     * screen edits everything but the position.
     */
    private BlockPos anchor;
    private ConstructionShape shape;
    private int sizeX, sizeY, sizeZ, rotation;
    private boolean hollow;
    private final String material;
    private EditBox xBox, yBox, zBox;
    private Button shapeButton, hollowButton, rotateButton;
    /**
     * Set by enterPlacement and read by onClose to tell a hand-off to placement mode from a real
     * close.
     */
    private boolean enteringPlacement;

    public AsgardConstructionStoneScreen(ConstructionPreviewClient.Preview preview) {
        super(Component.translatable("screen.sgjourney_mobs.construction.title"));
        this.anchor = preview.anchor();
        this.shape = preview.shape();
        this.sizeX = preview.sizeX();
        this.sizeY = preview.sizeY();
        this.sizeZ = preview.sizeZ();
        this.hollow = preview.hollow();
        this.rotation = preview.rotation();
        this.material = preview.material();
    }

    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    @Override protected void init() {
        int panelW = Math.min(400, width - 20);
        int left = (width - panelW) / 2;
        // The panel is 232 px tall and centred vertically, but kept at least 4 px from the top;
        // renderPanel repeats this geometry and must stay in step with it.
        int top = Math.max(4, (height - 232) / 2);
        int inner = left + 18;
        int fullW = panelW - 36;
        // Registered before the widgets, so the panel is drawn behind them.
        addRenderableOnly(this::renderPanel);

        shapeButton = addRenderableWidget(Button.builder(shapeLabel(), b -> {
            // Advances by ordinal and wraps, so the last shape returns to the first.
            shape = ConstructionShape.values()[(shape.ordinal() + 1) % ConstructionShape.values().length];
            refreshLabels(); updatePreview();
        }).bounds(inner, top + 38, fullW, 20).build());

        // Three boxes share the row with two 8-px gaps; at panelW 400, fullW is 364 and each box
        // is (364 - 16) / 3 = 116 wide.
        int boxW = Math.max(48, (fullW - 16) / 3);
        xBox = dimensionBox(inner, top + 80, boxW, sizeX);
        yBox = dimensionBox(inner + boxW + 8, top + 80, boxW, sizeY);
        zBox = dimensionBox(inner + (boxW + 8) * 2, top + 80, boxW, sizeZ);

        hollowButton = addRenderableWidget(Button.builder(hollowLabel(), b -> {
            hollow = !hollow; refreshLabels(); updatePreview();
        }).bounds(inner, top + 110, (fullW - 8) / 2, 20).build());
        rotateButton = addRenderableWidget(Button.builder(rotationLabel(), b -> {
            // Masking with 3 keeps the value in 0..3, so 3 wraps to 0 (270° to 0°).
            rotation = (rotation + 1) & 3; refreshLabels(); updatePreview();
        }).bounds(inner + (fullW - 8) / 2 + 8, top + 110, (fullW - 8) / 2, 20).build());

        // Exact placement happens on the separate placement screen.
        addRenderableWidget(Button.builder(Component.literal("Enter Preview"), b -> enterPlacement()).bounds(inner, top + 166, fullW, 20).build());

        // Three buttons with two 6-px gaps fit within fullW.
        int actionW = (fullW - 12) / 3;
        addRenderableWidget(Button.builder(Component.translatable("button.sgjourney_mobs.construction.cancel_job"), b -> send("cancel")).bounds(inner, top + 198, actionW, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("button.sgjourney_mobs.construction.undo"), b -> send("undo")).bounds(inner + actionW + 6, top + 198, actionW, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.close"), b -> onClose()).bounds(inner + (actionW + 6) * 2, top + 198, actionW, 20).build());
        // Pushes the copied state once the boxes exist, so the hologram matches this screen from
        // the start.
        updatePreview();
    }

    private EditBox dimensionBox(int x, int y, int width, int value) {
        EditBox box = new EditBox(font, x, y, width, 20, Component.empty());
        // Two digits, digits only; an empty box is allowed while typing and falls back in value().
        box.setMaxLength(2); box.setFilter(v -> v.isEmpty() || v.chars().allMatch(Character::isDigit));
        // The responder updates the hologram on every keystroke, not only when focus leaves.
        box.setValue(Integer.toString(value)); box.setResponder(ignored -> updatePreview()); return addRenderableWidget(box);
    }

    private void refreshLabels() {
        shapeButton.setMessage(shapeLabel()); hollowButton.setMessage(hollowLabel()); rotateButton.setMessage(rotationLabel());
    }

    private Component shapeLabel() { return Component.literal("Shape: " + shape.label()); }
    private Component hollowLabel() { return Component.literal(hollow ? "Shell: Hollow" : "Shell: Solid"); }
    private Component rotationLabel() { return Component.literal("Rotation: " + rotation * 90 + "°"); }

    private void updatePreview() {
        // A box that is not yet built keeps the stored size.
        if (xBox != null) sizeX = value(xBox, sizeX); if (yBox != null) sizeY = value(yBox, sizeY); if (zBox != null) sizeZ = value(zBox, sizeZ);
        ConstructionPreviewClient.update(anchor, shape, sizeX, sizeY, sizeZ, hollow, rotation, material);
    }

    private static int value(EditBox box, int fallback) {
        // Empty text keeps the previous size; anything else is clamped to 1..48, e.g. "0" gives 1
        // and "99" gives 48.
        if (box.getValue().isEmpty()) return fallback; try { return Math.max(1, Math.min(48, Integer.parseInt(box.getValue()))); } catch (NumberFormatException ignored) { return fallback; }
    }

    private void send(String action) {
        // Re-reads the boxes first, so the packet carries exactly what is typed.
        updatePreview();
        PacketDistributor.sendToServer(new ServerboundConstructionStonePacket(action, anchor, shape.serializedName(), sizeX, sizeY, sizeZ, hollow, rotation));
    }

    private void enterPlacement() {
        // Sends the settings before switching, and sets the flag before setScreen, so an onClose
        // during the switch skips cancelling.
        persistSettings();
        enteringPlacement = true;
        if (minecraft != null) minecraft.setScreen(new AsgardConstructionPlacementScreen());
    }

    private void persistSettings() {
        updatePreview();
        // Without a connection the local preview still updates, but no packet is sent.
        if (minecraft != null && minecraft.getConnection() != null) {
            PacketDistributor.sendToServer(new ServerboundConstructionStonePacket("settings", anchor, shape.serializedName(), sizeX, sizeY, sizeZ, hollow, rotation));
        }
    }

    @Override public void onClose() {
        if (enteringPlacement) return;
        // A real close saves the settings to the server, then drops the local hologram.
        persistSettings();
        ConstructionPreviewClient.cancel();
        super.onClose();
    }
    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { super.render(graphics, mouseX, mouseY, partialTick); }

    /**
     * Re-derives init's panel geometry, so the labels line up with the widgets.
     */
    private void renderPanel(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int panelW = Math.min(400, width - 20);
        int left = (width - panelW) / 2;
        int top = Math.max(4, (height - 232) / 2);
        graphics.fill(left, top, left + panelW, top + 232, 0xEA09131A);
        graphics.fill(left + 2, top + 2, left + panelW - 2, top + 4, 0xFF9DEBFF);
        graphics.renderOutline(left, top, panelW, 232, 0xFF7899A8);
        graphics.drawCenteredString(font, title, width / 2, top + 9, 0xFFE8FBFF);
        graphics.drawCenteredString(font, Component.literal("Material: " + material), width / 2, top + 23, 0xFF78DFF7);
        graphics.drawString(font, "X / WIDTH", left + 18, top + 68, 0xFFB8D9E4, false);
        graphics.drawCenteredString(font, "Y / HEIGHT", width / 2, top + 68, 0xFFB8D9E4);
        graphics.drawString(font, "Z / DEPTH", left + panelW - 86, top + 68, 0xFFB8D9E4, false);
        graphics.drawCenteredString(font, "Position and inspect the hologram in Preview Mode", width / 2, top + 140, 0xFFB8D9E4);
        ConstructionPreviewClient.Preview preview = ConstructionPreviewClient.current();
        if (preview != null) {
            // The count turns red when the projected blocks overlap existing world blocks.
            graphics.drawCenteredString(font, Component.literal(preview.blocks().size() + " projected blocks"), width / 2, top + 153, preview.overlapsWorld() ? 0xFFFF7755 : 0xFF78F5FF);
        }
    }

    @Override public boolean isPauseScreen() { return false; }
}
