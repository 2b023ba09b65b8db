/*
 * An Asgard companion whose attributes come from the shared asgardAttributes helper with 42, 8 and
 * 6; it adds no behaviour.
 */
package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public class Thor extends AsgardCompanion
{
	public Thor(EntityType<? extends Thor> type, Level level)
	{
		super(type, level);
	}

	public static AttributeSupplier.Builder createAttributes()
	{
		return asgardAttributes(42.0D, 8.0D, 6.0D);
	}
}
