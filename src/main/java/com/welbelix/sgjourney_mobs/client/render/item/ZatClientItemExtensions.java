package com.welbelix.sgjourney_mobs.client.render.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/**
 * Client item extensions for the Zat'nik'tel.
 * Supplies the OBJ-based item renderer and holds the weapon raised in a crossbow arm pose, as the
 * P90 does.
 */
public final class ZatClientItemExtensions implements IClientItemExtensions {
    /**
     * One renderer per extensions instance, handed out on every call, so its lazily built render
     * type is created once and shared.
     */
    private final ZatItemRenderer renderer = new ZatItemRenderer();

    @Override
    public BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return renderer;
    }

    /**
     * Returning false leaves the hand transform to vanilla.
     */
    @Override
    public boolean applyForgeHandTransform(
            PoseStack poseStack,
            LocalPlayer player,
            HumanoidArm arm,
            ItemStack itemInHand,
            float partialTick,
            float equipProcess,
            float swingProcess
    ) {
        return false;
    }

    /**
     * Same pose for every entity, hand and stack: the Zat shares the P90's calibration.
     */
    @Override
    public HumanoidModel.ArmPose getArmPose(LivingEntity entityLiving, InteractionHand hand, ItemStack itemStack) {
        return HumanoidModel.ArmPose.CROSSBOW_HOLD;
    }
}
