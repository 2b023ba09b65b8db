package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/**
 * Shared by the three Nakai types. Each type gets its own renderer instance, and the texture is
 * named after the type's id, for example textures/entity/nakai_soldier.png.
 */
public class NakaiCompanionRenderer extends HumanoidMobRenderer<NakaiCompanion, PlayerModel<NakaiCompanion>> {
    /**
     * Resolved on first use. One instance only ever draws one entity type.
     */
    private ResourceLocation texture;

    public NakaiCompanionRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
        this.addLayer(new HumanoidArmorLayer<>(
                this,
                new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager()));
    }

    @Override
    public ResourceLocation getTextureLocation(NakaiCompanion entity) {
        if (this.texture == null) {
            ResourceLocation id = EntityType.getKey(entity.getType());
            this.texture = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/entity/" + id.getPath() + ".png");
        }
        return this.texture;
    }
}
