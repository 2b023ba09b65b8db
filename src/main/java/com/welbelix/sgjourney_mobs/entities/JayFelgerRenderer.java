package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

/**
 * Jay Felger uses the player model with one fixed texture. Armour given to the companion is drawn
 * over the skin.
 */
public class JayFelgerRenderer extends HumanoidMobRenderer<JayFelger, PlayerModel<JayFelger>> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/entity/jay_felger.png");

    public JayFelgerRenderer(EntityRendererProvider.Context context) {
        // false selects the wide-arm player model; 0.5 is the shadow radius.
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
        this.addLayer(new HumanoidArmorLayer<>(
                this,
                new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager()));
    }

    @Override
    public ResourceLocation getTextureLocation(JayFelger entity) {
        return TEXTURE;
    }
}
