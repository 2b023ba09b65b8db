/*
 * A Jaffa variant that hunts players and spawns without a helmet but wearing Jaffa chestplate,
 * leggings and boots. Spawn finalization runs the inherited setup first, then sets these four
 * equipment slots.
 */
package com.welbelix.sgjourney_mobs.entities;

import javax.annotation.Nullable;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.povstalec.sgjourney.common.entities.Jaffa;
import net.povstalec.sgjourney.common.entities.goals.NearestThreatGoal;
import net.povstalec.sgjourney.common.init.ItemInit;

public class FirstPrime extends Jaffa
{
	public FirstPrime(EntityType<? extends FirstPrime> type, Level level)
	{
		super(type, level);
	}

	/**
	 * Calls super first so the inherited goals stay registered. Two player-targeting goals are
	 * then added to the target selector, and the lower priority number is tried first: the threat
	 * goal at 1, then any nearest player it can see at 2.
	 */
	@Override
	protected void registerGoals()
	{
		super.registerGoals();
		this.targetSelector.addGoal(1, new NearestThreatGoal(this, Player.class, true));
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
	}

	/**
	 * Clears the head slot, so the mob spawns bareheaded.
	 */
	protected void setupHelmet()
	{
		this.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
	}

	/**
	 * Each call creates a new ItemStack for every slot, so no stack is shared between mobs.
	 */
	protected void setupArmor()
	{
		this.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ItemInit.JAFFA_CHESTPLATE.get()));
		this.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ItemInit.JAFFA_LEGGINGS.get()));
		this.setItemSlot(EquipmentSlot.FEET, new ItemStack(ItemInit.JAFFA_BOOTS.get()));
	}

	/**
	 * The slots are set after super.finalizeSpawn returns, so they hold the values set here
	 * whatever the inherited setup put in them. The group data from super is passed back
	 * unchanged.
	 */
	@Override
	public @Nullable SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, @Nullable SpawnGroupData spawnGroupData)
	{
		spawnGroupData = super.finalizeSpawn(level, difficulty, spawnType, spawnGroupData);
		this.setupHelmet();
		this.setupArmor();
		return spawnGroupData;
	}
	
	/**
	 * Starts from the Jaffa attribute builder and adds health 30, damage 6 and speed 0.28. An
	 * attribute that is added again replaces the earlier entry.
	 */
	public static AttributeSupplier.Builder createAttributes()
	{
		return Jaffa.createAttributes()
				.add(Attributes.MAX_HEALTH, 30.0D)
				.add(Attributes.ATTACK_DAMAGE, 6.0D)
				.add(Attributes.MOVEMENT_SPEED, 0.28D);
	}
}
