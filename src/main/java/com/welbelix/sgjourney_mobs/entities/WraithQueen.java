package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Mini-boss Wraith. Being a Wraith (and so a Jaffa) it keeps the Wraith staff, the ranged and
 * target goals and the alliance with other Wraiths, and fits the AnthropoidRenderer bound of
 * WraithQueenRenderer.
 */
public class WraithQueen extends Wraith {

    public WraithQueen(EntityType<? extends WraithQueen> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Keeps the Wraith speed of 0.32. Health sits between an Ori Prior (60) and an Ori Doci
        // (250), the other mini-boss drop tier types.
        return Wraith.createAttributes()
                .add(Attributes.MAX_HEALTH, 140.0D)
                .add(Attributes.ATTACK_DAMAGE, 12.0D)
                .add(Attributes.ARMOR, 8.0D)
                .add(Attributes.FOLLOW_RANGE, 40.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.5D);
    }
}
