/*
 * Asgard companion whose only change is its own attribute values.
 */
package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public class Heimdall extends AsgardCompanion
{
	public Heimdall(EntityType<? extends Heimdall> type, Level level)
	{
		super(type, level);
	}
	
	/**
	 * Passes 30, 5 and 2 to the shared asgardAttributes helper.
	 */
	public static AttributeSupplier.Builder createAttributes()
	{
		return asgardAttributes(30.0D, 5.0D, 2.0D);
	}
}
