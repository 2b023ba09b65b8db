/*
 * Draws HostileUnas with the standard player model (wide arms, since slim is false) and a shadow
 * radius of 0.55.
 */
package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class HostileUnasRenderer extends HumanoidMobRenderer<HostileUnas, PlayerModel<HostileUnas>>
{
	private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs",
			"textures/entity/unas.png");

	public HostileUnasRenderer(EntityRendererProvider.Context context)
	{
		super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.55F);
	}

	/**
	 * Returns the fixed texture for every instance without calling the entity's texture() method.
	 */
	@Override
	public ResourceLocation getTextureLocation(HostileUnas entity)
	{
		return TEXTURE;
	}
}
