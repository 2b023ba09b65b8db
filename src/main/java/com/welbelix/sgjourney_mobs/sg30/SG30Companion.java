/*
 * Companion entity bound to one SG30Member. attributes builds the attribute set from that member's
 * stats; SG30Registration supplies it for each entity type when attributes are created.
 */
package com.welbelix.sgjourney_mobs.sg30;

import com.welbelix.sgjourney_mobs.entities.CompanionEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public final class SG30Companion extends CompanionEntity {
    /**
     * Fixed at construction by the entity type's factory, one per member.
     */
    private final SG30Member member;

    public SG30Companion(EntityType<? extends SG30Companion> type, Level level, SG30Member member) {
        super(type, level);
        this.member = member;
    }

    public SG30Member member() {
        return member;
    }

    /**
     * The member's stats are combined with the default mob attributes and a fixed follow range of
     * 32; for LILY this gives 48 health, 0.32 speed, 10 damage and 5 armor.
     */
    public static AttributeSupplier.Builder attributes(SG30Member member) {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, member.health)
                .add(Attributes.MOVEMENT_SPEED, member.speed)
                .add(Attributes.ATTACK_DAMAGE, member.damage)
                .add(Attributes.ARMOR, member.armor)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }
}
