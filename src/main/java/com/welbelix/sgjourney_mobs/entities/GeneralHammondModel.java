/*
 * Player-shaped model that draws its six base parts through one reusable atlas consumer. Before
 * each part is drawn, the consumer is re-bound to that part's entry in the skin layout.
 */
package com.welbelix.sgjourney_mobs.entities;

import com.welbelix.sgjourney_mobs.sg30.SG30AtlasConsumer;
import com.welbelix.sgjourney_mobs.sg30.SG30SkinLayout;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

public final class GeneralHammondModel extends PlayerModel<GeneralHammond>
{
	private final SG30SkinLayout layout;
	/**
	 * One instance serves every part and every frame, so bind must be called again before each
	 * part is drawn.
	 */
	private final SG30AtlasConsumer atlas = new SG30AtlasConsumer();

	public GeneralHammondModel(ModelPart root, SG30SkinLayout layout)
	{
		super(root, false);
		this.layout = layout;
	}

	/**
	 * The parent renderToBuffer is not called, so only head, body, arms and legs are drawn. The
	 * hat, jacket, sleeve and pants overlays never reach the buffer from here.
	 */
	@Override
	public void renderToBuffer(PoseStack poses, VertexConsumer out, int light, int overlay, int tint)
	{
		head.render(poses, atlas.bind(out, layout.part("head")), light, overlay, tint);
		body.render(poses, atlas.bind(out, layout.part("body")), light, overlay, tint);
		rightArm.render(poses, atlas.bind(out, layout.part("right_arm")), light, overlay, tint);
		leftArm.render(poses, atlas.bind(out, layout.part("left_arm")), light, overlay, tint);
		rightLeg.render(poses, atlas.bind(out, layout.part("right_leg")), light, overlay, tint);
		leftLeg.render(poses, atlas.bind(out, layout.part("left_leg")), light, overlay, tint);
	}
}
