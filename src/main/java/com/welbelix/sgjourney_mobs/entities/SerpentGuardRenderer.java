/*
 * Draws the serpent guard with the shared humanoid renderer and one fixed texture for every
 * instance. It adds an OBJ equipment layer after the inherited layers, which are all kept.
 */
package com.welbelix.sgjourney_mobs.entities;

import com.welbelix.sgjourney_mobs.client.render.obj.ObjDynamicEquipmentLayer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.povstalec.sgjourney.client.render.entity.AnthropoidRenderer;

public class SerpentGuardRenderer extends AnthropoidRenderer<SerpentGuard>
{
	private static final ResourceLocation SERPENT_GUARD_TEXTURE = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/entity/first_prime.png");

	public SerpentGuardRenderer(EntityRendererProvider.Context context)
	{
		super(context);
		this.addLayer(new ObjDynamicEquipmentLayer<>(this));
	}

	@Override
	public ResourceLocation getTextureLocation(SerpentGuard entity)
	{
		return SERPENT_GUARD_TEXTURE;
	}
}
