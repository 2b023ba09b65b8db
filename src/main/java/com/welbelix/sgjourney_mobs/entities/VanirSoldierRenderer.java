/*
 * Draws the soldier with a humanoid model baked from an empty armor layer. The model's setupAnim
 * blends the left arm into a guard pose, weighted by the soldier's shield progress. Four OBJ
 * equipment layers and a shield layer are drawn on top, and the base texture comes from the
 * chestplate definition.
 */
package com.welbelix.sgjourney_mobs.entities;

import com.welbelix.sgjourney_mobs.client.armor.VanirEmptyArmorModel;
import com.welbelix.sgjourney_mobs.client.render.entity.VanirShieldLayer;
import com.welbelix.sgjourney_mobs.client.render.obj.ObjEquipmentLayer;
import com.welbelix.sgjourney_mobs.client.render.obj.VanirObjEquipmentDefinitions;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class VanirSoldierRenderer
		extends MobRenderer<VanirSoldier, HumanoidModel<VanirSoldier>>
{
	public VanirSoldierRenderer(EntityRendererProvider.Context context)
	{
		super(context,
				new HumanoidModel<>(
						VanirEmptyArmorModel.createLayer().bakeRoot())
				{
					@Override
					public void setupAnim(
							VanirSoldier entity,
							float limbSwing,
							float limbSwingAmount,
							float ageInTicks,
							float netHeadYaw,
							float headPitch)
					{
						super.setupAnim(
								entity,
								limbSwing,
								limbSwingAmount,
								ageInTicks,
								netHeadYaw,
								headPitch);

						// ageInTicks is tickCount plus the partial tick, so subtracting tickCount
						// recovers the partial tick that getShieldProgress expects.
						float progress =
								entity.getShieldProgress(
										ageInTicks - entity.tickCount);

						// At progress 0 the walking pose is kept, at 1 the arm is fully in the
						// guard angle, and at 0.5 it sits halfway.
						leftArm.xRot =
								Mth.lerp(
										progress,
										leftArm.xRot,
										-1.35F);

						leftArm.yRot =
								Mth.lerp(
										progress,
										leftArm.yRot,
										0.25F);

						leftArm.zRot =
								Mth.lerp(
										progress,
										leftArm.zRot,
										-0.15F);
					}
				},
				0.5F);

		// Layers render in the order added, so the shield layer draws after all the armor.
		addLayer(new ObjEquipmentLayer<>(
				this,
				VanirObjEquipmentDefinitions.HELMET));

		addLayer(new ObjEquipmentLayer<>(
				this,
				VanirObjEquipmentDefinitions.CHESTPLATE));

		addLayer(new ObjEquipmentLayer<>(
				this,
				VanirObjEquipmentDefinitions.LEGGINGS));

		addLayer(new ObjEquipmentLayer<>(
				this,
				VanirObjEquipmentDefinitions.BOOTS));

		addLayer(new VanirShieldLayer(this));
	}

	@Override
	public ResourceLocation getTextureLocation(VanirSoldier entity)
	{
		return VanirObjEquipmentDefinitions.CHESTPLATE
				.texture();
	}
}
