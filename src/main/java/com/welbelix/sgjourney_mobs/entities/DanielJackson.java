/*
 * A companion mob that keeps every CompanionEntity behaviour unchanged and differs only in the
 * attribute values createAttributes returns.
 */
package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * SG-1's archaeologist and linguist. He keeps the companion goals but hits the lightest of
 * the SG-1 team.
 */
public class DanielJackson extends CompanionEntity {

    public DanielJackson(EntityType<? extends DanielJackson> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from the vanilla mob defaults and overrides five of them; 40 health is 20 hearts,
        // and 5 attack damage sits below Jack O'Neill's 8.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.30D)
                .add(Attributes.ATTACK_DAMAGE, 5.0D)
                .add(Attributes.ARMOR, 4.0D)
                .add(Attributes.FOLLOW_RANGE, 32.0D);
    }
}
