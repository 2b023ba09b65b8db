/*
 * Draws a map anchor's block entity. The pose is moved to the block centre, turned by the block's
 * facing and scaled to sixteenths of a block, so the geometry tables are in pixel units. The board
 * draws the GalaxyMapGeometry surfaces with the iron block texture and then a flat chart quad; the
 * tall window draws the GalaxyWindowGeometry surfaces in two translucent passes. The render box is
 * widened to cover the whole multi-block and off-screen rendering is enabled.
 */
package com.welbelix.sgjourney_mobs.galaxymap;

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

public final class GalaxyMapRenderer implements BlockEntityRenderer<GalaxyMapEntity> {
    private static final ResourceLocation METAL = ResourceLocation.withDefaultNamespace("textures/block/iron_block.png");
    private static final ResourceLocation CHART = ResourceLocation.fromNamespaceAndPath(
            GalaxyMapRegistration.MODID, "textures/block/galaxy_status_chart.png");
    private static final ResourceLocation WINDOW_CHART = ResourceLocation.fromNamespaceAndPath(
            GalaxyMapRegistration.MODID, "textures/block/galaxy_status_window_chart.png");

    private static final ResourceLocation WINDOW_EDGE = ResourceLocation.fromNamespaceAndPath(
            GalaxyMapRegistration.MODID, "textures/block/galaxy_status_window_edge.png");
    /**
     * True only when the entity's block is a GalaxyMapBlock that reports itself as tall.
     */
    private static boolean tall(GalaxyMapEntity board) {
        return board.getBlockState().getBlock() instanceof GalaxyMapBlock block && block.isTall();
    }

    /**
     * Each row is x, y, u, v in pixels; x runs from 22.3 to -22.3, about 2.8 blocks wide, and the
     * z of 5.28 is added in render.
     */
    private static final float[][] CHART_VERTICES = {
        {22.3F, 30.98F, 0.0F, 0.0F}, {22.3F, 1.02F, 0.0F, 1.0F},
        {-22.3F, 1.02F, 1.0F, 1.0F}, {-22.3F, 30.98F, 1.0F, 0.0F}
    };

    public GalaxyMapRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(GalaxyMapEntity board, float partial, PoseStack stack, MultiBufferSource buffers, int light, int overlay) {
        stack.pushPose();
        stack.translate(0.5D, 0.0D, 0.5D);
        // Direction.toYRot gives north 180 and south 0, so a north-facing board turns by 0 degrees
        // and a south-facing one by 180.
        stack.mulPose(Axis.YP.rotationDegrees(180F - board.getBlockState().getValue(GalaxyMapBlock.FACING).toYRot()));
        // The scale comes after the translate and rotate, so the half-block offset stays in block
        // units.
        stack.scale(1F / 16F, 1F / 16F, 1F / 16F);

        // The window path pops its pose before returning so the stack stays balanced.
        if (tall(board)) {
            renderWindow(stack, buffers, light);
            stack.popPose();
            return;
        }

        VertexConsumer opaque = buffers.getBuffer(RenderType.entityCutoutNoCull(METAL));
        for (GalaxyMapGeometry.Surface surface : GalaxyMapGeometry.SURFACES) {
            float[] vertex = surface.vertices();
            // Each vertex takes 8 floats: position x, y, z, then u, v, then normal x, y, z.
            for (int i = 0; i < vertex.length; i += 8) {
                // The surface colour tints the shared metal texture.
                opaque.addVertex(stack.last(), vertex[i], vertex[i + 1], vertex[i + 2])
                        .setColor(surface.color())
                        .setUv(vertex[i + 3], vertex[i + 4])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(stack.last(), vertex[i + 5], vertex[i + 6], vertex[i + 7]);
            }
        }

        VertexConsumer chart = buffers.getBuffer(RenderType.entityTranslucent(CHART));
        for (float[] vertex : CHART_VERTICES) {
            // All four chart corners sit on one plane and share one normal, facing negative z in
            // model space.
            chart.addVertex(stack.last(), vertex[0], vertex[1], 5.28F)
                    .setColor(255, 255, 255, 255)
                    .setUv(vertex[2], vertex[3])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(stack.last(), 0F, 0F, -1F);
        }
        stack.popPose();
    }

    private static void renderWindow(PoseStack stack, MultiBufferSource buffers, int light) {
        // Draw the chart surfaces first and the edge surfaces afterward.
        for (int layer = 0; layer < 2; layer++) {
            boolean edge = layer == 1;
            // Each pass gets its own buffer and texture, and the culling render type hides back
            // faces.
            VertexConsumer consumer = buffers.getBuffer(RenderType.entityTranslucentCull(
                    edge ? WINDOW_EDGE : WINDOW_CHART));
            for (GalaxyWindowGeometry.Surface surface : GalaxyWindowGeometry.SURFACES) {
                // Every surface is drawn in exactly one of the two passes, chosen by its edge
                // flag.
                if (surface.edge() != edge) continue;
                float[] vertex = surface.vertices();
                for (int i = 0; i < vertex.length; i += 8) {
                    consumer.addVertex(stack.last(), vertex[i], vertex[i + 1], vertex[i + 2])
                            .setColor(255, 255, 255, 255)
                            .setUv(vertex[i + 3], vertex[i + 4])
                            .setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(light)
                            .setNormal(stack.last(), vertex[i + 5], vertex[i + 6], vertex[i + 7]);
                }
            }
        }
    }

    @Override
    public AABB getRenderBoundingBox(GalaxyMapEntity board) {
        BlockPos pos = board.getBlockPos();
        boolean tall = tall(board);
        // The board box spans 1.6 blocks on the low side and 2.6 on the high side, which is 2.1
        // blocks either side of the block centre and 2 blocks high; the window uses 3.6 and 4.
        // Because the box is symmetric, it fits every facing.
        return new AABB(pos.getX() - (tall ? 3.1D : 1.6D), pos.getY(), pos.getZ() - (tall ? 3.1D : 1.6D),
                pos.getX() + (tall ? 4.1D : 2.6D), pos.getY() + (tall ? 4.0D : 2.0D), pos.getZ() + (tall ? 4.1D : 2.6D));
    }

    @Override
    public boolean shouldRenderOffScreen(GalaxyMapEntity board) {
        // The model is drawn even when the anchor block itself is outside the view.
        return true;
    }
}
