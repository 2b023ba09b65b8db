/*
 * Draws FirstPrime mobs with the inherited anthropoid renderer and changes only the texture.
 */
package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.povstalec.sgjourney.client.render.entity.AnthropoidRenderer;

public class FirstPrimeRenderer extends AnthropoidRenderer<FirstPrime>
{
	private static final ResourceLocation FIRST_PRIME_TEXTURE = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/entity/first_prime.png");

	public FirstPrimeRenderer(EntityRendererProvider.Context context)
	{
		super(context);
	}

	/**
	 * Every FirstPrime gets the same texture, because the entity argument is ignored.
	 */
	@Override
	public ResourceLocation getTextureLocation(FirstPrime entity)
	{
		return FIRST_PRIME_TEXTURE;
	}
}
