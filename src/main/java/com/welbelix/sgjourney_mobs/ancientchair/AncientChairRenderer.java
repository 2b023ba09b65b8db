/*
 * Draws the chair from a JSON mesh loaded once per renderer instance. The mesh maps group names to
 * flat vertex arrays. Each frame, the renderer turns the mesh to the block's FACING at 1/16 scale
 * and draws the solid groups tinted through three textures. While the entity reports a glow level,
 * it adds full-bright translucent glow groups whose alpha follows that level. The cull box spans
 * the whole structure rather than one block.
 */
package com.welbelix.sgjourney_mobs.ancientchair;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.IOException;
import java.io.InputStream;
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

public final class AncientChairRenderer implements BlockEntityRenderer<AncientChairEntity> {
    private static final ResourceLocation METAL = ResourceLocation.fromNamespaceAndPath(AncientChairRegistration.MODID, "textures/block/ancient_chair_satin_046.png");
    private static final ResourceLocation CRYSTAL = ResourceLocation.fromNamespaceAndPath(AncientChairRegistration.MODID, "textures/block/ancient_chair_crystal_046.png");
    private static final ResourceLocation PANEL = ResourceLocation.fromNamespaceAndPath(AncientChairRegistration.MODID, "textures/block/ancient_chair_panel_046.png");
    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath("wayfarer", "textures/block/thors_hammer_white.png");
    /**
     * Group name to packed vertex floats, ten per vertex; insertion order keeps the file's group
     * order.
     */
    private final Map<String, float[]> mesh = new LinkedHashMap<>();

    public AncientChairRenderer(BlockEntityRendererProvider.Context context) {
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath(AncientChairRegistration.MODID, "models/ancientchair/ancient_chair.mesh.json");
        // A missing mesh resource throws an IOException, which is rethrown below as
        // IllegalStateException, so renderer creation fails.
        try (InputStream stream = Minecraft.getInstance().getResourceManager().getResourceOrThrow(location).open();
             InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // Every top-level key becomes a group, and its array must hold only numbers.
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                JsonArray data = entry.getValue().getAsJsonArray();
                // Four vertices of ten floats make one quad
                if (data.size() % 40 != 0) throw new IOException("Incomplete chair quad");
                float[] vertices = new float[data.size()];
                for (int i = 0; i < vertices.length; i++) vertices[i] = data.get(i).getAsFloat();
                mesh.put(entry.getKey(), vertices);
            }
        } catch (IOException error) {
            throw new IllegalStateException("Cannot load Ancient control chair", error);
        }
    }

    @Override
    public void render(AncientChairEntity chair, float partial, PoseStack poses, MultiBufferSource buffers, int light, int overlay) {
        poses.pushPose();
        // Moves to the block's horizontal centre so the rotation below pivots there.
        poses.translate(0.5D, 0.0D, 0.5D);
        // 180 minus the facing yaw: NORTH (yaw 180) gives 0 degrees, and SOUTH (yaw 0) gives 180.
        poses.mulPose(Axis.YP.rotationDegrees(180.0F - chair.getBlockState().getValue(AncientChairBlock.FACING).toYRot()));
        // Mesh coordinates are in sixteenths of a block.
        poses.scale(0.0625F, 0.0625F, 0.0625F);
        VertexConsumer metal = buffers.getBuffer(RenderType.entityCutoutNoCull(METAL));
        draw("platform", metal, poses.last(), light, 104, 107, 130, 255);
        draw("frame", metal, poses.last(), light, 91, 94, 120, 255);
        draw("ornament", metal, poses.last(), light, 193, 188, 222, 255);
        draw("dark", metal, poses.last(), light, 47, 49, 66, 255);
        draw("cavity", metal, poses.last(), light, 17, 19, 27, 255);
        draw("palm", metal, poses.last(), light, 217, 183, 107, 255);
        draw("panel", buffers.getBuffer(RenderType.entityCutoutNoCull(PANEL)), poses.last(), light, 245, 239, 222, 255);
        draw("glass", buffers.getBuffer(RenderType.entityCutoutNoCull(CRYSTAL)), poses.last(), light, 89, 110, 168, 255);
        float activation = chair.activation(partial);
        // Glow groups are skipped once the fade is effectively off.
        if (activation > 0.002F) {
            double time = chair.getLevel() == null ? 0.0D : (double) chair.getLevel().getGameTime() + partial;
            // Pulse ranges from 0.88 to 1.00, with a period of about 2π / 0.065 ≈ 97 ticks.
            float pulse = (float) (0.94D + 0.06D * Math.sin(time * 0.065D));
            VertexConsumer glow = buffers.getBuffer(RenderType.entityTranslucentEmissive(CRYSTAL));
            // At full activation and peak pulse the glow alpha is 210. palm_glow and glow_core do
            // not pulse and top out at 65 and 190.
            draw("glow", glow, poses.last(), LightTexture.FULL_BRIGHT, 225, 235, 255, (int) (activation * pulse * 210.0F));
            draw("palm_glow", buffers.getBuffer(RenderType.entityTranslucentEmissive(METAL)), poses.last(), LightTexture.FULL_BRIGHT, 255, 211, 115, (int) (activation * 65.0F));
            draw("glow_core", buffers.getBuffer(RenderType.entityTranslucentEmissive(WHITE)), poses.last(), LightTexture.FULL_BRIGHT, 190, 243, 255, (int) (activation * 190.0F));
        }
        poses.popPose();
    }

    // Vertex layout: x, y, z, u, v, normal x, normal y, normal z, shade, alpha
    private void draw(String group, VertexConsumer out, PoseStack.Pose pose, int light, int red, int green, int blue, int alpha) {
        float[] data = mesh.get(group);
        // A group absent from the mesh file is silently not drawn.
        if (data == null) return;
        // RGB is scaled by per-vertex shade and capped at 255, and alpha is scaled by per-vertex
        // alpha: red 104 with shade 0.5 gives 52.
        for (int i = 0; i < data.length; i += 10)
            out.addVertex(pose, data[i], data[i + 1], data[i + 2])
                    .setColor(Math.min(255, (int) (red * data[i + 8])), Math.min(255, (int) (green * data[i + 8])), Math.min(255, (int) (blue * data[i + 8])), (int) (alpha * data[i + 9]))
                    .setUv(data[i + 3], data[i + 4])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(pose, data[i + 5], data[i + 6], data[i + 7]);
    }

    @Override
    public AABB getRenderBoundingBox(AncientChairEntity chair) {
        BlockPos pos = chair.getBlockPos();
        // The box runs two blocks out on each side and three up from the root, a 5 × 3 × 5 volume,
        // so the chair is not culled while part of it is visible.
        return new AABB(pos.getX() - 2.0D, pos.getY(), pos.getZ() - 2.0D, pos.getX() + 3.0D, pos.getY() + 3.0D, pos.getZ() + 3.0D);
    }

    @Override
    public boolean shouldRenderOffScreen(AncientChairEntity chair) {
        // No rendering outside the box above.
        return false;
    }
}
