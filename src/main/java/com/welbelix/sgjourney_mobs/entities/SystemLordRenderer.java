/*
 * Draws the plain System Lord with one fixed texture for every instance. It keeps the inherited
 * humanoid renderer's layers unchanged and adds none of its own.
 */
package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.povstalec.sgjourney.client.render.entity.AnthropoidRenderer;

public class SystemLordRenderer extends AnthropoidRenderer<SystemLord>
{
	private static final ResourceLocation SYSTEM_LORD_TEXTURE = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/entity/system_lord.png");

	public SystemLordRenderer(EntityRendererProvider.Context context)
	{
		super(context);
	}

	@Override
	public ResourceLocation getTextureLocation(SystemLord entity)
	{
		return SYSTEM_LORD_TEXTURE;
	}
}
