/*
 * Draws a floating, spinning hologram above the table block: an open book of two tilted
 * translucent pages with outlined edges and a spine strip, a rectangle outline under it and a
 * crossed diamond over it. render sets one pose (block centre, bobbing height, Y rotation) and one
 * translucent buffer, then the three part methods emit geometry in that pose. Every part ends in
 * quadBothSides and vertex, which give all vertices the same colour, light and upward normal,
 * varying only alpha.
 */
package com.welbelix.sgjourney_mobs.client.render;

import com.welbelix.sgjourney_mobs.block_entities.enchanting.GoauldEnchantingTableBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

public class GoauldEnchantingTableRenderer implements BlockEntityRenderer<GoauldEnchantingTableBlockEntity> {
    private static final ResourceLocation HOLOGRAM_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "sgjourney_mobs", "textures/block/goauld_crafting_hologram.png"
    );
    /**
     * Every vertex gets this packed light instead of the packedLight argument, so the hologram's
     * brightness does not follow the light at the block.
     */
    private static final int FULL_BRIGHT = 15728880;

    public GoauldEnchantingTableRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(GoauldEnchantingTableBlockEntity table, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        if (table.getLevel() == null) return;

        // Adding partialTick to the tick count keeps the bob and spin smooth between ticks.
        double time = table.getLevel().getGameTime() + (double) partialTick;
        // Bob stays within ±0.035 blocks, and one cycle takes 2π/0.09, about 70 ticks.
        float bob = (float) Math.sin(time * 0.09F) * 0.035F;

        poseStack.pushPose();
        poseStack.translate(0.5F, 1.24F + bob, 0.5F);
        // Turns 0.8 degrees per tick about the vertical axis; time 500 gives 400, wrapped to 40
        // degrees.
        poseStack.mulPose(Axis.YP.rotationDegrees((float) ((time * 0.8F) % 360.0F)));

        var consumer = bufferSource.getBuffer(RenderType.entityTranslucent(HOLOGRAM_TEXTURE));
        renderBook(poseStack.last(), consumer);
        renderFocusRing(poseStack.last(), consumer);
        renderCrystal(poseStack.last(), consumer);

        poseStack.popPose();
    }

    private static void renderBook(PoseStack.Pose pose, VertexConsumer consumer) {
        // Left page slopes from its outer edge at x -0.38, y 0.10 down to the spine at x 0, y 0,
        // narrowing from z ±0.22 to ±0.18; the next quad mirrors it.
        quadBothSides(consumer, pose,
                -0.38F, 0.10F, -0.22F,
                 0.00F, 0.00F, -0.18F,
                 0.00F, 0.00F,  0.18F,
                -0.38F, 0.10F,  0.22F,
                118);
        quadBothSides(consumer, pose,
                0.00F, 0.00F, -0.18F,
                0.38F, 0.10F, -0.22F,
                0.38F, 0.10F,  0.22F,
                0.00F, 0.00F,  0.18F,
                118);
        // Outlines sit at y 0.115, just above the pages' highest edge at 0.10, and are more opaque
        // than the pages (205 against 118).
        lineBox(consumer, pose, -0.37F, -0.01F, -0.21F, 0.21F, 0.115F, 205);
        lineBox(consumer, pose,  0.01F,  0.37F, -0.21F, 0.21F, 0.115F, 205);
        horizontalQuad(consumer, pose, -0.012F, 0.012F, -0.19F, 0.19F, 0.025F, 235);
    }

    private static void renderFocusRing(PoseStack.Pose pose, VertexConsumer consumer) {
        lineBox(consumer, pose, -0.47F, 0.47F, -0.34F, 0.34F, -0.10F, 150);
    }

    private static void renderCrystal(PoseStack.Pose pose, VertexConsumer consumer) {
        // Two diamonds at right angles, one in the XY plane and one in the ZY plane, so the
        // crystal keeps a visible shape as it spins.
        diamond(consumer, pose, true, 0.34F, 0.13F, 218);
        diamond(consumer, pose, false, 0.34F, 0.13F, 218);
    }

    private static void diamond(VertexConsumer consumer, PoseStack.Pose pose, boolean alongX,
                                float centerY, float radius, int alpha) {
        // Only one of ax and az is non-zero; the X-aligned diamond here has corners (0,0.47,0),
        // (0.13,0.34,0), (0,0.21,0) and (-0.13,0.34,0).
        float ax = alongX ? radius : 0.0F;
        float az = alongX ? 0.0F : radius;
        quadBothSides(consumer, pose,
                0.0F, centerY + radius, 0.0F,
                ax, centerY, az,
                0.0F, centerY - radius, 0.0F,
                -ax, centerY, -az,
                alpha);
    }

    // Outlines a rectangle with four thin flat strips at height y
    private static void lineBox(VertexConsumer consumer, PoseStack.Pose pose,
                                float minX, float maxX, float minZ, float maxZ, float y, int alpha) {
        // Half-width: each strip is 0.016 wide, centred on its edge.
        float width = 0.008F;
        horizontalQuad(consumer, pose, minX, maxX, minZ - width, minZ + width, y, alpha);
        horizontalQuad(consumer, pose, minX, maxX, maxZ - width, maxZ + width, y, alpha);
        horizontalQuad(consumer, pose, minX - width, minX + width, minZ, maxZ, y, alpha);
        horizontalQuad(consumer, pose, maxX - width, maxX + width, minZ, maxZ, y, alpha);
    }

    private static void horizontalQuad(VertexConsumer consumer, PoseStack.Pose pose,
                                       float minX, float maxX, float minZ, float maxZ, float y, int alpha) {
        quadBothSides(consumer, pose,
                minX, y, maxZ,
                maxX, y, maxZ,
                maxX, y, minZ,
                minX, y, minZ,
                alpha);
    }

    // Emits the quad in both windings so it is visible from either side
    private static void quadBothSides(VertexConsumer consumer, PoseStack.Pose pose,
                                      float x1, float y1, float z1,
                                      float x2, float y2, float z2,
                                      float x3, float y3, float z3,
                                      float x4, float y4, float z4,
                                      int alpha) {
        // Each run of four vertices forms one quad in the entity translucent render type, with UVs
        // mapping the whole texture onto the corners.
        vertex(consumer, pose, x1, y1, z1, 0.0F, 0.0F, alpha);
        vertex(consumer, pose, x2, y2, z2, 1.0F, 0.0F, alpha);
        vertex(consumer, pose, x3, y3, z3, 1.0F, 1.0F, alpha);
        vertex(consumer, pose, x4, y4, z4, 0.0F, 1.0F, alpha);

        // The same corners in reverse order flip the winding, giving the back face with matching
        // UVs.
        vertex(consumer, pose, x4, y4, z4, 0.0F, 1.0F, alpha);
        vertex(consumer, pose, x3, y3, z3, 1.0F, 1.0F, alpha);
        vertex(consumer, pose, x2, y2, z2, 1.0F, 0.0F, alpha);
        vertex(consumer, pose, x1, y1, z1, 0.0F, 0.0F, alpha);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose,
                               float x, float y, float z, float u, float v, int alpha) {
        // RGB is fixed and only alpha varies between parts; the normal always points up in the
        // pose's frame, whichever way the quad faces.
        consumer.addVertex(pose, x, y, z)
                .setColor(255, 196, 74, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT)
                .setNormal(pose, 0.0F, 1.0F, 0.0F);
    }

    @Override
    public AABB getRenderBoundingBox(GoauldEnchantingTableBlockEntity blockEntity) {
        // Reaches one block past the table on each horizontal side and 2.5 blocks up; the
        // crystal's top is at most about 1.24 + 0.035 + 0.47 = 1.745.
        BlockPos pos = blockEntity.getBlockPos();
        return new AABB(pos.getX() - 1.0, pos.getY(), pos.getZ() - 1.0,
                pos.getX() + 2.0, pos.getY() + 2.5, pos.getZ() + 2.0);
    }
}
