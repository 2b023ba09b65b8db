/*
 * Renders the wraith with the shared anthropoid renderer, changing only the texture, which is one
 * fixed file from this mod's namespace for every wraith.
 */
package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.povstalec.sgjourney.client.render.entity.AnthropoidRenderer;

public class WraithRenderer extends AnthropoidRenderer<Wraith>
{
	/**
	 * Built once and returned on every texture lookup.
	 */
	private static final ResourceLocation WRAITH_TEXTURE =
		ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/entity/wraith.png");

	public WraithRenderer(EntityRendererProvider.Context context)
	{
		super(context);
	}

	@Override
	public ResourceLocation getTextureLocation(Wraith entity)
	{
		return WRAITH_TEXTURE;
	}
}
