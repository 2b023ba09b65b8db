/*
 * An Asgard companion whose only own code is its attribute set, built through the shared
 * asgardAttributes helper.
 */
package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public class AsgardEngineer extends AsgardCompanion
{
    public AsgardEngineer(EntityType<? extends AsgardEngineer> type, Level level)
    {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes()
    {
        // Differs from AsgardScientist only in the first and third arguments: 26 and 2 here
        // against 24 and 1.
        return asgardAttributes(26.0D, 4.0D, 2.0D);
    }
}
