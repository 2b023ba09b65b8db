package com.welbelix.sgjourney_mobs.entities;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/**
 * Shared by the six Asgard types. Each type gets its own renderer instance, and the texture is
 * named after the type's id, for example textures/entity/thor.png.
 */
public class AsgardCompanionRenderer extends HumanoidMobRenderer<AsgardCompanion, AsgardCompanionModel>
{
	/**
	 * The model is laid out on a 1.8-block humanoid frame; half scale fits the 0.9-block Asgard.
	 */
	private static final float SCALE = 0.5F;

	/**
	 * Resolved on first use. One instance only ever draws one entity type.
	 */
	private ResourceLocation texture;

	public AsgardCompanionRenderer(EntityRendererProvider.Context context)
	{
		// The layer is baked directly, so it needs no registered layer location.
		super(context, new AsgardCompanionModel(AsgardCompanionModel.createBodyLayer().bakeRoot()), 0.3F);
	}

	@Override
	protected void scale(AsgardCompanion entity, PoseStack poseStack, float partialTick)
	{
		poseStack.scale(SCALE, SCALE, SCALE);
	}

	@Override
	public ResourceLocation getTextureLocation(AsgardCompanion entity)
	{
		if (texture == null)
		{
			ResourceLocation id = EntityType.getKey(entity.getType());
			texture = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/entity/" + id.getPath() + ".png");
		}
		return texture;
	}
}
