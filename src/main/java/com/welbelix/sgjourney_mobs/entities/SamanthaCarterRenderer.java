/*
 * Draws Carter with the wide-armed player model, carter.png, a 0.5 shadow, player armour and the
 * OBJ equipment layer. While she is aggressive, the model replaces both arm rotations with a fixed
 * two-handed forward aiming pose.
 */
package com.welbelix.sgjourney_mobs.entities;

import com.welbelix.sgjourney_mobs.client.render.obj.ObjDynamicEquipmentLayer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

public class SamanthaCarterRenderer extends HumanoidMobRenderer<SamanthaCarter, PlayerModel<SamanthaCarter>> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/entity/carter.png");

    public SamanthaCarterRenderer(EntityRendererProvider.Context context) {
        // Uses the vanilla player mesh and 0.5 as the shadow radius.
        super(context, new P90CompanionModel(context.bakeLayer(ModelLayers.PLAYER)), 0.5F);
        this.addLayer(new HumanoidArmorLayer<>(
                this,
                new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager()));
        this.addLayer(new ObjDynamicEquipmentLayer<>(this));
    }

    @Override
    public ResourceLocation getTextureLocation(SamanthaCarter entity) {
        return TEXTURE;
    }

    private static final class P90CompanionModel extends PlayerModel<SamanthaCarter> {
        private P90CompanionModel(ModelPart root) {
            // false selects the wide arm model rather than the slim one.
            super(root, false);
        }

        @Override
        public void setupAnim(SamanthaCarter entity, float limbSwing, float limbSwingAmount,
                              float ageInTicks, float netHeadYaw, float headPitch) {
            super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);

            // When she is not aggressive, the vanilla walking and idle arm animation is left as it
            // is.
            if (!entity.isAggressive()) {
                return;
            }

            // Rotations are in radians. An xRot of about -1.35 (roughly -77°) swings the arm up
            // toward horizontal in front of her, and the two yRot values of opposite sign angle
            // the arms toward each other.
            this.rightArm.xRot = -1.35F;
            this.rightArm.yRot = -0.18F;
            this.rightArm.zRot = 0.02F;

            this.leftArm.xRot = -1.20F;
            this.leftArm.yRot = 0.42F;
            this.leftArm.zRot = -0.08F;

            // The sleeves are separate parts, so without this copy the outer skin layer would stay
            // in the vanilla pose.
            this.rightSleeve.copyFrom(this.rightArm);
            this.leftSleeve.copyFrom(this.leftArm);
        }
    }
}
