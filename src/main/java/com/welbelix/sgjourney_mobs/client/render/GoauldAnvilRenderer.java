package com.welbelix.sgjourney_mobs.client.render;

import com.welbelix.sgjourney_mobs.block_entities.anvil.GoauldAnvilBlockEntity;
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

/**
 * Floats a slowly turning hologram gauge over the anvil that shows its stored energy, in the same
 * amber hologram as the crafting and enchanting tables. An empty anvil shows only the frame.
 */
public class GoauldAnvilRenderer implements BlockEntityRenderer<GoauldAnvilBlockEntity> {
    private static final ResourceLocation HOLOGRAM_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/block/goauld_crafting_hologram.png");
    /**
     * Block and sky light are both packed at 15, so the hologram ignores world lighting.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    private static final float HALF_WIDTH = 0.36F;
    private static final float HALF_HEIGHT = 0.045F;
    private static final float ROTATION_DEGREES_PER_TICK = 0.75F;

    public GoauldAnvilRenderer(BlockEntityRendererProvider.Context ignored) {
    }

    @Override
    public void render(GoauldAnvilBlockEntity anvil, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight, int packedOverlay) {
        // The animation runs on game time, which needs a level.
        if (anvil.getLevel() == null) {
            return;
        }

        double age = anvil.getLevel().getGameTime() + (double) partialTicks;
        // A gentle bob of ±0.02 blocks, period about 2π / 0.07 ≈ 90 ticks.
        float hover = (float) Math.sin(age * 0.07F) * 0.02F;
        // Fraction of the 1,000,000 FE capacity; 250,000 FE fills a quarter.
        float fill = anvil.getMaxEnergyStored() <= 0 ? 0.0F
                : Math.min(1.0F, anvil.getEnergyStored() / (float) anvil.getMaxEnergyStored());
        // Brighter once there is enough stored for a repair.
        int glow = anvil.getEnergyStored() >= GoauldAnvilBlockEntity.MIN_REPAIR_ENERGY ? 210 : 120;

        poseStack.pushPose();
        poseStack.translate(0.5F, 1.35F + hover, 0.5F);
        poseStack.mulPose(Axis.YP.rotationDegrees((float) ((age * ROTATION_DEGREES_PER_TICK) % 360.0F)));

        VertexConsumer vertices = buffer.getBuffer(RenderType.entityTranslucent(HOLOGRAM_TEXTURE));
        PoseStack.Pose pose = poseStack.last();
        // Dim backing across the whole gauge, drawn on both faces so it reads from either side.
        panel(vertices, pose, -HALF_WIDTH - 0.02F, HALF_WIDTH + 0.02F, -HALF_HEIGHT - 0.02F, HALF_HEIGHT + 0.02F, 0.0F, 50);
        // Frame lines above and below.
        panel(vertices, pose, -HALF_WIDTH - 0.02F, HALF_WIDTH + 0.02F, HALF_HEIGHT + 0.012F, HALF_HEIGHT + 0.02F, 0.002F, 200);
        panel(vertices, pose, -HALF_WIDTH - 0.02F, HALF_WIDTH + 0.02F, -HALF_HEIGHT - 0.02F, -HALF_HEIGHT - 0.012F, 0.002F, 200);
        if (fill > 0.0F) {
            // The fill grows from the left end of the gauge.
            float right = -HALF_WIDTH + HALF_WIDTH * 2.0F * fill;
            panel(vertices, pose, -HALF_WIDTH, right, -HALF_HEIGHT, HALF_HEIGHT, 0.004F, glow);
        }
        poseStack.popPose();
    }

    /**
     * A quad in the local XY plane at depth z, with its mirror just behind it so it shows from
     * both sides.
     */
    private static void panel(VertexConsumer vertices, PoseStack.Pose pose, float minX, float maxX, float minY,
                              float maxY, float z, int alpha) {
        vertex(vertices, pose, minX, minY, z, 0.0F, 1.0F, 1.0F, alpha);
        vertex(vertices, pose, maxX, minY, z, 1.0F, 1.0F, 1.0F, alpha);
        vertex(vertices, pose, maxX, maxY, z, 1.0F, 0.0F, 1.0F, alpha);
        vertex(vertices, pose, minX, maxY, z, 0.0F, 0.0F, 1.0F, alpha);

        vertex(vertices, pose, maxX, minY, -z, 1.0F, 1.0F, -1.0F, alpha);
        vertex(vertices, pose, minX, minY, -z, 0.0F, 1.0F, -1.0F, alpha);
        vertex(vertices, pose, minX, maxY, -z, 0.0F, 0.0F, -1.0F, alpha);
        vertex(vertices, pose, maxX, maxY, -z, 1.0F, 0.0F, -1.0F, alpha);
    }

    private static void vertex(VertexConsumer vertices, PoseStack.Pose pose, float x, float y, float z, float u,
                               float v, float nz, int alpha) {
        vertices.addVertex(pose, x, y, z)
                .setColor(255, 196, 74, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT)
                .setNormal(pose, 0.0F, 0.0F, nz);
    }

    @Override
    public AABB getRenderBoundingBox(GoauldAnvilBlockEntity anvil) {
        BlockPos pos = anvil.getBlockPos();
        // The gauge floats about 1.35 above the block floor.
        return new AABB(pos).expandTowards(0.0D, 1.0D, 0.0D);
    }
}
