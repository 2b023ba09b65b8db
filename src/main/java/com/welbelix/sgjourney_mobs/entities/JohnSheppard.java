/*
 * A companion mob that reuses CompanionEntity unchanged and supplies only its own attribute set
 * via createAttributes.
 */
package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Atlantis' military commander. A quick melee companion, on a par with Jack O'Neill.
 */
public class JohnSheppard extends CompanionEntity {

    public JohnSheppard(EntityType<? extends JohnSheppard> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Overrides the vanilla mob defaults; it matches Jack O'Neill's 8 damage and 36 follow
        // range, trading 2 health and 1 armor for 0.01 more speed.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 46.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.32D)
                .add(Attributes.ATTACK_DAMAGE, 8.0D)
                .add(Attributes.ARMOR, 5.0D)
                .add(Attributes.FOLLOW_RANGE, 36.0D);
    }
}
