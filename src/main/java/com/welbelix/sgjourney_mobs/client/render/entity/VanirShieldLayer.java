/*
 * Render layer that draws a translucent shield disc attached to a Vanir soldier's left arm while
 * the shield is raised. Shield progress, interpolated by partial tick, scales both the disc's
 * radius and its alpha, and the layer draws nothing at or below 0.01 progress or when the soldier
 * is invisible. The disc is 40 wedges, each written as one quad for the inner veil and one quad
 * for a thin rim, all through the lightning render type.
 */
package com.welbelix.sgjourney_mobs.client.render.entity;

import com.welbelix.sgjourney_mobs.entities.VanirSoldier;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

public final class VanirShieldLayer extends RenderLayer<VanirSoldier, HumanoidModel<VanirSoldier>> {
    /**
     * Each wedge spans 2π/40, or 9 degrees of the circle.
     */
    private static final int SEGMENTS = 40;

    public VanirShieldLayer(RenderLayerParent<VanirSoldier, HumanoidModel<VanirSoldier>> parent) { super(parent); }

    @Override public void render(PoseStack pose, MultiBufferSource buffers, int light,
                                 VanirSoldier soldier, float swing, float speed, float partialTick,
                                 float age, float yaw, float pitch) {
        float progress = soldier.getShieldProgress(partialTick);
        if (progress <= .01F || soldier.isInvisible()) return;
        pose.pushPose();
        // Follows the arm's current animated position and rotation, so the disc moves with the
        // arm.
        this.getParentModel().leftArm.translateAndRotate(pose);
        pose.translate(.04, .52, 0);
        // At full progress the radius is 0.38 and the rim reaches 0.398; at half progress they are
        // 0.19 and 0.199.
        float radius = .38F * progress;
        var writer = buffers.getBuffer(RenderType.lightning());
        // The veil alpha pulses between 60 and 84 at full progress as the sine of age swings ±12
        // around 72, and is scaled down with progress.
        int veil = (int) ((72 + 12 * Math.sin(age * 0.35F)) * progress);
        for (int index = 0; index < SEGMENTS; index++) {
            double start = Math.PI * 2 * index / SEGMENTS;
            double end = Math.PI * 2 * (index + 1) / SEGMENTS;
            float x0 = (float) Math.cos(start), z0 = (float) Math.sin(start);
            float x1 = (float) Math.cos(end), z1 = (float) Math.sin(end);
            // Every four vertices form one quad. Repeating the center as the fourth vertex makes
            // this quad the flat wedge from the center out to the edge.
            vertex(writer, pose, 0, 0, 0, veil);
            vertex(writer, pose, x0 * radius, 0, z0 * radius, veil);
            vertex(writer, pose, x1 * radius, 0, z1 * radius, veil);
            vertex(writer, pose, 0, 0, 0, veil);
            float outer = radius + .018F * progress;
            // Rim quad between the veil edge and the slightly larger outer radius, at a stronger
            // alpha of 210 times progress.
            vertex(writer, pose, x0 * radius, 0, z0 * radius, (int) (210 * progress));
            vertex(writer, pose, x0 * outer, 0, z0 * outer, (int) (210 * progress));
            vertex(writer, pose, x1 * outer, 0, z1 * outer, (int) (210 * progress));
            vertex(writer, pose, x1 * radius, 0, z1 * radius, (int) (210 * progress));
        }
        pose.popPose();
    }
    /**
     * Writes only position and color; no UV, light or normal is set.
     */
    private static void vertex(VertexConsumer writer, PoseStack pose, float x, float y, float z, int alpha) {
        writer.addVertex(pose.last(), x, y, z).setColor(100, 210, 255, alpha);
    }
}
