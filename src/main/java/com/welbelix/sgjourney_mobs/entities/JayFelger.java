/*
 * A companion mob that keeps CompanionEntity behaviour and differs only in the attributes
 * createAttributes returns.
 */
package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * SGC scientist (UNCOMMON). Just above the SGC scientist and technician.
 */
public class JayFelger extends CompanionEntity {

    public JayFelger(EntityType<? extends JayFelger> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Overrides the vanilla mob defaults; 26 health is 13 hearts and 1 armor is half an armor
        // icon, the lowest health and armor of the mobs here.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 26.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.29D)
                .add(Attributes.ATTACK_DAMAGE, 3.0D)
                .add(Attributes.ARMOR, 1.0D)
                .add(Attributes.FOLLOW_RANGE, 32.0D);
    }
}
