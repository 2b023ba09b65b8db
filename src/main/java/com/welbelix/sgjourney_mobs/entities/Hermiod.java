/*
 * Asgard companion whose only change is its own attribute values.
 */
package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public class Hermiod extends AsgardCompanion
{
	public Hermiod(EntityType<? extends Hermiod> type, Level level)
	{
		super(type, level);
	}
	
	/**
	 * Passes 32, 6 and 3 to the shared asgardAttributes helper.
	 */
	public static AttributeSupplier.Builder createAttributes()
	{
		return asgardAttributes(32.0D, 6.0D, 3.0D);
	}
}
