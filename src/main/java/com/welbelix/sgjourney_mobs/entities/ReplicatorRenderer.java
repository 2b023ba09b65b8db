/*
 * Draws the Replicator mob from OBJ meshes, picking one of three levels of detail by camera
 * distance. setupAnim runs before renderToBuffer for each entity drawn. It stores the detail level
 * and per-leg rotation angles in fields, which renderToBuffer then reads. Up close, the full mesh
 * is drawn group by group so each leg can rotate. Past 10 blocks a reduced mesh is drawn without
 * animation, and past 48 blocks the entity is skipped altogether.
 */
package com.welbelix.sgjourney_mobs.entities;

import com.welbelix.sgjourney_mobs.client.render.obj.ObjMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

public class ReplicatorRenderer extends MobRenderer<Replicator, ReplicatorRenderer.ReplicatorModel> {
	private static final ResourceLocation TEXTURE =
			ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/entity/replicator.png");

	public ReplicatorRenderer(EntityRendererProvider.Context context) {
		// 0.5 is the shadow radius.
		super(context, new ReplicatorModel(), 0.5f);
	}

	@Override
	public ResourceLocation getTextureLocation(Replicator entity) {
		return TEXTURE;
	}

	@Override
	public boolean shouldRender(Replicator entity, Frustum frustum, double camX, double camY, double camZ) {
		// Skip rendering entirely beyond 48 blocks.
		if (entity.distanceToSqr(camX, camY, camZ) > (48.0 * 48.0)) return false;
		// Within 48 blocks, normal frustum culling still decides.
		return super.shouldRender(entity, frustum, camX, camY, camZ);
	}

	public static final class ReplicatorModel extends EntityModel<Replicator> {
		private static final ResourceLocation MODEL =
				ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "models/entity/replicator.obj");
		// Reduced-detail variants used at medium and far distance.
		private static final ResourceLocation MEDIUM_MODEL =
				ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "models/entity/replicator_medium.obj");
		private static final ResourceLocation FAR_MODEL =
				ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "models/entity/replicator_far.obj");
		private static final float MODEL_SCALE = 0.045f;
		/**
		 * Equal red, green and blue of 185 out of 255 give the mesh a uniform grey tint.
		 */
		private static final int METAL_TINT = 185;

		private static final String BODY = "body";
		private static final String LEFT_FRONT_LEG = "left_front_leg";
		private static final String RIGHT_FRONT_LEG = "right_front_leg";
		private static final String LEFT_BACK_LEG = "left_back_leg";
		private static final String RIGHT_BACK_LEG = "right_back_leg";

		/**
		 * One model serves every Replicator, so these angles (radians) hold whatever setupAnim
		 * last computed for the entity about to be drawn.
		 */
		private float leftFrontSweep;
		private float rightFrontSweep;
		private float leftBackSweep;
		private float rightBackSweep;
		private float leftFrontLift;
		private float rightFrontLift;
		private float leftBackLift;
		private float rightBackLift;
		/**
		 * 0 is the full animated mesh, 1 the medium mesh, 2 the far mesh.
		 */
		private int detailLevel;

		public ReplicatorModel() {
			// Cutout rendering with no back-face culling, so faces stay visible from both sides.
			super(RenderType::entityCutoutNoCull);
		}

		@Override
		public void setupAnim(Replicator entity, float limbSwing, float limbSwingAmount,
							  float ageInTicks, float netHeadYaw, float headPitch) {
			Entity cameraEntity = net.minecraft.client.Minecraft.getInstance().getCameraEntity();
			// With no camera entity the distance counts as 0, which selects full detail.
			double distanceSqr = cameraEntity == null ? 0.0 : entity.distanceToSqr(cameraEntity);
			// Compares squared distances against 100 (10 blocks) and 576 (24 blocks). A camera 15
			// blocks away gives 225, which selects detail 1.
			this.detailLevel = distanceSqr > (24.0 * 24.0) ? 2 : distanceSqr > (10.0 * 10.0) ? 1 : 0;
			// Clamping to 0 to 1 keeps every leg angle within ±0.4 radians.
			float amount = Mth.clamp(limbSwingAmount, 0.0f, 1.0f);
			// Doubling the 0.6662 gait factor makes the legs cycle twice as often per unit of limb
			// swing.
			float swing = limbSwing * 0.6662f * 2f;
			float backSweep = -Mth.cos(swing) * 0.4f * amount;
			// Front legs run 1.5π (three quarters of a cycle) after the back legs. Sweep follows
			// cosine and lift the absolute sine, so legs lift on both halves of a sweep. At swing
			// 0 with amount 1: back sweep -0.4 and lift 0, front sweep 0 and lift 0.4.
			float frontSweep = -Mth.cos(swing + (float) Math.PI * 1.5f) * 0.4f * amount;
			float backLift = Math.abs(Mth.sin(swing)) * 0.4f * amount;
			float frontLift = Math.abs(Mth.sin(swing + (float) Math.PI * 1.5f)) * 0.4f * amount;

			// Left legs take the negated values, mirroring the right side.
			this.rightBackSweep = backSweep;
			this.leftBackSweep = -backSweep;
			this.rightFrontSweep = frontSweep;
			this.leftFrontSweep = -frontSweep;
			this.rightBackLift = backLift;
			this.leftBackLift = -backLift;
			this.rightFrontLift = frontLift;
			this.leftFrontLift = -frontLift;
		}

		@Override
		public void renderToBuffer(PoseStack poseStack, com.mojang.blaze3d.vertex.VertexConsumer buffer,
								   int packedLight, int packedOverlay, int color) {
			// The reduced meshes are drawn whole, so the leg angles are ignored at detail 1 or 2.
			if (this.detailLevel != 0) {
				renderStaticDistanceModel(ObjMesh.load(this.detailLevel == 1 ? MEDIUM_MODEL : FAR_MODEL), poseStack, buffer, packedLight);
				return;
			}

			ObjMesh currentMesh = ObjMesh.load(MODEL);
			// The body gets zero rotation; each leg group below gets its own sweep and lift.
			renderGroup(currentMesh, BODY, poseStack, buffer, packedLight, 0f, 0f);
			renderGroup(currentMesh, LEFT_FRONT_LEG, poseStack, buffer, packedLight, this.leftFrontSweep, this.leftFrontLift);
			renderGroup(currentMesh, RIGHT_FRONT_LEG, poseStack, buffer, packedLight, this.rightFrontSweep, this.rightFrontLift);
			renderGroup(currentMesh, LEFT_BACK_LEG, poseStack, buffer, packedLight, this.leftBackSweep, this.leftBackLift);
			renderGroup(currentMesh, RIGHT_BACK_LEG, poseStack, buffer, packedLight, this.rightBackSweep, this.rightBackLift);
		}

		private void renderStaticDistanceModel(ObjMesh mesh, PoseStack poseStack,
											   com.mojang.blaze3d.vertex.VertexConsumer buffer, int packedLight) {
			poseStack.pushPose();
			// Same base transform as renderGroup minus the leg rotations, so the reduced meshes
			// line up with the full model.
			poseStack.translate(0f, 1.5f, 0f);
			poseStack.scale(MODEL_SCALE, MODEL_SCALE, MODEL_SCALE);
			poseStack.mulPose(Axis.XP.rotationDegrees(90f));
			mesh.renderAllAsQuads(poseStack, buffer, packedLight, METAL_TINT, METAL_TINT, METAL_TINT, 255);
			poseStack.popPose();
		}

		private void renderGroup(ObjMesh currentMesh, String group, PoseStack poseStack,
								 com.mojang.blaze3d.vertex.VertexConsumer buffer, int packedLight,
								 float sweep, float lift) {
			// Each group pushes and pops its own pose, so one leg's rotation never carries into
			// the next group.
			poseStack.pushPose();
			poseStack.translate(0f, 1.5f, 0f);
			poseStack.scale(MODEL_SCALE, MODEL_SCALE, MODEL_SCALE);
			poseStack.mulPose(Axis.XP.rotationDegrees(90f));
			// Applied after the 90° X turn, sweep and lift rotate about the mesh origin in the
			// mesh's own frame.
			poseStack.mulPose(Axis.ZP.rotation(sweep));
			poseStack.mulPose(Axis.YP.rotation(lift));
			currentMesh.renderGroupAsQuads(poseStack, buffer, group, packedLight, METAL_TINT, METAL_TINT, METAL_TINT, 255);
			poseStack.popPose();
		}
	}
}
