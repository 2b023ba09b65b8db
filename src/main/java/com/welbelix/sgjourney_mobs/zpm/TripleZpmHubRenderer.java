/*
 * Draws the hub in the world. It first turns the pose to match the block's FACING, then draws
 * three thin full-bright strips just under the top face. For each slot holding a ZPM, it draws
 * that item's model scaled down above its socket. A module glows at full brightness only when it
 * holds energy.
 */
package com.welbelix.sgjourney_mobs.zpm;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.povstalec.sgjourney.common.init.ItemInit;
import net.povstalec.sgjourney.common.items.ZeroPointModule;

public final class TripleZpmHubRenderer implements BlockEntityRenderer<TripleZpmHubBlockEntity>
{
	/**
	 * Plain texture for the connector strips; the vertex colour passed to quad supplies the tint.
	 */
	private static final ResourceLocation WHITE = ResourceLocation.withDefaultNamespace("textures/block/white_concrete.png");
	/**
	 * Socket centres as {x, z} in block pixels, indexed by slot number, so there must be at least
	 * SLOT_COUNT rows.
	 */
	private static final float[][] SOCKETS = {{4.0F, 4.0F}, {12.0F, 4.0F}, {8.0F, 12.0F}};
	private static final float MODULE_SCALE = 0.4F;
	/**
	 * In blocks, about 14.04 pixels up (0.8775 × 16).
	 */
	private static final double MODULE_CENTER_Y = 0.8775D;

	private final ItemRenderer itemRenderer;

	public TripleZpmHubRenderer(BlockEntityRendererProvider.Context context)
	{
		itemRenderer = context.getItemRenderer();
	}

	@Override
	public AABB getRenderBoundingBox(TripleZpmHubBlockEntity blockEntity)
	{
		// The block's own cube grown 0.03 blocks upward; culling uses this box, so geometry drawn
		// past it may disappear near screen edges.
		return new AABB(blockEntity.getBlockPos()).expandTowards(0.0D, 0.03D, 0.0D);
	}

	/**
	 * Takes corners in pixels and divides them by 16 into block units. The UVs run (0,0), (1,0),
	 * (1,1), (0,1) for corners 0 to 3, so the whole texture is stretched once over the quad.
	 */
	private static void quad(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, int color, float[] first, float[] second, float[] third, float[] fourth, float normalX, float normalY, float normalZ)
	{
		float[][] vertices = {first, second, third, fourth};
		for(int i = 0; i < vertices.length; i++)
		{
			float[] vertex = vertices[i];
			consumer.addVertex(poseStack.last(), vertex[0] / 16.0F, vertex[1] / 16.0F, vertex[2] / 16.0F)
					.setColor(color)
					.setUv(i == 1 || i == 2 ? 1.0F : 0.0F, i >= 2 ? 1.0F : 0.0F)
					.setOverlay(overlay)
					.setLight(light)
					.setNormal(poseStack.last(), normalX, normalY, normalZ);
		}
	}

	@Override
	public void render(TripleZpmHubBlockEntity blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int light, int overlay)
	{
		poseStack.pushPose();
		// Translating by half a block before and after the yaw turns the block about its vertical
		// centre line instead of its corner.
		poseStack.translate(0.5D, 0.0D, 0.5D);
		float yaw = switch(blockEntity.getBlockState().getValue(TripleZpmHubBlock.FACING))
		{
			case EAST -> -90.0F;
			case SOUTH -> 180.0F;
			case WEST -> 90.0F;
			// NORTH, and any other value, keeps the model unrotated.
			default -> 0.0F;
		};
		poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
		poseStack.translate(-0.5D, 0.0D, -0.5D);

		// No-cull, so the strips show from both sides.
		VertexConsumer connectorConsumer = buffer.getBuffer(RenderType.entityCutoutNoCull(WHITE));
		// Each row is {x pixel, z pixel, yaw in degrees} for one strip.
		float[][] connectors = {
				{8.0F, 2.7F, 0.0F},
				{3.8F, 8.5F, -45.0F},
				{12.2F, 8.5F, 45.0F}
		};
		for(float[] connector : connectors)
		{
			poseStack.pushPose();
			// 0.99625 blocks is about 15.94 pixels, placing the strips just under the top face.
			poseStack.translate(connector[0] / 16.0D, 0.99625D, connector[1] / 16.0D);
			poseStack.mulPose(Axis.YP.rotationDegrees(connector[2]));
			// Each strip spans 1.44 by 0.13 pixels, centred on the connector point, with an upward normal.
			quad(poseStack, connectorConsumer, LightTexture.FULL_BRIGHT, overlay, 0xFFD1FFFF, new float[]{-0.72F, 0.0F, -0.065F}, new float[]{-0.72F, 0.0F, 0.065F}, new float[]{0.72F, 0.0F, 0.065F}, new float[]{0.72F, 0.0F, -0.065F}, 0.0F, 1.0F, 0.0F);
			poseStack.popPose();
		}

		for(int i = 0; i < TripleZpmHubBlockEntity.SLOT_COUNT; i++)
		{
			ItemStack module = blockEntity.inventory.getStackInSlot(i);
			// Empty slots and any non-ZPM item are skipped.
			if(!module.is(ItemInit.ZPM.get()))
				continue;
			poseStack.pushPose();
			// For example, slot 2 centres at (0.5, 0.8775, 0.75) blocks, since 8/16 = 0.5 and
			// 12/16 = 0.75.
			poseStack.translate(SOCKETS[i][0] / 16.0D, MODULE_CENTER_Y, SOCKETS[i][1] / 16.0D);
			poseStack.scale(MODULE_SCALE, MODULE_SCALE, MODULE_SCALE);
			BakedModel moduleModel = itemRenderer.getModel(module, blockEntity.getLevel(), null, 0);
			// A charged module ignores world light and renders at full brightness; an empty one
			// uses the block's light.
			itemRenderer.render(module, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, false, poseStack, buffer,
					ZeroPointModule.hasEnergy(module) ? LightTexture.FULL_BRIGHT : light, overlay, moduleModel);
			poseStack.popPose();
		}

		// Pops the outer facing pose, keeping pushes and pops balanced for the caller's stack.
		poseStack.popPose();
	}
}
