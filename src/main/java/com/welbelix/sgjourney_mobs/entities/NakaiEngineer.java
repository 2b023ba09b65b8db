/*
 * Nakai engineer companion, whose only distinct behavior is its stat line.
 */
package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public class NakaiEngineer extends NakaiCompanion {

    public NakaiEngineer(EntityType<? extends NakaiEngineer> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // 36 health, 0.30 speed, 6 damage, 4 armor, 32 follow range.
        return nakaiAttributes(36.0D, 0.30D, 6.0D, 4.0D, 32.0D);
    }
}
