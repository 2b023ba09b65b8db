/*
 * Draws the device each frame from AntiPriorGeometry's prebuilt faces. Every face is drawn once
 * under world light with the iron block texture; when the block is ENABLED, faces with an LED
 * index are drawn again into an emissive translucent buffer at full brightness, colored by the
 * chase strength for the current game tick.
 */
package com.welbelix.sgjourney_mobs.antiprior;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public final class AntiPriorRenderer implements BlockEntityRenderer<AntiPriorEntity> {
    private static final ResourceLocation METAL = ResourceLocation.withDefaultNamespace("textures/block/iron_block.png");

    public AntiPriorRenderer(BlockEntityRendererProvider.Context context) { }
    @Override
    public void render(AntiPriorEntity device, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        pose.pushPose();
        // The geometry is centered on the origin, so this moves it to the block's center while the
        // base stays on the block floor.
        pose.translate(.5, 0, .5);
        VertexConsumer body = buffers.getBuffer(RenderType.entitySolid(METAL));
        for (AntiPriorGeometry.Part part : AntiPriorGeometry.PARTS) draw(part, part.color(), pose, body, light);
        if (device.getBlockState().getValue(AntiPriorBlock.ENABLED)) {
            long tick = device.getLevel() == null ? 0 : device.getLevel().getGameTime();
            VertexConsumer leds = buffers.getBuffer(RenderType.entityTranslucentEmissive(METAL));
            for (AntiPriorGeometry.Part part : AntiPriorGeometry.PARTS) {
                if (part.led() < 0) continue;
                int strength = AntiPriorGeometry.strength(part.led(), tick);
                // Strength 255 gives red 63, green 191, blue 255, so the tail keeps the same blue
                // tint and only fades toward black.
                if (strength > 0) draw(part, strength / 4 << 16 | strength * 3 / 4 << 8 | strength, pose, leds, LightTexture.FULL_BRIGHT);
            }
        }
        pose.popPose();
    }

    private static void draw(AntiPriorGeometry.Part part, int color, PoseStack pose, VertexConsumer out, int light) {
        float[] a = part.vertices();
        // Walks the eight-float stride, sending four vertices per face with alpha fixed at 255.
        for (int i = 0; i < a.length; i += 8)
            out.addVertex(pose.last(), a[i], a[i + 1], a[i + 2])
                    .setColor(color >> 16 & 255, color >> 8 & 255, color & 255, 255)
                    .setUv(a[i + 3], a[i + 4]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(pose.last(), a[i + 5], a[i + 6], a[i + 7]);
    }
}
