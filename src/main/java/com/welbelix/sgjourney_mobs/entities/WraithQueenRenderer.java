/*
 * Renders the queen with the shared anthropoid renderer, overriding only the texture so every
 * queen uses one fixed file from this mod's namespace.
 */
package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.povstalec.sgjourney.client.render.entity.AnthropoidRenderer;

public class WraithQueenRenderer extends AnthropoidRenderer<WraithQueen>
{
	/**
	 * Built once and returned on every texture lookup.
	 */
	private static final ResourceLocation TEXTURE =
			ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/entity/wraith_queen.png");

	public WraithQueenRenderer(EntityRendererProvider.Context context)
	{
		super(context);
	}

	@Override
	public ResourceLocation getTextureLocation(WraithQueen entity)
	{
		return TEXTURE;
	}
}
