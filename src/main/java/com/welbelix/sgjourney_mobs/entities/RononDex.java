/*
 * A CompanionEntity subclass whose own code is only its attribute set, built on the plain mob
 * defaults.
 */
package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Satedan runner. The hardest hitter of the Atlantis team, as fast as Teyla Emmagan.
 */
public class RononDex extends CompanionEntity {

    public RononDex(EntityType<? extends RononDex> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Damage 11 tops Tealc's 10. Knockback resistance is a fraction of knockback removed, so
        // 0.20 cuts a hit's push by a fifth, a little less than Tealc's 0.25.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 54.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.33D)
                .add(Attributes.ATTACK_DAMAGE, 11.0D)
                .add(Attributes.ARMOR, 6.0D)
                .add(Attributes.FOLLOW_RANGE, 36.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.20D);
    }
}
