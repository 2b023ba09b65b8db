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
 * Client item extensions for the P90 weapon.
 * Supplies the OBJ-based item renderer and holds the gun in a crossbow arm pose.
 */
public final class P90ClientItemExtensions implements IClientItemExtensions {
    /**
     * One renderer per extensions instance, handed out on every call, so its lazily built render
     * type is created once and shared.
     */
    private final P90ItemRenderer renderer = new P90ItemRenderer();

    @Override
    public BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return renderer;
    }

    /**
     * Returning false leaves the hand transform to vanilla; returning true would tell NeoForge
     * this method had already positioned the item.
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
        // Let vanilla first-person or third-person hand transforms do the work.
        return false;
    }

    /**
     * Same pose for every entity, hand and stack, the off hand included.
     */
    @Override
    public HumanoidModel.ArmPose getArmPose(LivingEntity entityLiving, InteractionHand hand, ItemStack itemStack) {
        // Crossbow pose: arms up, ready to fire
        return HumanoidModel.ArmPose.CROSSBOW_HOLD;
    }
}
