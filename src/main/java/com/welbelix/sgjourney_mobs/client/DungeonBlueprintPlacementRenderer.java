/*
 * Draws a client-side preview of the pending blueprint placement held by
 * DungeonBlueprintPlacementClient. In the world it outlines the whole bounding box and, when
 * showBlocks() is set, each block of the blueprint. On the HUD it shows a panel with the structure
 * name, origin, rotation, mirror, status text and control hints. Both handlers read
 * DungeonBlueprintPlacementClient.current() on every frame and do nothing when it is null. The
 * preview status picks the colours for both: teal-green for CLEAR, red for INVALID, and amber for
 * anything else. The world pass also cancels the placement when placementContextIsValid() fails.
 */
package com.welbelix.sgjourney_mobs.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class DungeonBlueprintPlacementRenderer {
    /**
     * Caps the per-block outlines drawn each frame; larger blueprints are sampled with a stride
     * instead of drawn in full.
     */
    private static final int MAX_RENDERED_BLOCKS = 12_000;

    private DungeonBlueprintPlacementRenderer() {
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // RenderLevelStageEvent fires once per render stage, so without this check the outlines
        // would be submitted several times per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        DungeonBlueprintPlacementClient.Placement placement = DungeonBlueprintPlacementClient.current();
        Minecraft minecraft = Minecraft.getInstance();
        if (placement == null || minecraft.level == null) {
            return;
        }
        // This calls cancel() rather than just skipping the draw, so a preview whose context no
        // longer holds is ended here on the first frame the check fails.
        if (!DungeonBlueprintPlacementClient.placementContextIsValid()) {
            DungeonBlueprintPlacementClient.cancel();
            return;
        }

        DungeonBlueprintPlacementClient.PreviewStatus status = placement.status();
        // CLEAR gives (0.25, 0.80, 0.45), INVALID gives (1.0, 0.20, 0.15), and any other status
        // gives (1.0, 0.80, 0.15).
        float red = status == DungeonBlueprintPlacementClient.PreviewStatus.CLEAR ? 0.25F : 1.0F;
        float green = status == DungeonBlueprintPlacementClient.PreviewStatus.INVALID ? 0.20F : 0.80F;
        float blue = status == DungeonBlueprintPlacementClient.PreviewStatus.CLEAR ? 0.45F : 0.15F;

        PoseStack poseStack = event.getPoseStack();
        Camera camera = event.getCamera();
        Vec3 cameraPos = camera.getPosition();
        VertexConsumer lines = minecraft.renderBuffers().bufferSource().getBuffer(RenderType.lines());
        poseStack.pushPose();
        // The boxes below are built in absolute world coordinates, so the pose is shifted by the
        // negative camera position to make them camera-relative.
        poseStack.translate(-cameraPos.x, -cameraPos.y, -cameraPos.z);

        DungeonBlueprintPlacementClient.Bounds bounds = placement.bounds();
        // Bounds max is an inclusive block position, so 1 is added to cover the far block's full
        // cube; min (0,64,0) and max (2,66,2) give a box from 0 to 3 on each axis, which is 3
        // blocks per side.
        LevelRenderer.renderLineBox(poseStack, lines,
                new AABB(bounds.min().getX(), bounds.min().getY(), bounds.min().getZ(),
                        bounds.max().getX() + 1.0D, bounds.max().getY() + 1.0D, bounds.max().getZ() + 1.0D),
                red, green, blue, 1.0F);

        if (placement.showBlocks()) {
            // Skip blocks evenly so no more than MAX_RENDERED_BLOCKS outlines are drawn.
            int stride = Math.max(1, (placement.blocks().size() + MAX_RENDERED_BLOCKS - 1) / MAX_RENDERED_BLOCKS);
            // The stride is a ceiling division: 30,000 blocks give (30000 + 11999) / 12000 = 3, so
            // indices 0, 3, 6 and so on are drawn, 10,000 outlines in all. An empty list gives
            // stride 1 and no iterations.
            for (int index = 0; index < placement.blocks().size(); index += stride) {
                BlockPos local = placement.blocks().get(index);
                // Block entries are stored relative to the blueprint, and worldPos maps each one
                // to the world position it is boxed at.
                BlockPos world = placement.worldPos(local);
                // The 0.32 alpha keeps block outlines fainter than the fully opaque bounding box.
                LevelRenderer.renderLineBox(poseStack, lines, new AABB(world), red, green, blue, 0.32F);
            }
        }
        // Balances the pushPose above so later render stages get the original pose back.
        poseStack.popPose();
    }

    @SubscribeEvent
    public static void renderHud(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        DungeonBlueprintPlacementClient.Placement placement = DungeonBlueprintPlacementClient.current();
        // The HUD is hidden while any screen is open and when the GUI is hidden, even if a
        // placement is active.
        if (placement == null || minecraft.player == null || minecraft.screen != null || minecraft.options.hideGui) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        DungeonBlueprintPlacementClient.PreviewStatus status = placement.status();
        // These are ARGB colours: green for CLEAR, amber for OVERLAP, and red for every other
        // status.
        int statusColor = status == DungeonBlueprintPlacementClient.PreviewStatus.CLEAR ? 0xFF55FF77
                : status == DungeonBlueprintPlacementClient.PreviewStatus.OVERLAP ? 0xFFFFC84A
                : 0xFFFF5555;
        // The top panel's right edge is the smaller of 470 and 12 px short of the GUI width; on a
        // 400 px GUI it ends at 388.
        int topWidth = Math.min(graphics.guiWidth() - 12, 470);
        graphics.fill(6, 6, topWidth, 62, 0xB0101419);
        graphics.drawString(minecraft.font, placement.structureName(), 14, 13, 0xFFFFD04A, true);
        graphics.drawString(minecraft.font, "Origin " + placement.origin().getX() + ", " + placement.origin().getY() + ", "
                + placement.origin().getZ() + "   Rotation " + placement.rotationName() + "   Mirror "
                + placement.mirrorName(), 14, 27, 0xFFFFFFFF, true);
        graphics.drawString(minecraft.font,
                status == DungeonBlueprintPlacementClient.PreviewStatus.CLEAR ? "Clear to paste"
                        : status == DungeonBlueprintPlacementClient.PreviewStatus.OVERLAP
                        ? "Overlaps existing blocks (paste is allowed)"
                        : "Invalid height or unloaded boundary chunk",
                14, 43, statusColor, true);

        // The hint panel is 28 px tall and ends 8 px above the bottom edge. Its right edge stays
        // at least 216 px from the screen's right side, which leaves room for the button.
        int bottom = graphics.guiHeight() - 8;
        int panelTop = bottom - 28;
        graphics.fill(6, panelTop, Math.min(graphics.guiWidth() - 216, 390), bottom, 0xA0101419);
        graphics.drawString(
                minecraft.font,
                "Camera Free Flow   Hold Left Alt for cursor   X Cancel",
                14,
                panelTop + 9,
                0xFFFFD04A,
                true);

        // The button is 196 px wide starting 206 px from the right, so it ends 10 px from the
        // edge. It is only drawn here; nothing in this handler reacts to clicks, and [P] is the
        // key hint.
        int buttonX = graphics.guiWidth() - 206;
        int buttonY = graphics.guiHeight() - 34;
        graphics.fill(buttonX, buttonY, buttonX + 196, buttonY + 20, 0xFF4A3620);
        // The inner fill is inset by 1 px on each side, which leaves a dark 1 px border from the
        // first fill.
        graphics.fill(buttonX + 1, buttonY + 1, buttonX + 195, buttonY + 19, 0xFF9A6B25);
        graphics.drawCenteredString(
                minecraft.font,
                "Return to Placement Mode [P]",
                buttonX + 98,
                buttonY + 6,
                0xFFFFFFFF);
    }
}
