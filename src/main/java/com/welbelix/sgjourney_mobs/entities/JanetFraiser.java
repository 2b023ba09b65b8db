/*
 * A companion mob that keeps CompanionEntity behaviour and sets only its own attributes through
 * createAttributes.
 */
package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * The SGC's chief medical officer. A LEGENDARY token, but no fighter.
 */
public class JanetFraiser extends CompanionEntity {

    public JanetFraiser(EntityType<? extends JanetFraiser> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Overrides the vanilla mob defaults; 4 attack damage is half of Jack O'Neill's 8, while
        // health, speed and follow range equal Daniel Jackson's 40, 0.30 and 32.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.30D)
                .add(Attributes.ATTACK_DAMAGE, 4.0D)
                .add(Attributes.ARMOR, 3.0D)
                .add(Attributes.FOLLOW_RANGE, 32.0D);
    }
}
