/*
 * Defines a companion that inherits all behaviour from CompanionEntity and differs from the others
 * only in the stats createAttributes returns.
 */
package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Leader of SG-3 (RARE). Stronger than an SG marine, weaker than Jack O'Neill.
 */
public class ColonelReynolds extends CompanionEntity {

    public ColonelReynolds(EntityType<? extends ColonelReynolds> type, Level level) {
        super(type, level);
    }

    /**
     * Hardest-hitting and best-armoured of these single companions, at 7 attack and 5 armor, and
     * at 0.30 the fastest; the 32 follow range matches CarsonBeckett and every Asgard.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.30D)
                .add(Attributes.ATTACK_DAMAGE, 7.0D)
                .add(Attributes.ARMOR, 5.0D)
                .add(Attributes.FOLLOW_RANGE, 32.0D);
    }
}
