package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Shared base for the Asgard companion types. Each subtype passes its own numbers to
 * asgardAttributes; goals, taming and the token link come from CompanionEntity.
 */
public abstract class AsgardCompanion extends CompanionEntity
{
	/**
	 * Speed and follow range are the same for every Asgard. They walk at 0.28, as slowly as the
	 * slowest human companion.
	 */
	private static final double MOVEMENT_SPEED = 0.28D;
	private static final double FOLLOW_RANGE = 32.0D;

	protected AsgardCompanion(EntityType<? extends AsgardCompanion> type, Level level)
	{
		super(type, level);
	}

	/**
	 * Starts from plain mob attributes, like NakaiCompanion. The argument order matters because
	 * all three are doubles.
	 */
	protected static AttributeSupplier.Builder asgardAttributes(double health, double attackDamage, double armor)
	{
		return Mob.createMobAttributes()
				.add(Attributes.MAX_HEALTH, health)
				.add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
				.add(Attributes.ATTACK_DAMAGE, attackDamage)
				.add(Attributes.ARMOR, armor)
				.add(Attributes.FOLLOW_RANGE, FOLLOW_RANGE);
	}
}
