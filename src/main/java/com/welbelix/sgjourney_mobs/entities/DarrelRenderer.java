/*
 * Renders the boss with a custom dragon model built from the ender dragon model layer's parts and
 * its own texture. setupAnim turns the entity's age into a shared animation time and sets the
 * head, jaw, wing and leg rotations. renderToBuffer then draws the body, wings and legs once, and
 * reuses the single neck part as a 5-segment neck ending in the head and as a 12-segment tail. It
 * moves the neck part before each draw, so setupAnim has to run before renderToBuffer each frame.
 */
package com.welbelix.sgjourney_mobs.entities;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class DarrelRenderer extends MobRenderer<Darrel, DarrelRenderer.DarrelDragonModel> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/entity/darrel.png");

    public DarrelRenderer(EntityRendererProvider.Context context) {
        // The final argument is the shadow radius.
        super(context, new DarrelDragonModel(context.bakeLayer(ModelLayers.ENDER_DRAGON)), 3.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(Darrel entity) {
        return TEXTURE;
    }

    @Override
    protected void setupRotations(Darrel entity, PoseStack poseStack, float bob, float yBodyRot, float partialTick, float scale) {
        super.setupRotations(entity, poseStack, bob, yBodyRot, partialTick, scale);
        // Adds a pitch tilt of 35% of the entity's x rotation on top of the standard mob
        // rotations.
        poseStack.mulPose(Axis.XP.rotationDegrees(entity.getXRot() * 0.35F));
    }

    public static final class DarrelDragonModel extends EntityModel<Darrel> {
        private final ModelPart head;
        private final ModelPart jaw;
        private final ModelPart neck;
        private final ModelPart body;
        private final ModelPart leftWing;
        private final ModelPart leftWingTip;
        private final ModelPart rightWing;
        private final ModelPart rightWingTip;
        private final ModelPart leftFrontLeg;
        private final ModelPart leftRearLeg;
        private final ModelPart rightFrontLeg;
        private final ModelPart rightRearLeg;

        /**
         * Written by setupAnim and read by the neck and tail helpers to phase their waves.
         */
        private float animationTime;

        /**
         * Child names follow the ender dragon layer, where the jaw sits under the head and each
         * wing tip under its wing.
         */
        public DarrelDragonModel(ModelPart root) {
            this.head = root.getChild("head");
            this.jaw = this.head.getChild("jaw");
            this.neck = root.getChild("neck");
            this.body = root.getChild("body");
            this.leftWing = root.getChild("left_wing");
            this.leftWingTip = this.leftWing.getChild("left_wing_tip");
            this.rightWing = root.getChild("right_wing");
            this.rightWingTip = this.rightWing.getChild("right_wing_tip");
            this.leftFrontLeg = root.getChild("left_front_leg");
            this.leftRearLeg = root.getChild("left_hind_leg");
            this.rightFrontLeg = root.getChild("right_front_leg");
            this.rightRearLeg = root.getChild("right_hind_leg");
        }

        @Override
        public void setupAnim(Darrel entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
            // At 0.12 radians per tick, one wing flap lasts 2π / 0.12, about 52 ticks.
            this.animationTime = ageInTicks * 0.12F;

            float flap = Mth.sin(this.animationTime);

            // (sin + 1) ranges over 0..2, so the jaw opens between 0.15 and 0.31 radians.
            this.jaw.xRot = 0.15F + (Mth.sin(this.animationTime * 0.55F) + 1.0F) * 0.08F;

            // Degrees are converted to radians and damped to 35% of the yaw and 25% of the pitch,
            // so the head only partly follows where the mob looks.
            this.head.yRot = netHeadYaw * ((float) Math.PI / 180F) * 0.35F;
            this.head.xRot = headPitch * ((float) Math.PI / 180F) * 0.25F;

            this.leftWing.xRot = 0.125F - Mth.cos(this.animationTime) * 0.2F;
            this.leftWing.yRot = -0.25F;
            this.leftWing.zRot = -(flap + 0.125F) * 0.8F;
            this.leftWingTip.zRot = (Mth.sin(this.animationTime + 2.0F) + 0.5F) * 0.75F;
            // The right wing mirrors the left: the same pitch, with negated yaw and roll.
            this.rightWing.xRot = this.leftWing.xRot;
            this.rightWing.yRot = -this.leftWing.yRot;
            this.rightWing.zRot = -this.leftWing.zRot;
            this.rightWingTip.zRot = -this.leftWingTip.zRot;

            // Leg pitch sways between 0.95 and 1.05 radians, and the front legs are raised by a
            // further 0.3.
            float legPitch = 1.0F + Mth.sin(this.animationTime) * 0.05F;
            this.leftFrontLeg.xRot = legPitch + 0.3F;
            this.rightFrontLeg.xRot = this.leftFrontLeg.xRot;
            this.leftRearLeg.xRot = legPitch;
            this.rightRearLeg.xRot = legPitch;
        }

        @Override
        public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
            poseStack.pushPose();
            // Offsets every part before drawing; push and pop keep the offset from reaching
            // anything rendered later.
            poseStack.translate(0.0F, -1.0F, -3.0F);

            this.body.render(poseStack, buffer, packedLight, packedOverlay, color);
            this.leftWing.render(poseStack, buffer, packedLight, packedOverlay, color);
            this.rightWing.render(poseStack, buffer, packedLight, packedOverlay, color);
            this.leftFrontLeg.render(poseStack, buffer, packedLight, packedOverlay, color);
            this.rightFrontLeg.render(poseStack, buffer, packedLight, packedOverlay, color);
            this.leftRearLeg.render(poseStack, buffer, packedLight, packedOverlay, color);
            this.rightRearLeg.render(poseStack, buffer, packedLight, packedOverlay, color);

            // Drawn last because both helpers reposition the shared neck part.
            this.renderNeckAndHead(poseStack, buffer, packedLight, packedOverlay, color);
            this.renderTail(poseStack, buffer, packedLight, packedOverlay, color);

            poseStack.popPose();
        }

        private void renderNeckAndHead(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
            // Each of the 5 segments steps 10 model units along its own pitch and yaw. With zero
            // rotation, z moves by -10 each time, so the head ends at (0, 20, -62).
            float x = 0.0F;
            float y = 20.0F;
            float z = -12.0F;

            for (int segment = 0; segment < 5; segment++) {
                this.neck.x = x;
                this.neck.y = y;
                this.neck.z = z;
                this.neck.xRot = Mth.cos(this.animationTime + segment * 0.45F) * 0.05F;
                this.neck.yRot = Mth.sin(this.animationTime * 0.35F + segment * 0.3F) * 0.04F;
                this.neck.zRot = 0.0F;
                this.neck.render(poseStack, buffer, packedLight, packedOverlay, color);

                y += Mth.sin(this.neck.xRot) * 10.0F;
                z -= Mth.cos(this.neck.xRot) * 10.0F;
                x -= Mth.sin(this.neck.yRot) * 10.0F;
            }

            // The head goes at the end of the chain, keeping the rotations setupAnim gave it.
            this.head.x = x;
            this.head.y = y;
            this.head.z = z;
            this.head.render(poseStack, buffer, packedLight, packedOverlay, color);
        }

        private void renderTail(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
            float x = 0.0F;
            float y = 10.0F;
            // The tail starts behind the body. A yaw of π plus a small wave turns each segment
            // backwards, so with no wave cos(π) = -1 and z grows by 10 per segment, from 60 to 180
            // after 12 segments.
            float z = 60.0F;

            for (int segment = 0; segment < 12; segment++) {
                float wave = Mth.sin(this.animationTime * 0.6F + segment * 0.45F) * 0.08F;
                this.neck.x = x;
                this.neck.y = y;
                this.neck.z = z;
                this.neck.xRot = wave * 0.35F;
                this.neck.yRot = (float) Math.PI + wave;
                this.neck.zRot = 0.0F;
                this.neck.render(poseStack, buffer, packedLight, packedOverlay, color);

                // Every field of the neck part is set again before each draw, so the values left
                // from the last tail segment do not affect the next frame.
                x -= Mth.sin(this.neck.yRot) * 10.0F;
                y += Mth.sin(this.neck.xRot) * 10.0F;
                z -= Mth.cos(this.neck.yRot) * Mth.cos(this.neck.xRot) * 10.0F;
            }
        }
    }
}
