/*
 * A companion mob that reuses CompanionEntity as is and only supplies its own attribute set
 * through createAttributes.
 */
package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Commander of the SGC. A steady companion, slower than SG-1 but well armored.
 */
public class GeneralHammond extends CompanionEntity {

    public GeneralHammond(EntityType<? extends GeneralHammond> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Overrides the vanilla mob defaults; 0.28 speed is the slowest of the mobs here, below
        // Daniel Jackson's 0.30, and 6 armor matches Jack O'Neill.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 42.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.28D)
                .add(Attributes.ATTACK_DAMAGE, 6.0D)
                .add(Attributes.ARMOR, 6.0D)
                .add(Attributes.FOLLOW_RANGE, 32.0D);
    }
}
