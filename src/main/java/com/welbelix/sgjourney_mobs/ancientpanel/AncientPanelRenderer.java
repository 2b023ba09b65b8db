/*
 * Draws the control panel block entity from a quad mesh that is read once, when the renderer is
 * built, from a JSON resource of named vertex groups. The constructor turns each group into a flat
 * float array, and render places the origin at the block's floor centre, turns it by the block's
 * facing and scales it. It then passes the "body" and "keys" groups, plus "glow" when the block
 * state is lit, to draw, which emits one vertex per eight floats. The render bounding box is
 * widened to cover the neighbouring cells of the panel.
 */
package com.welbelix.sgjourney_mobs.ancientpanel;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

public final class AncientPanelRenderer implements BlockEntityRenderer<AncientPanelEntity> {
    private static ResourceLocation asset(String path) {
        return ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", path);
    }

    private static final ResourceLocation BODY = asset("textures/block/ancient_control_panel.png");
    private static final ResourceLocation KEYS = asset("textures/block/ancient_control_panel_keys.png");
    private static final ResourceLocation GLOW = asset("textures/block/ancient_control_panel_glow.png");

    /**
     * Group name to flat vertex data, kept in JSON order; each array's length is checked at load
     * to be a multiple of 32, so draw never reads past a vertex.
     */
    private final Map<String, float[]> mesh = new LinkedHashMap<>();

    public AncientPanelRenderer(BlockEntityRendererProvider.Context context) {
        // Loading happens in the constructor, and a read failure is rethrown as
        // IllegalStateException, so the renderer cannot be built without its mesh.
        try (var stream = Minecraft.getInstance().getResourceManager()
                .getResourceOrThrow(asset("models/ancientpanel/control_panel.mesh.json")).open();
                var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            var root = JsonParser.parseReader(reader).getAsJsonObject();
            for (var e : root.entrySet()) {
                var array = e.getValue().getAsJsonArray();
                // Each quad is 4 vertices of 8 floats
                if (array.size() % 32 != 0) {
                    throw new IllegalStateException("Incomplete panel quad");
                }
                var vertices = new float[array.size()];
                for (int i = 0; i < vertices.length; i++) {
                    vertices[i] = array.get(i).getAsFloat();
                }
                mesh.put(e.getKey(), vertices);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load Ancient control panel", e);
        }
    }

    @Override
    public void render(
            AncientPanelEntity be,
            float partial,
            PoseStack stack,
            MultiBufferSource buffers,
            int light,
            int overlay) {
        stack.pushPose();
        // Centring on x and z before rotating makes the turn pivot on the block's vertical axis
        // rather than its corner.
        stack.translate(0.5D, 0.0D, 0.5D);
        // The yaw is 180 minus the facing's rotation: a facing with yRot 0 (south) turns 180
        // degrees, and one with yRot 180 (north) is not turned.
        stack.mulPose(Axis.YP.rotationDegrees(180.0F
                - be.getBlockState().getValue(AncientPanelBlock.FACING).toYRot()));
        // One mesh unit becomes 1/16 block in x and y but 1/8 in z, the same doubled depth that
        // AncientPanelStructure applies to its collision boxes.
        stack.scale(0.0625F, 0.0625F, 0.125F);
        // Body and keys take the world light passed in and a full 255 tint, so they darken with
        // their surroundings.
        draw("body", buffers.getBuffer(RenderType.entityCutoutNoCull(BODY)), stack.last(),
                light, 255);
        draw("keys", buffers.getBuffer(RenderType.entityCutoutNoCull(KEYS)), stack.last(),
                light, 255);
        if (be.getBlockState().getValue(AncientPanelBlock.LIT)) {
            // Glow ignores world light by using full brightness, uses tint 230 so it is slightly
            // dimmed, and is drawn only while the block state's LIT value is true.
            draw("glow", buffers.getBuffer(RenderType.entityTranslucentEmissive(GLOW)),
                    stack.last(), LightTexture.FULL_BRIGHT, 230);
        }
        stack.popPose();
    }

    private void draw(
            String group,
            VertexConsumer out,
            PoseStack.Pose pose,
            int light,
            int tint) {
        float[] verts = mesh.get(group);
        // A group missing from the mesh is skipped silently, so a file without "glow" simply draws
        // nothing when lit.
        if (verts == null) {
            return;
        }
        // Vertex layout: x, y, z, u, v, nx, ny, nz
        for (int i = 0; i < verts.length; i += 8) {
            // Both the position and the normal go through the pose, so the facing rotation and the
            // scale also reach the lighting normals.
            out.addVertex(pose, verts[i], verts[i + 1], verts[i + 2])
                    .setColor(tint, tint, tint, 255)
                    .setUv(verts[i + 3], verts[i + 4])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(pose, verts[i + 5], verts[i + 6], verts[i + 7]);
        }
    }

    @Override
    public AABB getRenderBoundingBox(AncientPanelEntity be) {
        BlockPos pos = be.getBlockPos();
        // The box runs from one block before the anchor to two blocks after it in x and z, and two
        // blocks up, covering the 3x3x2 footprint so the model is not culled while the anchor
        // itself is off screen.
        return new AABB(
                pos.getX() - 1, pos.getY(), pos.getZ() - 1,
                pos.getX() + 2, pos.getY() + 2, pos.getZ() + 2);
    }

    @Override
    public boolean shouldRenderOffScreen(AncientPanelEntity be) {
        return false;
    }
}
