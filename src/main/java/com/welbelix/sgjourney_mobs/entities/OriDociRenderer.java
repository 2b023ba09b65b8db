package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

public class OriDociRenderer extends HumanoidMobRenderer<OriDoci, PlayerModel<OriDoci>>
{
    /**
     * The Doci keeps one texture through every boss phase.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "sgjourney_mobs", "textures/entity/ori_doci.png");

    public OriDociRenderer(EntityRendererProvider.Context context)
    {
        // Player model with the wide-arm layout and a 0.5 shadow radius. The robes are part of
        // the skin, so no armour layer is added.
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(OriDoci entity)
    {
        return TEXTURE;
    }
}
