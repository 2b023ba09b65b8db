/*
 * Bakes a six-part humanoid mesh once, keeps a reference to each part, and turns only the head
 * from look angles. renderToBuffer draws the head and then hands the rest to renderDetails, so the
 * base and detail passes share one list of body parts. renderFace draws the head alone. The head
 * rotation that setupAnim writes stays on the part and applies to whichever render method runs
 * after it.
 */
package com.welbelix.sgjourney_mobs.jacob;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * A standing humanoid in a player-style 64x64 layout. The base pass draws every part; the detail
 * pass draws the body, arms and legs again with the details texture, and the face pass only the
 * head with the face texture.
 */
public final class JacobModel extends EntityModel<JacobCarter> {
    private final ModelPart head;
    private final ModelPart body;
    private final ModelPart rightArm;
    private final ModelPart leftArm;
    private final ModelPart rightLeg;
    private final ModelPart leftLeg;

    public JacobModel() {
        // Bakes the mesh straight from layer() rather than from a registered layer, so each
        // instance owns its parts. The names read below must match the names added in layer(), or
        // getChild fails.
        ModelPart root = layer().bakeRoot();
        this.head = root.getChild("head");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    private static LayerDefinition layer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Sizes are in model pixels with y growing downward, so the 8-pixel head spans y -8 to 0,
        // just above the body's 0 to 12.
        root.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0).addBox(-4F, -8F, -4F, 8F, 8F, 8F), PartPose.ZERO);
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(16, 16).addBox(-4F, 0F, -2F, 8F, 12F, 4F), PartPose.ZERO);
        // The arm pivot sits 5 pixels out and 2 down. The right box runs from -3 to 1 around it,
        // so -8 to -4 overall, flush against the body edge at -4.
        root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(40, 16).addBox(-3F, -2F, -2F, 4F, 12F, 4F), PartPose.offset(-5F, 2F, 0F));
        // The left arm and left leg read from the y 48 rows, the separate left-limb areas of the
        // 64x64 player layout.
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(32, 48).addBox(-1F, -2F, -2F, 4F, 12F, 4F), PartPose.offset(5F, 2F, 0F));
        // Legs hang from y 12, the bottom of the body, at ±1.9. The right leg spans -3.9 to 0.1
        // and the left -0.1 to 3.9, so the two overlap by 0.2 on the centre line.
        root.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(0, 16).addBox(-2F, 0F, -2F, 4F, 12F, 4F), PartPose.offset(-1.9F, 12F, 0F));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(16, 48).addBox(-2F, 0F, -2F, 4F, 12F, 4F), PartPose.offset(1.9F, 12F, 0F));
        // The 64x64 size turns texOffs pixel offsets into UVs, so the bound textures need the same
        // layout.
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(JacobCarter entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Jacob does not walk, so only the head follows the look goals.
        this.head.yRot = netHeadYaw * ((float) Math.PI / 180F);
        this.head.xRot = headPitch * ((float) Math.PI / 180F);
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int light, int overlay, int color) {
        // Head first, then the five parts renderDetails draws, so a full pass covers all six parts
        // exactly once.
        this.head.render(poseStack, buffer, light, overlay, color);
        renderDetails(poseStack, buffer, light, overlay, color);
    }

    /**
     * Draws every part except the head. renderToBuffer depends on this to finish the base pass, so
     * a part added here also shows up there.
     */
    public void renderDetails(PoseStack poseStack, VertexConsumer buffer, int light, int overlay, int color) {
        this.body.render(poseStack, buffer, light, overlay, color);
        this.rightArm.render(poseStack, buffer, light, overlay, color);
        this.leftArm.render(poseStack, buffer, light, overlay, color);
        this.rightLeg.render(poseStack, buffer, light, overlay, color);
        this.leftLeg.render(poseStack, buffer, light, overlay, color);
    }

    public void renderFace(PoseStack poseStack, VertexConsumer buffer, int light, int overlay, int color) {
        this.head.render(poseStack, buffer, light, overlay, color);
    }
}
