/*
 * Draws an Ori Supergate from its controller block entity once the structure is formed, and draws
 * nothing from the other parts. It first draws the shell mesh centred on the ring, turned to the
 * block's facing and scaled to the gate's diameter. Each mesh group is sent to GateGpuCache, or
 * written vertex by vertex into an entitySolid buffer when the cache cannot draw it. It then
 * positions, turns and scales the pose for the water core and hands it to WormholeRenderer.
 * Culling uses the block entity's full bounds, a 256-block view distance and SupergateVisibility.
 * The nested Registration class registers the renderer on the mod event bus.
 */
package com.welbelix.wayfarer.client;

import com.welbelix.wayfarer.OriSupergate;
import com.welbelix.wayfarer.OriSupergateBlock;
import com.welbelix.wayfarer.OriSupergateBlockEntity;
import com.welbelix.wayfarer.core.GateTransitMath;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Renders the Ori Supergate shell and its water core from the controller block. */
public final class OriSupergateRenderer implements BlockEntityRenderer<OriSupergateBlockEntity> {
    /**
     * Each group's vertices are packed 8 floats per vertex: position x, y, z, then u, v, then
     * normal x, y, z.
     */
    private final GateMesh mesh = new GateMesh("ori_supergate");

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "sgmobs_supergate", "textures/block/ori_supergate.png");

    public OriSupergateRenderer(final BlockEntityRendererProvider.Context context) {}

    @Override
    public boolean shouldRenderOffScreen(final OriSupergateBlockEntity be) {
        // The controller may draw while its own block is off screen, since the gate extends well
        // beyond it.
        return be.controller();
    }

    @Override
    public int getViewDistance() {
        return 256;
    }

    @Override
    public AABB getRenderBoundingBox(final OriSupergateBlockEntity be) {
        // Non-controller parts get a single-block box; shouldRender rejects them anyway.
        return be.controller() ? be.bounds() : new AABB(be.getBlockPos());
    }

    @Override
    public boolean shouldRender(final OriSupergateBlockEntity be, final Vec3 camera) {
        // Rejects non-controllers and unformed gates before any frustum work.
        if (!(be.controller() && be.formed())) {
            return false;
        }
        final var renderer = Minecraft.getInstance().levelRenderer;
        return SupergateVisibility.visible(
                this.getRenderBoundingBox(be),
                camera,
                renderer == null ? null : renderer.getFrustum(),
                this.getViewDistance());
    }

    @Override
    public void render(
            final OriSupergateBlockEntity be,
            final float partial,
            final PoseStack stack,
            final MultiBufferSource buffers,
            final int light,
            final int overlay) {
        if (!(be.controller() && be.formed())) {
            return;
        }
        // Shell: centred at half the diameter, turned to the gate's facing and scaled to its size.
        stack.pushPose();
        // Puts the mesh origin at the centre of the controller block horizontally and half a
        // diameter above it.
        stack.translate(0.5, be.diameter() / 2.0, 0.5);
        stack.mulPose(Axis.YP.rotationDegrees(
                -be.getBlockState().getValue(OriSupergateBlock.FACING).toYRot()));
        // Applied after the rotation, so the offset runs along the gate's own turned X axis rather
        // than world X.
        stack.translate(be.centerOffset(), 0.0, 0.0);
        // The mesh is treated as having unit radius, so a diameter of 30 scales it by 15.
        final float scale = be.diameter() / 2F;
        stack.scale(scale, scale, scale);
        this.mesh.select(0);
        for (final var vertices : this.mesh.groups.values()) {
            // Decided per group: a group the cache cannot draw falls back to immediate vertices
            // while the other groups still use the cache.
            if (!GateGpuCache.draw(vertices, TEXTURE, stack.last(), light, 255, 255, 255)) {
                final var out = buffers.getBuffer(RenderType.entitySolid(TEXTURE));
                final var pose = stack.last();
                // Steps 8 floats per vertex, matching the packed layout of the group arrays.
                for (int i = 0; i < vertices.length; i += 8) {
                    out.addVertex(pose, vertices[i], vertices[i + 1], vertices[i + 2])
                            .setColor(255, 255, 255, 255)
                            .setUv(vertices[i + 3], vertices[i + 4])
                            .setOverlay(overlay)
                            .setLight(light)
                            .setNormal(pose, vertices[i + 5], vertices[i + 6], vertices[i + 7]);
                }
            }
        }
        stack.popPose();
        // Water core: moved to the portal centre, turned opposite to the facing and scaled to the portal radius.
        stack.pushPose();
        // The pose starts at the block's corner, so subtracting the block position turns the
        // world-space portal centre into a local offset.
        final var center = be.portalCenter();
        stack.translate(
                center.x - be.getBlockPos().getX(),
                center.y - be.getBlockPos().getY(),
                center.z - be.getBlockPos().getZ());
        // Half a turn more than the shell's rotation, so the core faces the opposite way.
        stack.mulPose(Axis.YP.rotationDegrees(180F
                - be.getBlockState().getValue(OriSupergateBlock.FACING).toYRot()));
        // For example, a portal radius twice GateTransitMath.RADIUS gives 2 / 16 = 0.125.
        final float waterScale = (float) (be.portalRadius() / GateTransitMath.RADIUS / 16.0);
        stack.scale(waterScale, waterScale, waterScale);
        // Applied after scaling, so it is in scaled units: at a scale of 0.125 it moves the core
        // 7.25 blocks down.
        stack.translate(0F, -58F, 0F);
        WormholeRenderer.render(be, partial, stack, buffers);
        stack.popPose();
    }

    @EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        @SubscribeEvent
        public static void renderers(final EntityRenderersEvent.RegisterRenderers e) {
            e.registerBlockEntityRenderer(
                    OriSupergate.ENTITY, OriSupergateRenderer::new);
        }
    }
}
