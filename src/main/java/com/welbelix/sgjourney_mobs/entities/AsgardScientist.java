/*
 * An Asgard companion whose only own code is its attribute set, built through the shared
 * asgardAttributes helper.
 */
package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public class AsgardScientist extends AsgardCompanion
{
    public AsgardScientist(EntityType<? extends AsgardScientist> type, Level level)
    {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes()
    {
        // Differs from AsgardEngineer only in the first and third arguments: 24 and 1 here against
        // 26 and 2.
        return asgardAttributes(24.0D, 4.0D, 1.0D);
    }
}
