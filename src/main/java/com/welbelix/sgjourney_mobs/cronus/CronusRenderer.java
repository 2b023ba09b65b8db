/*
 * Draws Cronus as a humanoid mob with CronusModel and a shadow of radius 0.5. Every Cronus entity
 * uses the same texture, whatever its state.
 */
package com.welbelix.sgjourney_mobs.cronus;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class CronusRenderer extends HumanoidMobRenderer<CronusEntity, CronusModel> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/entity/cronus.png");

    public CronusRenderer(EntityRendererProvider.Context context) {
        // Called through the CronusRenderer::new factory that CronusClient registers.
        super(context, new CronusModel(), 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(CronusEntity entity) {
        return TEXTURE;
    }
}
