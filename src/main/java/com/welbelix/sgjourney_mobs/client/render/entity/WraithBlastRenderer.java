/*
 * Draws the Wraith blast projectile as one textured square that always faces the camera. Render
 * rotates the pose to the camera's orientation and writes four corners of a 1-by-1 block quad,
 * raised slightly. It uses fixed lightmap values, then hands off to the base entity renderer. Pose
 * changes are popped before that call, so the base renderer sees the caller's pose.
 */
package com.welbelix.sgjourney_mobs.client.render.entity;

import com.welbelix.sgjourney_mobs.entities.projectiles.WraithBlast;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public class WraithBlastRenderer extends EntityRenderer<WraithBlast> {
    public static final int MAX_LIGHT = 15728864;
    public static final float SIZE = 0.5F;
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "sgjourney_mobs", "textures/entity/wraith_blast.png");
    private static final RenderType RENDER_TYPE = RenderType.entityCutoutNoCull(TEXTURE);

    public WraithBlastRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(WraithBlast entity, float yaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        poseStack.mulPose(entityRenderDispatcher.cameraOrientation());
        // Gives the quad a half turn about its vertical axis after the camera rotation. The
        // no-cull render type draws both sides, so this only decides which side, and so which
        // horizontal orientation of the texture, faces the viewer.
        poseStack.mulPose(Axis.YP.rotationDegrees(180));
        PoseStack.Pose pose = poseStack.last();
        Matrix4f matrix = pose.pose();
        VertexConsumer consumer = buffer.getBuffer(RENDER_TYPE);

        // Corners run bottom-left, bottom-right, top-right, top-left. The bottom corners take v =
        // 1 and the top corners v = 0, so the texture's top row is drawn at the top.
        vertex(consumer, matrix, pose, -SIZE, -SIZE, 0, 1);
        vertex(consumer, matrix, pose, SIZE, -SIZE, 1, 1);
        vertex(consumer, matrix, pose, SIZE, SIZE, 1, 0);
        vertex(consumer, matrix, pose, -SIZE, SIZE, 0, 0);
        poseStack.popPose();
        super.render(entity, yaw, partialTicks, poseStack, buffer, packedLight);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, PoseStack.Pose pose, float x, float y, float u, float v) {
        // Lifts every corner by SIZE times 0.25, or 0.125, so the square spans -0.375 to 0.625
        // vertically around the entity position.
        consumer.addVertex(matrix, x, y + SIZE * 0.25F, 0)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setUv2(240, 240)
                .setNormal(pose, 1, 1, 1);
    }

    @Override
    public ResourceLocation getTextureLocation(WraithBlast entity) {
        return TEXTURE;
    }
}
