/*
 * Draws a terrain device's monitor face in the world, for non-scanner devices, from the origin
 * block of the monitor only. Each frame it reads the client-side view for the block position and
 * draws one of three things: a character terminal (mode 1), a grid of wall tiles (mode 3), or a
 * single map texture. It first sets up a pose that maps a canvas of 256 units per monitor block
 * onto the block face. All drawing goes through quad and vertex, which emit full-bright textured
 * quads.
 */
package com.welbelix.sgjourney_mobs.terrain;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

public final class TerrainRenderer implements BlockEntityRenderer<TerrainDevice> {
    private static final ResourceLocation WHITE = ResourceLocation.withDefaultNamespace("textures/block/white_concrete.png");

    public TerrainRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * Matches the 96-block distance check in render, so the monitor stays visible out to the range
     * where it is actually drawn.
     */
    @Override
    public int getViewDistance() {
        return 96;
    }

    @Override
    public void render(TerrainDevice device, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        if (device.scanner()) return;
        // A multi-block monitor is drawn once, by its origin block; any other member block whose
        // origin is elsewhere draws nothing.
        if (device.monitorOrigin != null && !device.monitorOrigin.equals(device.getBlockPos())) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !TerrainDevice.near(mc.player, device.getBlockPos(), 96.0)) return;
        TerrainClient.View view = TerrainClient.view(device.getBlockPos(), false);
        if (!view.received) return;

        pose.pushPose();
        pose.translate(0.5, 0.5, 0.5);
        // An upward-facing block lies flat, so it is tilted 90° about X; any other facing is
        // turned about Y to face outward. The rotation is done about the block centre, hence the
        // translate before and after.
        if (TerrainBlock.facing(device.getBlockState()) == Direction.UP) {
            pose.mulPose(Axis.XP.rotationDegrees(90.0f));
        } else {
            pose.mulPose(Axis.YP.rotationDegrees(180.0f - TerrainBlock.facing(device.getBlockState()).toYRot()));
        }
        pose.translate(-0.5, -0.5, -0.5);
        // Removes a 3/16-block margin from each monitor dimension. For a 2-wide monitor, width is
        // 2 − 0.1875 = 1.8125 blocks.
        float width = device.monitorWidth - 3.0f / 16.0f;
        float height = device.monitorHeight - 3.0f / 16.0f;
        // Starts the canvas 14.5/16 into the origin block, slightly off the face. The negative X
        // and Y scale then runs it backwards across the monitor, so 256 canvas units equal one
        // block minus the margin share. For a 2-wide monitor, 512 units span 1.8125 blocks.
        pose.translate(0.90625, 0.90625, -0.002);
        pose.scale(-width / (device.monitorWidth * 256.0f), -height / (device.monitorHeight * 256.0f), 0.0031738281f);

        int mode = view.data.getInt("mode");
        if (mode == 1) {
            terminal(view.terminal, pose, buffers, overlay);
        } else if (mode == 3) {
            float w = device.monitorWidth * 256f, h = device.monitorHeight * 256f;
            quad(buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE)), pose, 0, 0, w, h, TerrainWallCanvas.BACKGROUND, overlay);
            int columns = view.data.getInt("monitorWidth"), rows = view.data.getInt("monitorHeight");
            // Tile indices are laid out by the server's column count, so a size mismatch would
            // place tiles wrongly. In that case only the background is kept, and the pose pushed
            // above must still be popped before returning.
            if (columns != device.monitorWidth || rows != device.monitorHeight) {
                pose.popPose();
                return;
            }
            pose.pushPose();
            pose.translate(0, 0, -0.1f);
            for (var texture : view.wallTextures.entrySet()) {
                // Tiles are numbered row-major. With 3 columns, key 4 lands at x = 256, y = 256.
                int x = texture.getKey() % columns * 256, y = texture.getKey() / columns * 256;
                quad(buffers.getBuffer(RenderType.entityCutoutNoCull(texture.getValue().location())), pose,
                        x, y, x + 256, y + 256, 0xffffffff, overlay);
            }
            pose.popPose();
        } else if (view.texture != null) {
            float w = device.monitorWidth * 256f, h = device.monitorHeight * 256f;
            quad(buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE)), pose, 0, 0, w, h, 0xFF080D12, overlay);
            pose.pushPose();
            pose.translate(0, 0, -0.1f);
            // Keeps the map physically square on a non-square monitor. For a 2×1 monitor: width
            // 1.8125, height 0.8125 and w 512 give mapWidth = 0.8125 × 512 / 1.8125 ≈ 229.5 units
            // and mapHeight = 256, centred horizontally.
            float physicalSide = Math.min(width, height), mapWidth = physicalSide * w / width, mapHeight = physicalSide * h / height;
            quad(buffers.getBuffer(RenderType.entityCutoutNoCull(view.texture)), pose,
                    (w - mapWidth) / 2, (h - mapHeight) / 2, (w + mapWidth) / 2, (h + mapHeight) / 2, 0xffffffff, overlay);
            pose.popPose();
        }
        pose.popPose();
    }

    @Override
    public boolean shouldRenderOffScreen(TerrainDevice device) {
        return !device.scanner();
    }

    private static void terminal(TerrainTerminal terminal, PoseStack pose, MultiBufferSource buffers, int overlay) {
        // Draws three layers: the default background over the whole canvas, then each cell whose
        // colour differs from it, then glyphs and the cursor on a layer offset toward the viewer.
        var out = buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE));
        pose.pushPose();
        pose.translate(0, 0, 0.05f);
        quad(out, pose, 0, 0, terminal.canvasWidth, terminal.canvasHeight, 0xff000000 | terminal.palette[terminal.background], overlay);
        pose.popPose();
        // Cells are 8×9 font units, enlarged by twice the terminal scale.
        float s = (float) (terminal.scale * 2.0);
        for (int row = 0; row < terminal.height; row++) for (int col = 0; col < terminal.width; col++) {
            int i = row * terminal.width + col;
            // Masking with 15 keeps every palette lookup within 16 entries; the alpha bits are
            // forced opaque.
            if ((terminal.bg[i] & 15) != terminal.background) quad(out, pose, col * 8 * s, row * 9 * s, (col + 1) * 8 * s, (row + 1) * 9 * s,
                    0xff000000 | terminal.palette[terminal.bg[i] & 15], overlay);
        }
        pose.pushPose();
        pose.translate(0, 0, -0.1f);
        pose.scale(s, s, 1.0f);
        Font font = Minecraft.getInstance().font;
        for (int row = 0; row < terminal.height; row++) for (int col = 0; col < terminal.width; col++) {
            int i = row * terminal.width + col;
            if (terminal.text[i] != ' ') font.drawInBatch(String.valueOf(terminal.text[i]), col * 8, row * 9,
                    0xff000000 | terminal.palette[terminal.fg[i] & 15], false, pose.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
        }
        // The cursor blinks on and off every 500 ms. Cursor coordinates are 1-based and it is
        // drawn only when inside the grid.
        if (terminal.blink && System.currentTimeMillis() / 500L % 2 == 0 && terminal.x >= 1 && terminal.x <= terminal.width && terminal.y >= 1 && terminal.y <= terminal.height)
            font.drawInBatch("_", (terminal.x - 1) * 8, (terminal.y - 1) * 9, 0xff000000 | terminal.palette[terminal.foreground],
                    false, pose.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
        pose.popPose();
    }

    private static void quad(VertexConsumer out, PoseStack pose, float x, float y, float right, float bottom, int color, int overlay) {
        // Vertices go top-left, bottom-left, bottom-right, top-right, with UVs spanning the whole
        // texture.
        vertex(out, pose, x, y, 0f, 0f, color, overlay);
        vertex(out, pose, x, bottom, 0f, 1f, color, overlay);
        vertex(out, pose, right, bottom, 1f, 1f, color, overlay);
        vertex(out, pose, right, y, 1f, 0f, color, overlay);
    }

    private static void vertex(VertexConsumer out, PoseStack pose, float x, float y, float u, float v, int color, int overlay) {
        // Light is always full-bright, so the screen ignores world lighting. The normal points
        // along −Z of the current pose.
        out.addVertex(pose.last(), x, y, 0f).setColor(color).setUv(u, v).setOverlay(overlay)
                .setLight(LightTexture.FULL_BRIGHT).setNormal(pose.last(), 0f, 0f, -1f);
    }
}
