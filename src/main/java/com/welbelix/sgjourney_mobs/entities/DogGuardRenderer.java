/*
 * Draws DogGuard with the anthropoid renderer, one fixed texture, and an extra layer for its OBJ
 * equipment.
 */
package com.welbelix.sgjourney_mobs.entities;

import com.welbelix.sgjourney_mobs.client.render.obj.ObjDynamicEquipmentLayer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.povstalec.sgjourney.client.render.entity.AnthropoidRenderer;

public class DogGuardRenderer extends AnthropoidRenderer<DogGuard> {

    private static final ResourceLocation DOG_GUARD_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "sgjourney_mobs", "textures/entity/first_prime.png");

    public DogGuardRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The layer is added after the parent constructor, so it is drawn after any layers the
        // parent registered.
        this.addLayer(new ObjDynamicEquipmentLayer<>(this));
    }

    @Override
    public ResourceLocation getTextureLocation(DogGuard entity) {
        return DOG_GUARD_TEXTURE;
    }
}
