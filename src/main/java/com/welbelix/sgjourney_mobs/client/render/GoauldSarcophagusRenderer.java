package com.welbelix.sgjourney_mobs.client.render;

import com.welbelix.sgjourney_mobs.block_entities.sarcophagus.GoauldSarcophagusBlockEntity;
import com.welbelix.sgjourney_mobs.blocks.sarcophagus.GoauldSarcophagusBlock;
import com.welbelix.sgjourney_mobs.blocks.sarcophagus.GoauldSarcophagusMultiblock;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Draws the whole three-block sarcophagus from its foot controller: plinth, casket, gold bands and
 * the lid, which rises and slides aside as the sarcophagus opens. A closed casket that is treating
 * its patient glows along the lid seam.
 */
public class GoauldSarcophagusRenderer implements BlockEntityRenderer<GoauldSarcophagusBlockEntity> {
	private static final ResourceLocation PANEL_TEXTURE =
			ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/block/goauld_sarcophagus_panel.png");
	private static final ResourceLocation GOLD_TEXTURE =
			ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/block/goauld_sarcophagus_gold.png");
	private static final ResourceLocation TRIM_TEXTURE =
			ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/block/goauld_sarcophagus_trim.png");
	private static final int FULL_BRIGHT = 0xF000F0;

	/**
	 * The casket runs along local -z from the controller's back edge (z 0.5) to the head part's
	 * far edge (z -2.5), trimmed a little at both ends.
	 */
	private static final float FOOT_Z = 0.44F;
	private static final float HEAD_Z = -2.44F;
	/**
	 * The body matches the 14 px block shape, so the lid sits on top at 0.875.
	 */
	private static final float BODY_TOP = 0.875F;

	public GoauldSarcophagusRenderer(BlockEntityRendererProvider.Context ignored) {
	}

	@Override
	public void render(GoauldSarcophagusBlockEntity blockEntity, float partialTicks, PoseStack poseStack,
					   MultiBufferSource buffer, int packedLight, int packedOverlay) {
		BlockState state = blockEntity.getBlockState();
		if (!state.hasProperty(GoauldSarcophagusBlock.FACING))
			return;

		Direction facing = state.getValue(GoauldSarcophagusBlock.FACING);
		float open = blockEntity.getAnimationProgress(partialTicks);

		poseStack.pushPose();
		poseStack.translate(0.5F, 0.0F, 0.5F);
		// After this, local -z points along the facing, toward the middle and head parts.
		rotateToFacing(poseStack, facing);

		VertexConsumer trim = buffer.getBuffer(RenderType.entityCutoutNoCull(TRIM_TEXTURE));
		// Plinth, a step wider than the casket.
		cuboid(poseStack, trim, -0.48F, 0.0F, HEAD_Z - 0.04F, 0.48F, 0.12F, FOOT_Z + 0.04F, packedLight, 0xB0, 0x9E, 0x86);

		VertexConsumer panel = buffer.getBuffer(RenderType.entityCutoutNoCull(PANEL_TEXTURE));
		// The casket narrows slightly toward the foot, like a body-shaped coffin.
		cuboid(poseStack, panel, -0.42F, 0.12F, HEAD_Z, 0.42F, BODY_TOP, -0.6F, packedLight, 0xD6, 0xC6, 0xAE);
		cuboid(poseStack, panel, -0.38F, 0.12F, -0.6F, 0.38F, BODY_TOP, FOOT_Z, packedLight, 0xCC, 0xBC, 0xA4);

		VertexConsumer gold = buffer.getBuffer(RenderType.entityCutoutNoCull(GOLD_TEXTURE));
		// Gold bands around the casket, at the foot, the middle and near the head.
		for (float bandZ : new float[]{0.1F, -1.0F, -2.1F}) {
			float half = bandZ > -0.6F ? 0.39F : 0.43F;
			cuboid(poseStack, gold, -half, 0.12F, bandZ - 0.06F, half, BODY_TOP + 0.005F, bandZ + 0.06F,
					packedLight, 0xFF, 0xE0, 0x90);
		}

		// At open = 1 the lid has risen 0.3 and slid 0.7 to the left, clearing the right side where
		// the patient climbs out.
		float lift = open * 0.3F;
		float slide = -open * 0.7F;
		gold = buffer.getBuffer(RenderType.entityCutoutNoCull(GOLD_TEXTURE));
		cuboid(poseStack, gold, -0.44F + slide, BODY_TOP + lift, HEAD_Z - 0.02F, 0.44F + slide, BODY_TOP + 0.1F + lift,
				-0.6F, packedLight, 0xF2, 0xD2, 0x7C);
		cuboid(poseStack, gold, -0.40F + slide, BODY_TOP + lift, -0.6F, 0.40F + slide, BODY_TOP + 0.1F + lift,
				FOOT_Z + 0.02F, packedLight, 0xE8, 0xC8, 0x72);
		trim = buffer.getBuffer(RenderType.entityCutoutNoCull(TRIM_TEXTURE));
		// A raised ridge along the lid, and the face plate at its head end.
		cuboid(poseStack, trim, -0.08F + slide, BODY_TOP + 0.1F + lift, HEAD_Z + 0.2F, 0.08F + slide,
				BODY_TOP + 0.16F + lift, FOOT_Z - 0.2F, packedLight, 0xE2, 0xD2, 0xB1);
		cuboid(poseStack, trim, -0.24F + slide, BODY_TOP + 0.1F + lift, HEAD_Z + 0.12F, 0.24F + slide,
				BODY_TOP + 0.18F + lift, HEAD_Z + 0.6F, packedLight, 0xEC, 0xDB, 0xB4);

		if (blockEntity.isTreating() && open < 0.05F && blockEntity.getLevel() != null) {
			renderTreatmentGlow(blockEntity, poseStack, buffer, partialTicks);
		}
		poseStack.popPose();
	}

	/**
	 * A full-bright seam of light around the lid's lower edge, pulsing about once every three
	 * seconds while the patient is treated.
	 */
	private static void renderTreatmentGlow(GoauldSarcophagusBlockEntity blockEntity, PoseStack poseStack,
											MultiBufferSource buffer, float partialTicks) {
		double age = blockEntity.getLevel().getGameTime() + (double) partialTicks;
		int alpha = 120 + Math.round((float) Math.sin(age * 0.1F) * 60.0F);
		VertexConsumer glow = buffer.getBuffer(RenderType.entityTranslucentEmissive(GOLD_TEXTURE));
		float y0 = BODY_TOP - 0.01F;
		float y1 = BODY_TOP + 0.02F;
		translucentCuboid(poseStack, glow, -0.45F, y0, HEAD_Z - 0.03F, 0.45F, y1, FOOT_Z + 0.03F, alpha);
	}

	/**
	 * NORTH and both vertical directions keep a yaw of 0.
	 */
	private static void rotateToFacing(PoseStack poseStack, Direction facing) {
		float rotation = switch (facing) {
			case SOUTH -> 180.0F;
			case WEST -> 90.0F;
			case EAST -> -90.0F;
			default -> 0.0F;
		};
		poseStack.mulPose(Axis.YP.rotationDegrees(rotation));
	}

	private static void translucentCuboid(PoseStack poseStack, VertexConsumer vertices, float minX, float minY,
										  float minZ, float maxX, float maxY, float maxZ, int alpha) {
		PoseStack.Pose pose = poseStack.last();
		quad(vertices, pose, minX, minY, minZ, maxX, minY, minZ, maxX, maxY, minZ, minX, maxY, minZ,
				0, 0, -1, FULL_BRIGHT, 0xFF, 0xD8, 0x70, alpha);
		quad(vertices, pose, maxX, minY, maxZ, minX, minY, maxZ, minX, maxY, maxZ, maxX, maxY, maxZ,
				0, 0, 1, FULL_BRIGHT, 0xFF, 0xD8, 0x70, alpha);
		quad(vertices, pose, minX, minY, maxZ, minX, minY, minZ, minX, maxY, minZ, minX, maxY, maxZ,
				-1, 0, 0, FULL_BRIGHT, 0xFF, 0xD8, 0x70, alpha);
		quad(vertices, pose, maxX, minY, minZ, maxX, minY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ,
				1, 0, 0, FULL_BRIGHT, 0xFF, 0xD8, 0x70, alpha);
	}

	/**
	 * Six quads; expects min <= max on each axis so the fixed normals face outward.
	 */
	private static void cuboid(PoseStack poseStack, VertexConsumer vertices, float minX, float minY, float minZ,
							   float maxX, float maxY, float maxZ, int packedLight, int r, int g, int b) {
		PoseStack.Pose pose = poseStack.last();
		quad(vertices, pose, minX, minY, minZ, maxX, minY, minZ, maxX, maxY, minZ, minX, maxY, minZ,
				0, 0, -1, packedLight, r, g, b, 255);
		quad(vertices, pose, maxX, minY, maxZ, minX, minY, maxZ, minX, maxY, maxZ, maxX, maxY, maxZ,
				0, 0, 1, packedLight, r, g, b, 255);
		quad(vertices, pose, minX, minY, maxZ, minX, minY, minZ, minX, maxY, minZ, minX, maxY, maxZ,
				-1, 0, 0, packedLight, r, g, b, 255);
		quad(vertices, pose, maxX, minY, minZ, maxX, minY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ,
				1, 0, 0, packedLight, r, g, b, 255);
		quad(vertices, pose, minX, maxY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, minX, maxY, maxZ,
				0, 1, 0, packedLight, r, g, b, 255);
		quad(vertices, pose, minX, minY, maxZ, maxX, minY, maxZ, maxX, minY, minZ, minX, minY, minZ,
				0, -1, 0, packedLight, r, g, b, 255);
	}

	private static void quad(VertexConsumer vertices, PoseStack.Pose pose, float x1, float y1, float z1,
							 float x2, float y2, float z2, float x3, float y3, float z3,
							 float x4, float y4, float z4, float nx, float ny, float nz,
							 int packedLight, int r, int g, int b, int alpha) {
		vertex(vertices, pose, x1, y1, z1, 0, 1, nx, ny, nz, packedLight, r, g, b, alpha);
		vertex(vertices, pose, x2, y2, z2, 1, 1, nx, ny, nz, packedLight, r, g, b, alpha);
		vertex(vertices, pose, x3, y3, z3, 1, 0, nx, ny, nz, packedLight, r, g, b, alpha);
		vertex(vertices, pose, x4, y4, z4, 0, 0, nx, ny, nz, packedLight, r, g, b, alpha);
	}

	private static void vertex(VertexConsumer vertices, PoseStack.Pose pose, float x, float y, float z, float u, float v,
							   float nx, float ny, float nz, int packedLight, int r, int g, int b, int alpha) {
		vertices.addVertex(pose, x, y, z).setColor(r, g, b, alpha).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(packedLight).setNormal(pose, nx, ny, nz);
	}

	/**
	 * The casket reaches two blocks past the controller, so it must not be culled with it.
	 */
	@Override
	public boolean shouldRenderOffScreen(GoauldSarcophagusBlockEntity blockEntity) {
		return true;
	}

	@Override
	public AABB getRenderBoundingBox(GoauldSarcophagusBlockEntity blockEntity) {
		BlockPos pos = blockEntity.getBlockPos();
		BlockState state = blockEntity.getBlockState();
		if (!state.hasProperty(GoauldSarcophagusBlock.FACING))
			return new AABB(pos);
		BlockPos head = GoauldSarcophagusMultiblock.headPos(pos, state.getValue(GoauldSarcophagusBlock.FACING));
		// One block of headroom over the whole length covers the raised lid, and one to each side
		// covers it slid aside.
		return new AABB(pos).minmax(new AABB(head)).inflate(1.0D, 0.0D, 1.0D).expandTowards(0.0D, 1.0D, 0.0D);
	}
}
