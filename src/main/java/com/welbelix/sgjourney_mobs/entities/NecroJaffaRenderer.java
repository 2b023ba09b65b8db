/*
 * Renders necro Jaffa through the shared anthropoid renderer, with a fixed texture and an added
 * OBJ equipment layer for the entity's equipment set.
 */
package com.welbelix.sgjourney_mobs.entities;

import com.welbelix.sgjourney_mobs.client.render.obj.ObjDynamicEquipmentLayer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.povstalec.sgjourney.client.render.entity.AnthropoidRenderer;

public class NecroJaffaRenderer extends AnthropoidRenderer<NecroJaffa> {

    /**
     * The texture location is built once and shared by every render call.
     */
    private static final ResourceLocation NECRO_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/entity/first_prime.png");

    public NecroJaffaRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.addLayer(new ObjDynamicEquipmentLayer<>(this));
    }

    @Override
    public ResourceLocation getTextureLocation(NecroJaffa entity) {
        return NECRO_TEXTURE;
    }
}
