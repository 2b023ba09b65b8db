/*
 * A companion mob that keeps CompanionEntity behaviour and only sets its own attributes through
 * createAttributes.
 */
package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Atlantis scientist (RARE). Less health and armor than Rodney McKay.
 */
public class RadekZelenka extends CompanionEntity {

    public RadekZelenka(EntityType<? extends RadekZelenka> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Overrides the vanilla defaults. Compared with Jay Felger it has the same 0.29 speed and
        // 32 follow range, 4 more health, and one more point each of attack damage and armor.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 30.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.29D)
                .add(Attributes.ATTACK_DAMAGE, 4.0D)
                .add(Attributes.ARMOR, 2.0D)
                .add(Attributes.FOLLOW_RANGE, 32.0D);
    }
}
