/*
 * Renders General Hammond with the player model layer. It loads a skin layout from a JSON resource
 * when it is built, hides the player overlay parts, adds an armor layer and uses one fixed
 * texture.
 */
package com.welbelix.sgjourney_mobs.entities;

import com.welbelix.sgjourney_mobs.sg30.SG30SkinLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

public final class GeneralHammondRenderer extends HumanoidMobRenderer<GeneralHammond, GeneralHammondModel>
{
	private final ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs",
			"textures/entity/general_hammond.png");

	public GeneralHammondRenderer(EntityRendererProvider.Context context)
	{
		// layout() is static, so it can run inside the super call. If it fails, the
		// IllegalStateException stops the renderer from being built.
		super(context, new GeneralHammondModel(context.bakeLayer(ModelLayers.PLAYER), layout()), 0.5F);

		// Hides the outer skin overlay parts of the player model, leaving only the base parts
		// visible.
		model.hat.visible = false;
		model.jacket.visible = false;
		model.rightSleeve.visible = false;
		model.leftSleeve.visible = false;
		model.rightPants.visible = false;
		model.leftPants.visible = false;

		// Inner and outer player armor models let any armor the mob wears be drawn over the body.
		addLayer(new HumanoidArmorLayer<>(
				this,
				new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
				new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
				context.getModelManager()));
	}

	/**
	 * Reads the layout through the running client's resource manager. try-with-resources closes
	 * the reader and stream even when parsing fails, and any IOException, such as a missing
	 * resource, is rethrown unchecked.
	 */
	private static SG30SkinLayout layout()
	{
		ResourceLocation resource = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs",
				"models/entity/general_hammond.json");
		try (InputStream stream = Minecraft.getInstance().getResourceManager().getResourceOrThrow(resource).open();
			 InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8))
		{
			return SG30SkinLayout.read(reader);
		}
		catch (IOException exception)
		{
			throw new IllegalStateException("Cannot load General Hammond skin layout", exception);
		}
	}

	@Override
	public ResourceLocation getTextureLocation(GeneralHammond entity)
	{
		return texture;
	}
}
