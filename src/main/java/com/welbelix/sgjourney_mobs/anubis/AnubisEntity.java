/*
 * Anubis is a SystemLord that spawns with an empty head slot and never drops the chest, leg or
 * foot armor that the parent setup equips.
 */
package com.welbelix.sgjourney_mobs.anubis;

import com.welbelix.sgjourney_mobs.entities.SystemLord;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class AnubisEntity extends SystemLord {
    public AnubisEntity(EntityType<? extends AnubisEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void setupHelmet() {
        // The parent version is not called, so no helmet is ever placed and the head slot stays
        // empty.
        this.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
    }

    @Override
    protected void setupArmor() {
        // super runs first so the parent's equipment is in place; the zero drop chances set
        // afterwards then apply to whatever it put in these three slots.
        super.setupArmor();
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            this.setDropChance(slot, 0.0F);
        }
    }
}
