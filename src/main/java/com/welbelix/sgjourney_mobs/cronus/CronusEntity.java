/*
 * A SystemLord variant whose constructor tags it as owned by the "cronus" raid. It wears no helmet
 * and keeps the parent's chest, legs and feet armor but never drops those pieces.
 */
package com.welbelix.sgjourney_mobs.cronus;

import com.welbelix.sgjourney_mobs.entities.SystemLord;
import com.welbelix.sgjourney_mobs.galaxy.campaigns.RaidOwnership;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class CronusEntity extends SystemLord {
    public CronusEntity(EntityType<? extends CronusEntity> type, Level level) {
        super(type, level);
        RaidOwnership.setRaidOwner(this, "cronus");
    }

    @Override
    protected void setupHelmet() {
        setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
    }

    @Override
    protected void setupArmor() {
        // Super must run first so that the zero drop chances below replace any chances it set for
        // these slots.
        super.setupArmor();
        for (EquipmentSlot slot : new EquipmentSlot[] {
                EquipmentSlot.CHEST,
                EquipmentSlot.LEGS,
                EquipmentSlot.FEET
        }) {
            setDropChance(slot, 0.0F);
        }
    }
}
