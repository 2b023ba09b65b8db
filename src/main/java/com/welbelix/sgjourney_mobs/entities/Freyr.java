/*
 * Asgard companion whose only change is its own attribute values.
 */
package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public class Freyr extends AsgardCompanion
{
	public Freyr(EntityType<? extends Freyr> type, Level level)
	{
		super(type, level);
	}
	
	/**
	 * Passes 38, 7 and 5 to the shared asgardAttributes helper.
	 */
	public static AttributeSupplier.Builder createAttributes()
	{
		return asgardAttributes(38.0D, 7.0D, 5.0D);
	}
}
