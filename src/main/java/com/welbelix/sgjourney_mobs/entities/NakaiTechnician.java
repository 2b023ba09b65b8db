/*
 * Nakai technician companion, with the lowest health, damage and armor of the Nakai types here.
 */
package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public class NakaiTechnician extends NakaiCompanion {

    public NakaiTechnician(EntityType<? extends NakaiTechnician> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // 34 health, 0.30 speed, 5 damage, 3 armor, 32 follow range.
        return nakaiAttributes(34.0D, 0.30D, 5.0D, 3.0D, 32.0D);
    }
}
