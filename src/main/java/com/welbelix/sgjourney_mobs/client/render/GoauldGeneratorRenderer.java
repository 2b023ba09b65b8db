/*
 * Draws the energy effect of a formed generator multiblock from its controller: eight small nodes
 * at fixed points in a 5-block cube starting at the structure's minimum corner, and jagged ribbon
 * arcs from a central column out to those points. Points are kept in structure-local coordinates
 * and turned into offsets from the controller block, because the pose stack is used untranslated.
 * When active, all eight arcs are drawn wider and brighter; otherwise three arcs step through the
 * targets over time.
 */
package com.welbelix.sgjourney_mobs.client.render;

import com.welbelix.sgjourney_mobs.block_entities.generator.GoauldGeneratorControllerBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class GoauldGeneratorRenderer implements BlockEntityRenderer<GoauldGeneratorControllerBlockEntity> {
    private static final ResourceLocation ENERGY_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "sgjourney_mobs", "textures/block/goauld_crafting_hologram.png"
    );
    private static final int FULL_BRIGHT = 15728880;
    /**
     * Arc endpoints in structure-local blocks, each with one coordinate at 1.06 or 3.94. The array
     * index also picks an arc's source height and wave phase.
     */
    private static final VolumePoint[] TARGETS = {
            new VolumePoint(1.06F, 3.25F, 1.30F),
            new VolumePoint(3.94F, 1.75F, 1.50F),
            new VolumePoint(1.06F, 1.90F, 3.70F),
            new VolumePoint(3.94F, 3.10F, 3.60F),
            new VolumePoint(1.40F, 3.94F, 1.40F),
            new VolumePoint(3.60F, 3.94F, 3.50F),
            new VolumePoint(1.40F, 1.06F, 3.50F),
            new VolumePoint(3.60F, 1.06F, 1.40F)
    };

    public GoauldGeneratorRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(GoauldGeneratorControllerBlockEntity controller, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        BlockPos structureMin = controller.getStructureMin();
        // Nothing is drawn until the structure is formed and its minimum corner is known, since
        // every point is placed relative to it.
        if (controller.getLevel() == null || !controller.isFormed() || structureMin == null) {
            return;
        }

        double time = controller.getLevel().getGameTime() + (double) partialTick;
        boolean active = controller.isActive();
        int arcCount = active ? TARGETS.length : 3;
        float width = active ? 0.035F : 0.020F;
        int baseAlpha = active ? 225 : 125;
        BlockPos renderOrigin = controller.getBlockPos();

        var consumer = bufferSource.getBuffer(RenderType.entityTranslucent(ENERGY_TEXTURE));
        // The pose is used as given, with no translate, so geometry lives in the controller
        // block's space and toRenderPoint supplies the offset.
        PoseStack.Pose pose = poseStack.last();

        for (VolumePoint target : TARGETS) {
            renderNode(consumer, pose, toRenderPoint(structureMin, renderOrigin, target),
                    active ? 0.105F : 0.075F, active ? 205 : 125);
        }

        // When idle, a few arcs rotate through the targets over time
        for (int arc = 0; arc < arcCount; arc++) {
            // The idle index shifts by one every 9 ticks: at time 100, 100/9 truncates to 11, so
            // the three arcs hit targets 3, 4 and 5.
            int targetIndex = active ? arc : (arc + (int) (time / 9.0F)) % TARGETS.length;
            VolumePoint target = TARGETS[targetIndex];
            // Sources sit on the column at x and z 2.5, at one of three heights chosen by index;
            // target 4 gives 4 % 3 = 1, so height 2.5.
            float sourceHeight = switch (targetIndex % 3) {
                case 0 -> 1.5F;
                case 1 -> 2.5F;
                default -> 3.5F;
            };
            VolumePoint source = new VolumePoint(2.5F, sourceHeight, 2.5F);
            renderArc(consumer, pose, structureMin, renderOrigin, source, target, time, targetIndex, width,
                    baseAlpha);
        }
    }

    private static void renderArc(VertexConsumer consumer, PoseStack.Pose pose, BlockPos structureMin,
                                  BlockPos renderOrigin, VolumePoint source, VolumePoint target,
                                  double time, int seed, float width, int baseAlpha) {
        Vec3 previous = toRenderPoint(structureMin, renderOrigin, source);
        // Seven segments per arc; previous carries each segment's end into the next so the ribbons
        // join.
        int segments = 7;
        for (int segment = 1; segment <= segments; segment++) {
            float progress = segment / (float) segments;
            // Jitter is zero at both ends so the arc stays attached to source and target
            float envelope = (float) Math.sin(Math.PI * progress);
            // Seeding both waves with the target index gives each arc its own shape, which changes
            // with time.
            float waveA = (float) Math.sin(time * 0.83F + seed * 2.17F + segment * 4.31F);
            float waveB = (float) Math.cos(time * 1.07F + seed * 3.11F + segment * 2.73F);
            float jitter = 0.115F * envelope;
            VolumePoint point = new VolumePoint(
                    lerp(source.x(), target.x(), progress) + waveA * jitter,
                    lerp(source.y(), target.y(), progress) + waveB * jitter,
                    lerp(source.z(), target.z(), progress) + (waveA - waveB) * jitter * 0.35F
            );
            Vec3 next = toRenderPoint(structureMin, renderOrigin, point);
            // Flicker lies within ±24 and is shared by every segment of the arc; with bases 225
            // and 125, alpha stays between 101 and 249, inside the 55 to 255 clamp.
            int flicker = (int) (24.0 * Math.sin(time * 1.9F + seed * 1.7F));
            ribbonBetween(consumer, pose, previous, next, width, Math.max(55, Math.min(255, baseAlpha + flicker)));
            previous = next;
        }
    }

    private static Vec3 toRenderPoint(BlockPos structureMin, BlockPos renderOrigin, VolumePoint point) {
        // World position of the point minus the controller position; min (10,64,10), controller
        // (12,64,10) and point (2.5,1.5,2.5) give (0.5,1.5,2.5).
        return new Vec3(
                structureMin.getX() - renderOrigin.getX() + point.x,
                structureMin.getY() - renderOrigin.getY() + point.y,
                structureMin.getZ() - renderOrigin.getZ() + point.z
        );
    }

    // Draws two crossed strips along the segment so it looks solid from any angle
    private static void ribbonBetween(VertexConsumer consumer, PoseStack.Pose pose, Vec3 start, Vec3 end,
                                      float width, int alpha) {
        Vec3 direction = end.subtract(start).normalize();
        // Crossing with up gives a horizontal sideways vector; for a near-vertical segment that
        // cross is near zero, so the X axis is used instead.
        Vec3 side = direction.cross(new Vec3(0.0, 1.0, 0.0));
        if (side.lengthSqr() < 0.001) {
            side = direction.cross(new Vec3(1.0, 0.0, 0.0));
        }
        // width is a half-width, so each strip is 0.07 across when active and 0.04 when idle.
        side = side.normalize().scale(width);
        Vec3 secondSide = direction.cross(side).normalize().scale(width);

        quadBothSides(consumer, pose,
                start.add(side), end.add(side), end.subtract(side), start.subtract(side), alpha);
        quadBothSides(consumer, pose,
                start.add(secondSide), end.add(secondSide), end.subtract(secondSide), start.subtract(secondSide),
                alpha);
    }

    private static void renderNode(VertexConsumer consumer, PoseStack.Pose pose, Vec3 center, float radius,
                                   int alpha) {
        // Three squares turned 45 degrees, one in each axis plane, with corners radius away from
        // the centre along the axes.
        Vec3 x = new Vec3(radius, 0.0, 0.0);
        Vec3 y = new Vec3(0.0, radius, 0.0);
        Vec3 z = new Vec3(0.0, 0.0, radius);
        quadBothSides(consumer, pose,
                center.add(y), center.add(x), center.subtract(y), center.subtract(x), alpha);
        quadBothSides(consumer, pose,
                center.add(y), center.add(z), center.subtract(y), center.subtract(z), alpha);
        quadBothSides(consumer, pose,
                center.add(x), center.add(z), center.subtract(x), center.subtract(z), alpha);
    }

    private static void quadBothSides(VertexConsumer consumer, PoseStack.Pose pose,
                                      Vec3 a, Vec3 b, Vec3 c, Vec3 d, int alpha) {
        // Four vertices in order, then the same four reversed, so the quad shows from both sides;
        // the UVs cover the whole texture.
        vertex(consumer, pose, a, 0.0F, 0.0F, alpha);
        vertex(consumer, pose, b, 1.0F, 0.0F, alpha);
        vertex(consumer, pose, c, 1.0F, 1.0F, alpha);
        vertex(consumer, pose, d, 0.0F, 1.0F, alpha);
        vertex(consumer, pose, d, 0.0F, 1.0F, alpha);
        vertex(consumer, pose, c, 1.0F, 1.0F, alpha);
        vertex(consumer, pose, b, 1.0F, 0.0F, alpha);
        vertex(consumer, pose, a, 0.0F, 0.0F, alpha);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, Vec3 point,
                               float u, float v, int alpha) {
        // Fixed RGB, full light and an upward normal for every vertex; only alpha varies.
        consumer.addVertex(pose, (float) point.x, (float) point.y, (float) point.z)
                .setColor(255, 205, 72, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT)
                .setNormal(pose, 0.0F, 1.0F, 0.0F);
    }

    private static float lerp(float start, float end, float progress) {
        // Progress 0 gives start and 1 gives end; arcs pass k/7 for k from 1 to 7.
        return start + (end - start) * progress;
    }

    @Override
    public AABB getRenderBoundingBox(GoauldGeneratorControllerBlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        BlockPos min = blockEntity.getStructureMin();
        // Until the structure minimum is known, the box is the controller block grown by 5 on
        // every side, 11 blocks across.
        if (min == null) {
            return new AABB(pos).inflate(5.0);
        }
        // Matches the 5-block cube the target coordinates live in, starting at the minimum corner.
        return new AABB(min.getX(), min.getY(), min.getZ(), min.getX() + 5.0, min.getY() + 5.0, min.getZ() + 5.0);
    }

    private record VolumePoint(float x, float y, float z) {
    }
}
