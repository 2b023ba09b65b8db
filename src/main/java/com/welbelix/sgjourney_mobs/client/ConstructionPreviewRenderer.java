/*
 * Draws the active construction preview in the world and a status panel on the HUD, reading
 * ConstructionPreviewClient every frame. The world pass cancels the preview as soon as
 * contextValid fails, so switching items or dimensions clears it. Its line colour follows
 * overlapsWorld. The HUD pass reports shape, size, anchor, rotation and a placement state from
 * placementValid. It hides while any screen is open or the GUI is hidden.
 */
package com.welbelix.sgjourney_mobs.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class ConstructionPreviewRenderer {
    /**
     * Caps the per-block outlines drawn each frame, since a solid 48×48×48 shape has 110,592
     * blocks.
     */
    private static final int MAX_OUTLINED_BLOCKS = 6000;

    private ConstructionPreviewRenderer() {}

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Only one stage draws, otherwise the boxes would be emitted once per render stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        ConstructionPreviewClient.Preview preview = ConstructionPreviewClient.current();
        Minecraft minecraft = Minecraft.getInstance();
        if (preview == null || minecraft.level == null) return;
        if (!ConstructionPreviewClient.contextValid()) {
            ConstructionPreviewClient.cancel();
            return;
        }
        // Red when any block is in the way, cyan when clear.
        boolean bad = preview.overlapsWorld();
        float red = bad ? 1.0F : 0.18F;
        float green = bad ? 0.28F : 0.92F;
        float blue = bad ? 0.18F : 1.0F;
        PoseStack stack = event.getPoseStack();
        Camera camera = event.getCamera();
        Vec3 cameraPos = camera.getPosition();
        VertexConsumer lines = minecraft.renderBuffers().bufferSource().getBuffer(RenderType.lines());

        stack.pushPose();
        // Boxes are built in world coordinates, so the pose is shifted by the camera position to
        // make them camera-relative.
        stack.translate(-cameraPos.x, -cameraPos.y, -cameraPos.z);
        // max is a block's corner coordinate, so +1 makes the outer box enclose the whole last
        // block.
        LevelRenderer.renderLineBox(stack, lines, new AABB(
                preview.min().getX(), preview.min().getY(), preview.min().getZ(),
                preview.max().getX() + 1.0D, preview.max().getY() + 1.0D, preview.max().getZ() + 1.0D),
                red, green, blue, 0.95F);
        // Skip blocks evenly so at most MAX_OUTLINED_BLOCKS outlines are drawn.
        int stride = Math.max(1, (preview.blocks().size() + MAX_OUTLINED_BLOCKS - 1) / MAX_OUTLINED_BLOCKS);
        // For 12,000 blocks, (12000 + 5999) / 6000 = 2, so every second block is outlined, 6,000
        // boxes; 12,001 gives stride 3 and 4,001 boxes.
        for (int i = 0; i < preview.blocks().size(); i += stride) {
            LevelRenderer.renderLineBox(stack, lines, new AABB(preview.blocks().get(i)), red, green, blue, 0.26F);
        }
        stack.popPose();
    }

    @SubscribeEvent
    public static void renderHud(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        ConstructionPreviewClient.Preview preview = ConstructionPreviewClient.current();
        if (preview == null || minecraft.player == null || minecraft.screen != null || minecraft.options.hideGui) return;

        boolean inRange = ConstructionPreviewClient.placementValid();
        // The range check takes priority: red when placement is invalid, amber when it is valid
        // but overlapping, green otherwise.
        int danger = !inRange ? 0xFFFF5555 : preview.overlapsWorld() ? 0xFFFFC84A : 0xFF55FF77;
        String state = !inRange
                ? "Too far away, invalid height, or unloaded chunk"
                : preview.overlapsWorld() ? "Existing blocks will be skipped" : "Clear to construct";

        GuiGraphics graphics = event.getGuiGraphics();
        // The panel is at most 470 px wide and shrinks to leave a 6 px margin on narrow windows.
        int panelWidth = Math.min(graphics.guiWidth() - 12, 470);
        graphics.fill(6, 6, panelWidth, 62, 0xB0101419);
        graphics.drawString(minecraft.font, preview.shape().label() + "  "
                        + preview.sizeX() + "×" + preview.sizeY() + "×" + preview.sizeZ(),
                14, 13, 0xFF78F5FF, true);
        graphics.drawString(minecraft.font, "Anchor " + preview.anchor().getX() + ", "
                        + preview.anchor().getY() + ", " + preview.anchor().getZ()
                        + "   Rotation " + (preview.rotation() * 90) + "°",
                14, 27, 0xFFFFFFFF, true);
        graphics.drawString(minecraft.font, state, 14, 43, danger, true);

        // The control bar sits 36 px above the bottom edge and leaves at least 216 px free on the
        // right.
        int controlY = graphics.guiHeight() - 36;
        graphics.fill(6, controlY, Math.min(graphics.guiWidth() - 216, 390), graphics.guiHeight() - 8, 0xA0101419);
        graphics.drawString(minecraft.font,
                "Camera Free Flow   Hold Left Alt for cursor   P Controls   X Cancel",
                14, controlY + 9, 0xFF78F5FF, true);
    }
}
