/*
 * Renders GamekeeperEntity with the player-shaped mesh and returns one constant texture for every
 * instance.
 */
package com.welbelix.sgjourney_mobs.gamekeeper;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws the Gamekeeper on the player model with one fixed texture.
 */
public final class GamekeeperRenderer extends HumanoidMobRenderer<GamekeeperEntity, HumanoidModel<GamekeeperEntity>> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/entity/gamekeeper.png");

    public GamekeeperRenderer(EntityRendererProvider.Context context) {
        // A HumanoidModel is built on the player layer instead of a PlayerModel, and no armour
        // layer is added, so worn armour is not drawn; 0.5 is the shadow radius.
        super(context, new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER)), 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(GamekeeperEntity entity) {
        // The entity argument is ignored, so every Gamekeeper looks the same.
        return TEXTURE;
    }
}
