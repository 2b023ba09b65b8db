package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Tomin, commander of the Ori army (RARE token, elite drop tier). His 150 Ori threat ranks
 * above a Prior's, and he joins the tier-4 Ori raid.
 * Each trooper type extends OriTrooper directly, so the instanceof checks in
 * OriThreatHandler.threatFor match exactly one of them.
 */
public class Tomin extends OriTrooper {

    public Tomin(EntityType<? extends Tomin> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 60.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.31D)
                .add(Attributes.ATTACK_DAMAGE, 10.0D)
                .add(Attributes.ARMOR, 9.0D)
                .add(Attributes.FOLLOW_RANGE, 40.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.30D);
    }
}
