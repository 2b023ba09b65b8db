/*
 * Draws each bolt as a single textured square that always faces the camera, at full brightness,
 * using the plasma texture from the sgjourney namespace.
 */
package com.welbelix.sgjourney_mobs.turret;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public final class AncientTurretBoltRenderer extends EntityRenderer<AncientTurretBolt> {
    private static final ResourceLocation TEXTURE =
        ResourceLocation.fromNamespaceAndPath("sgjourney", "textures/entity/jaffa_staff_weapon_plasma.png");
    /**
     * Cutout with no culling, so the square shows from both sides.
     */
    private static final RenderType TYPE = RenderType.entityCutoutNoCull(TEXTURE);

    public AncientTurretBoltRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override public ResourceLocation getTextureLocation(AncientTurretBolt entity) { return TEXTURE; }

    @Override public void render(AncientTurretBolt entity, float yaw, float partial, PoseStack pose,
                                 MultiBufferSource buffers, int light) {
        pose.pushPose();
        // Applying the camera orientation turns the quad into a billboard; the extra 180° turn
        // about Y flips which side faces the viewer.
        pose.mulPose(entityRenderDispatcher.cameraOrientation());
        pose.mulPose(Axis.YP.rotationDegrees(180F));
        VertexConsumer out = buffers.getBuffer(TYPE);
        // The corners go in order around a 1 × 1 square, with v = 1 on the lower edge and v = 0 on
        // the upper.
        vertex(out, pose, -.5F, -.5F, 0, 1);
        vertex(out, pose, .5F, -.5F, 1, 1);
        vertex(out, pose, .5F, .5F, 1, 0);
        vertex(out, pose, -.5F, .5F, 0, 0);
        pose.popPose();
        super.render(entity, yaw, partial, pose, buffers, light);
    }

    private static void vertex(VertexConsumer out, PoseStack pose, float x, float y, float u, float v) {
        // Lifts each corner by 0.125. The light value 240, 240 gives full brightness whatever
        // light is passed in, and the normal is fixed.
        out.addVertex(pose.last().pose(), x, y + .125F, 0).setColor(255, 255, 255, 255).setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY).setUv2(240, 240).setNormal(pose.last(), 1, 1, 1);
    }
}
