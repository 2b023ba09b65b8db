/*
 * Returns the same prebuilt model for every entity, stack and slot, ignoring the original model,
 * wherever this extension is registered for an item.
 */
package com.welbelix.sgjourney_mobs.client.armor;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public final class VanirArmorClientExtensions implements IClientItemExtensions {
    private final VanirEmptyArmorModel emptyModel;

    public VanirArmorClientExtensions() {
        // The layer is baked once here and reused on every call, not rebuilt per frame.
        this.emptyModel = new VanirEmptyArmorModel(VanirEmptyArmorModel.createLayer().bakeRoot());
    }

    @Override
    public HumanoidModel<?> getHumanoidArmorModel(
        LivingEntity livingEntity,
        ItemStack itemStack,
        EquipmentSlot equipmentSlot,
        HumanoidModel<?> original
    ) {
        return emptyModel;
    }
}
