package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.povstalec.sgjourney.client.render.entity.AnthropoidRenderer;

/**
 * Bynarr is a Jaffa variant, so he is drawn like the other Jaffa, with his own fixed texture.
 */
public class BynarrRenderer extends AnthropoidRenderer<Bynarr>
{
	private static final ResourceLocation BYNARR_TEXTURE = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/entity/bynarr.png");

	public BynarrRenderer(EntityRendererProvider.Context context)
	{
		super(context);
	}

	@Override
	public ResourceLocation getTextureLocation(Bynarr entity)
	{
		return BYNARR_TEXTURE;
	}
}
