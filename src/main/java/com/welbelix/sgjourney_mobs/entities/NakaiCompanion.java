/*
 * Shared base for Nakai companion mobs. It adds no behavior beyond CompanionEntity and gives
 * subclasses one attribute builder to fill with their own numbers.
 */
package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public abstract class NakaiCompanion extends CompanionEntity {

    protected NakaiCompanion(EntityType<? extends NakaiCompanion> type, Level level) {
        super(type, level);
    }

    /**
     * The builder starts from the generic mob attributes. Callers must keep the argument order
     * (health, speed, damage, armor, follow range), because all five are plain doubles and a swap
     * would still compile.
     */
    protected static AttributeSupplier.Builder nakaiAttributes(double health, double movementSpeed,
            double attackDamage, double armor, double followRange) {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, health)
                .add(Attributes.MOVEMENT_SPEED, movementSpeed)
                .add(Attributes.ATTACK_DAMAGE, attackDamage)
                .add(Attributes.ARMOR, armor)
                .add(Attributes.FOLLOW_RANGE, followRange);
    }
}
