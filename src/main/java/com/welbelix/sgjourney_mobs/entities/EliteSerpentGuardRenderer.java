/*
 * Draws EliteSerpentGuard with the anthropoid renderer, one fixed texture, and an extra layer that
 * renders its OBJ equipment.
 */
package com.welbelix.sgjourney_mobs.entities;

import com.welbelix.sgjourney_mobs.client.render.obj.ObjDynamicEquipmentLayer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.povstalec.sgjourney.client.render.entity.AnthropoidRenderer;

public class EliteSerpentGuardRenderer extends AnthropoidRenderer<EliteSerpentGuard> {

    private static final ResourceLocation ELITE_SERPENT_GUARD_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "sgjourney_mobs", "textures/entity/system_lord.png");

    public EliteSerpentGuardRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The layer is added once the parent constructor has returned, so it is drawn after any
        // layers the parent set up.
        this.addLayer(new ObjDynamicEquipmentLayer<>(this));
    }

    @Override
    public ResourceLocation getTextureLocation(EliteSerpentGuard entity) {
        return ELITE_SERPENT_GUARD_TEXTURE;
    }
}
