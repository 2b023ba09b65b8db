/*
 * Nakai soldier companion, with higher health, damage and armor than the engineer or technician.
 */
package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public class NakaiSoldier extends NakaiCompanion {

    public NakaiSoldier(EntityType<? extends NakaiSoldier> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // 42 health, 0.31 speed, 8 damage, 6 armor, 36 follow range.
        return nakaiAttributes(42.0D, 0.31D, 8.0D, 6.0D, 36.0D);
    }
}
