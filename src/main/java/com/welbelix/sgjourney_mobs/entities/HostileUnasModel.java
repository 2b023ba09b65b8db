/*
 * Client model for HostileUnas built on the player mesh; createBodyLayer supplies the geometry and
 * the constructor wraps its baked root.
 */
package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;

/**
 * Unas body layer in the player's 64 x 64 layout, the layout of textures/entity/unas.png.
 */
public final class HostileUnasModel extends PlayerModel<HostileUnas>
{
	public static final ModelLayerLocation LAYER = new ModelLayerLocation(
			ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "hostile_unas"), "main");

	public HostileUnasModel(ModelPart root)
	{
		// Wide arms, as HostileUnasRenderer uses.
		super(root, false);
	}

	public static LayerDefinition createBodyLayer()
	{
		// Passing false builds the wide 4-pixel arms, matching the false given to the constructor;
		// 64 by 64 is the texture size the cube UVs address.
		return LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64);
	}
}
