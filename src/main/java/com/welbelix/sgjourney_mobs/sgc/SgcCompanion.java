/*
 * Companion entity tagged with the SgcPersonnelType it was spawned as, plus the attribute builder
 * that SgcRegistration hands to the attribute-creation event once per type.
 */
package com.welbelix.sgjourney_mobs.sgc;

import com.welbelix.sgjourney_mobs.entities.CompanionEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public final class SgcCompanion extends CompanionEntity {
    private final SgcPersonnelType member;

    /**
     * member is supplied by the factory lambda in SgcRegistration and is fixed for the lifetime of
     * the instance.
     */
    public SgcCompanion(EntityType<? extends SgcCompanion> type, Level level, SgcPersonnelType member){
        super(type, level);
        this.member = member;
    }

    public SgcPersonnelType member(){return member;}

    /**
     * Health, damage and armor come from the enum constant, while speed 0.3 and follow range 32
     * are the same for every type; for SECURITY this gives 30 health, 6 damage and 3 armor.
     */
    public static AttributeSupplier.Builder attributes(SgcPersonnelType member){
        return Mob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, member.health)
            .add(Attributes.MOVEMENT_SPEED, 0.3D)
            .add(Attributes.ATTACK_DAMAGE, member.damage)
            .add(Attributes.ARMOR, member.armor)
            .add(Attributes.FOLLOW_RANGE, 32.0D);
    }
}
