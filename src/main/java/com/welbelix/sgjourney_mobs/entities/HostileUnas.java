/*
 * An Unas variant that fights back and hunts players. It takes its attributes from the Jaffa
 * builder, not the Unas one, and has its own texture path.
 */
package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.povstalec.sgjourney.common.entities.Jaffa;
import net.povstalec.sgjourney.common.entities.Unas;

public class HostileUnas extends Unas
{
	private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/entity/unas.png");

	public HostileUnas(EntityType<? extends HostileUnas> type, Level level)
	{
		super(type, level);
	}

	/**
	 * Retaliating against whatever hurt it (priority 1) is chosen ahead of seeking the nearest
	 * visible player (priority 2). Both goals are added after the inherited ones.
	 */
	@Override
	protected void registerGoals()
	{
		super.registerGoals();
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
	}

	/**
	 * HostileUnasRenderer keeps its own copy of this same path rather than calling this method.
	 */
	public ResourceLocation texture()
	{
		return TEXTURE;
	}
	
	/**
	 * Uses the same values as FirstPrime: health 30, damage 6, speed 0.28 on top of the Jaffa
	 * base.
	 */
	public static AttributeSupplier.Builder createAttributes()
	{
		return Jaffa.createAttributes()
				.add(Attributes.MAX_HEALTH, 30.0D)
				.add(Attributes.ATTACK_DAMAGE, 6.0D)
				.add(Attributes.MOVEMENT_SPEED, 0.28D);
	}
}
