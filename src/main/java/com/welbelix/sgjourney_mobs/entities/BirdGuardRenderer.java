/*
 * Renders BirdGuard through the shared Anthropoid renderer with a single fixed texture, adding one
 * layer that draws the entity's obj equipment on top.
 */
package com.welbelix.sgjourney_mobs.entities;

import com.welbelix.sgjourney_mobs.client.render.obj.ObjDynamicEquipmentLayer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.povstalec.sgjourney.client.render.entity.AnthropoidRenderer;

public class BirdGuardRenderer extends AnthropoidRenderer<BirdGuard>
{
    private static final ResourceLocation BIRD_GUARD_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "sgjourney_mobs", "textures/entity/first_prime.png");

    public BirdGuardRenderer(EntityRendererProvider.Context context)
    {
        super(context);
        // Added after the base constructor, so this layer comes after any layers the base renderer
        // registers.
        this.addLayer(new ObjDynamicEquipmentLayer<>(this));
    }

    @Override
    public ResourceLocation getTextureLocation(BirdGuard entity)
    {
        return BIRD_GUARD_TEXTURE;
    }
}
