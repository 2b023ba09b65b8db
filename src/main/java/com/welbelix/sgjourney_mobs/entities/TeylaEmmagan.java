/*
 * A CompanionEntity subclass whose only own code is the attribute builder below.
 */
package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Athosian leader. As fast as Ronon Dex, with John Sheppard's damage but less armor.
 */
public class TeylaEmmagan extends CompanionEntity {

    public TeylaEmmagan(EntityType<? extends TeylaEmmagan> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Speed 0.33 ties RononDex for fastest; health 44 and damage 8 fall between RodneyMcKay
        // (38, 4) and RononDex (54, 11), and no knockback resistance is added.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 44.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.33D)
                .add(Attributes.ATTACK_DAMAGE, 8.0D)
                .add(Attributes.ARMOR, 4.0D)
                .add(Attributes.FOLLOW_RANGE, 32.0D);
    }
}
