/*
 * Adds two extra passes on top of the mob's base rendering each frame, one for the details texture
 * and one for the face texture. Both call the parent model's own part-drawing methods with the
 * same light and hurt overlay. The colour 0xFFFFFFFF is opaque white, which leaves the texture
 * colours unchanged.
 */
package com.welbelix.sgjourney_mobs.jacob;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

public final class JacobDetailsLayer extends RenderLayer<JacobCarter, JacobModel> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/entity/jacob_details.png");
    private static final ResourceLocation FACE = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/entity/jacob_face.png");

    public JacobDetailsLayer(RenderLayerParent<JacobCarter, JacobModel> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, JacobCarter entity, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Without this check, the added textures would still draw while the mob is invisible.
        if (entity.isInvisible()) return;
        // entityCutoutNoCull drops transparent texels and draws back faces too; an overlay
        // fraction of 0 still shows the red hurt or death tint.
        this.getParentModel().renderDetails(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE)), light, LivingEntityRenderer.getOverlayCoords(entity, 0.0F), 0xFFFFFFFF);
        // The face goes in its own buffer with its own texture and is drawn after the details
        // pass.
        this.getParentModel().renderFace(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(FACE)), light, LivingEntityRenderer.getOverlayCoords(entity, 0.0F), 0xFFFFFFFF);
    }
}
