/*
 * Draws Kull warriors with the player-shaped humanoid model scaled up 1.3 times, a fixed texture
 * and an OBJ equipment layer on top. The anonymous model subclass keeps the standard humanoid
 * animation. While the mob is aggressive, it overrides the right arm into a raised firing pose.
 */
package com.welbelix.sgjourney_mobs.entities;

import com.welbelix.sgjourney_mobs.client.render.obj.ObjDynamicEquipmentLayer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class KullWarriorRenderer extends MobRenderer<KullWarrior, HumanoidModel<KullWarrior>> {

    public KullWarriorRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new HumanoidModel<>(ctx.bakeLayer(ModelLayers.PLAYER)) {

            @Override
            public void setupAnim(KullWarrior entity, float limbSwing, float limbSwingAmount,
                                  float ageInTicks, float netHeadYaw, float headPitch) {
                super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);

                if (entity.isAggressive()) {
                    // Angles are in radians: -1.95 lifts the arm about 112 degrees forward, with a
                    // slight inward yaw and roll.
                    this.rightArm.xRot = -1.95F;
                    this.rightArm.yRot = -0.2F;
                    this.rightArm.zRot = 0.08F;
                    // This adds a small sway of ±0.04 rad. With ageInTicks times 0.35, one cycle
                    // lasts about 18 ticks.
                    this.rightArm.xRot += Mth.sin(ageInTicks * 0.35F) * 0.04F;
                }
            }
        }, 0.5F);

        this.addLayer(new ObjDynamicEquipmentLayer<>(this));
    }

    @Override
    protected void scale(KullWarrior entity, PoseStack poseStack, float partialTickTime) {
        // A uniform 1.3 scale draws a standard 2-block humanoid about 2.6 blocks tall. Only
        // rendering changes, not the hitbox.
        poseStack.scale(1.3F, 1.3F, 1.3F);
    }

    @Override
    public ResourceLocation getTextureLocation(KullWarrior entity) {
        return ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/entity/kullwarrior.png");
    }
}
