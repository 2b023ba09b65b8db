package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Asgard body on a humanoid frame: a large head, a narrow trunk and long thin limbs. The arm boxes
 * are centred on their shoulder pivots and the hand sits 11 units below them, which the turret
 * grip (TurretCrewGrip) relies on. Drawn at half scale by AsgardCompanionRenderer.
 */
public class AsgardCompanionModel extends HumanoidModel<AsgardCompanion>
{
	private static final float NECK_Y = 4.0F;
	private static final float SHOULDER_X = 4.0F;
	private static final float SHOULDER_Y = 5.0F;
	private static final float HIP_X = 1.5F;
	private static final float HIP_Y = 13.0F;

	public AsgardCompanionModel(ModelPart root)
	{
		super(root);
	}

	/**
	 * 64 x 64 texture. The feet end at y 24, like a player's, and the top of the head at y -5.
	 */
	public static LayerDefinition createBodyLayer()
	{
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.getRoot();
		root.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0)
				.addBox(-5.0F, -9.0F, -4.5F, 10.0F, 9.0F, 9.0F), PartPose.offset(0.0F, NECK_Y, 0.0F));
		// HumanoidModel needs a hat part; the Asgard have none, so it stays empty.
		root.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.offset(0.0F, NECK_Y, 0.0F));
		root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 20)
				.addBox(-3.0F, 0.0F, -1.5F, 6.0F, 9.0F, 3.0F), PartPose.offset(0.0F, NECK_Y, 0.0F));
		root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(20, 20)
				.addBox(-1.0F, -1.0F, -1.0F, 2.0F, 13.0F, 2.0F), PartPose.offset(-SHOULDER_X, SHOULDER_Y, 0.0F));
		root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(20, 20).mirror()
				.addBox(-1.0F, -1.0F, -1.0F, 2.0F, 13.0F, 2.0F), PartPose.offset(SHOULDER_X, SHOULDER_Y, 0.0F));
		root.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(30, 20)
				.addBox(-1.0F, 0.0F, -1.0F, 2.0F, 11.0F, 2.0F), PartPose.offset(-HIP_X, HIP_Y, 0.0F));
		root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(30, 20).mirror()
				.addBox(-1.0F, 0.0F, -1.0F, 2.0F, 11.0F, 2.0F), PartPose.offset(HIP_X, HIP_Y, 0.0F));
		return LayerDefinition.create(mesh, 64, 64);
	}

	@Override
	public void setupAnim(AsgardCompanion entity, float limbSwing, float limbSwingAmount, float ageInTicks,
						  float netHeadYaw, float headPitch)
	{
		super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
		// The humanoid pose moves the pivots back to player positions; the rotations are kept and
		// the pivots put back on this frame.
		head.setPos(0.0F, NECK_Y, 0.0F);
		hat.setPos(0.0F, NECK_Y, 0.0F);
		body.setPos(0.0F, NECK_Y, 0.0F);
		rightArm.setPos(-SHOULDER_X, SHOULDER_Y, 0.0F);
		leftArm.setPos(SHOULDER_X, SHOULDER_Y, 0.0F);
		rightLeg.setPos(-HIP_X, HIP_Y, 0.0F);
		leftLeg.setPos(HIP_X, HIP_Y, 0.0F);
	}
}
