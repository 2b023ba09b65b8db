/*
 * Renders each cannon bolt as a single full-bright textured square that always faces the camera,
 * one block wide and centred 0.125 above the entity position.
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

/**
 * Small camera-facing billboard for cannon bolts using the SGJourney Jaffa
 * staff weapon plasma texture.
 */
public final class CannonBoltRenderer extends EntityRenderer<CannonBolt> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
        "sgjourney", "textures/entity/jaffa_staff_weapon_plasma.png");
    private static final RenderType TYPE = RenderType.entityCutoutNoCull(TEXTURE);
    public CannonBoltRenderer(EntityRendererProvider.Context context) { super(context); }
    @Override public ResourceLocation getTextureLocation(CannonBolt bolt) { return TEXTURE; }

    @Override
    public void render(CannonBolt bolt, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        pose.pushPose();
        // The camera rotation makes the local x/y plane face the viewer; the extra half turn about
        // y reverses which side faces the camera and mirrors the image left to right.
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
        pose.mulPose(Axis.YP.rotationDegrees(180.0F));
        VertexConsumer out = buffers.getBuffer(TYPE);
        // Corners go around the square from bottom left, with v 1 at the bottom so the texture
        // stands upright.
        vertex(out, pose, -0.5F, -0.5F, 0.0F, 1.0F);
        vertex(out, pose,  0.5F, -0.5F, 1.0F, 1.0F);
        vertex(out, pose,  0.5F,  0.5F, 1.0F, 0.0F);
        vertex(out, pose, -0.5F,  0.5F, 0.0F, 0.0F);
        pose.popPose();
        super.render(bolt, entityYaw, partialTick, pose, buffers, light);
    }

    private static void vertex(VertexConsumer out, PoseStack pose, float x, float y, float u, float v) {
        // Lightmap coordinates 240, 240 give full brightness, so the light passed to render goes
        // unused; every vertex is lifted 0.125 on y.
        out.addVertex(pose.last().pose(), x, y + 0.125F, 0.0F)
            .setColor(255,255,255,255).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
            .setUv2(240, 240).setNormal(pose.last(), 1.0F, 1.0F, 1.0F);
    }
}
