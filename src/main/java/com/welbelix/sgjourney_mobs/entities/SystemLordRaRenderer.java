/*
 * Draws Ra with one fixed texture. It strips the inherited vanilla armour and held-item layers and
 * adds an OBJ equipment layer in their place.
 */
package com.welbelix.sgjourney_mobs.entities;

import com.welbelix.sgjourney_mobs.client.render.obj.ObjDynamicEquipmentLayer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.povstalec.sgjourney.client.render.entity.AnthropoidRenderer;

public class SystemLordRaRenderer extends AnthropoidRenderer<SystemLordRa>
{
	private static final ResourceLocation RA_TEXTURE = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/entity/system_lord_ra.png");

	public SystemLordRaRenderer(EntityRendererProvider.Context context)
	{
		super(context);
		// The removals must come after super(context), because the parent constructor is what adds
		// those layers.
		this.layers.removeIf(layer -> layer instanceof HumanoidArmorLayer<?, ?, ?>);
		this.layers.removeIf(layer -> layer instanceof ItemInHandLayer<?, ?>);
		this.addLayer(new ObjDynamicEquipmentLayer<>(this));
	}

	@Override
	public ResourceLocation getTextureLocation(SystemLordRa entity)
	{
		return RA_TEXTURE;
	}
}
