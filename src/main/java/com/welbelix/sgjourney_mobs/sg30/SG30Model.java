/*
 * Player-shaped model that draws only the six base parts. Each part is sent through one shared
 * atlas consumer bound to that part's entry in the skin layout, so its UVs are remapped before
 * they reach the buffer.
 */
package com.welbelix.sgjourney_mobs.sg30;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

public final class SG30Model extends PlayerModel<SG30Companion> {
    private final SG30SkinLayout layout;
    /**
     * One consumer per model is reused for every part and every frame; it carries no quad between
     * parts because each part emits whole quads.
     */
    private final SG30AtlasConsumer atlas = new SG30AtlasConsumer();

    public SG30Model(ModelPart root, SG30SkinLayout layout) {
        super(root, false);
        this.layout = layout;
    }

    @Override
    public void renderToBuffer(PoseStack poses, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        // The hat, jacket, sleeve and pants overlays are never drawn here. Each part name must
        // match a name read by SG30SkinLayout.read.
        head.render(poses, atlas.bind(buffer, layout.part("head")), packedLight, packedOverlay, color);
        body.render(poses, atlas.bind(buffer, layout.part("body")), packedLight, packedOverlay, color);
        rightArm.render(poses, atlas.bind(buffer, layout.part("right_arm")), packedLight, packedOverlay, color);
        leftArm.render(poses, atlas.bind(buffer, layout.part("left_arm")), packedLight, packedOverlay, color);
        rightLeg.render(poses, atlas.bind(buffer, layout.part("right_leg")), packedLight, packedOverlay, color);
        leftLeg.render(poses, atlas.bind(buffer, layout.part("left_leg")), packedLight, packedOverlay, color);
    }
}
