/*
 * Draws Anubis through the humanoid mob renderer using AnubisModel, a shadow radius of 0.5 and the
 * same texture for every instance.
 */
package com.welbelix.sgjourney_mobs.anubis;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class AnubisRenderer extends HumanoidMobRenderer<AnubisEntity, AnubisModel> {
    /**
     * The path resolves under the sgjourney_mobs assets folder; AnubisModel's texture offsets
     * assume this image is 256 × 256.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/entity/anubis.png");

    public AnubisRenderer(EntityRendererProvider.Context context) {
        // The model is constructed directly rather than taken from the context's baked layers, so
        // each renderer holds its own mesh.
        super(context, new AnubisModel(), 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(AnubisEntity entity) {
        return TEXTURE;
    }
}
