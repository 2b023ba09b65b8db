/*
 * Defines a player-hunting humanoid on the Jaffa base. When spawning finishes it wears the full
 * System Lord helmet, chestplate, leggings and boots. Its attributes are higher than the serpent
 * guard's. Unlike the other two, it exposes no OBJ equipment.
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public class SystemLord extends net.povstalec.sgjourney.common.entities.Jaffa
{
	public SystemLord(EntityType<? extends SystemLord> type, Level level)
	{
		super(type, level);
	}

	@Override
	protected void registerGoals()
	{
		super.registerGoals();
		// Priority 1 takes precedence over the plain nearest-player goal at 2, and the true flag
		// makes both require line of sight.
		this.targetSelector.addGoal(1, new net.povstalec.sgjourney.common.entities.goals.NearestThreatGoal(this, net.minecraft.world.entity.player.Player.class, true));
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, net.minecraft.world.entity.player.Player.class, true));
	}

	protected void setupHelmet()
	{
		this.setItemSlot(EquipmentSlot.HEAD, new ItemStack(net.povstalec.sgjourney.common.init.ItemInit.SYSTEM_LORD_HELMET.get()));
	}

	protected void setupArmor()
	{
		this.setItemSlot(EquipmentSlot.CHEST, new ItemStack(net.povstalec.sgjourney.common.init.ItemInit.SYSTEM_LORD_CHESTPLATE.get()));
		this.setItemSlot(EquipmentSlot.LEGS, new ItemStack(net.povstalec.sgjourney.common.init.ItemInit.SYSTEM_LORD_LEGGINGS.get()));
		this.setItemSlot(EquipmentSlot.FEET, new ItemStack(net.povstalec.sgjourney.common.init.ItemInit.SYSTEM_LORD_BOOTS.get()));
	}

	@Override
	@Nullable
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, @Nullable SpawnGroupData spawnGroupData)
	{
		// The superclass runs first, so the four slots written afterwards replace whatever it
		// equipped.
		spawnGroupData = super.finalizeSpawn(level, difficulty, spawnType, spawnGroupData);
		this.setupHelmet();
		this.setupArmor();
		return spawnGroupData;
	}

	public static AttributeSupplier.Builder createAttributes()
	{
		// Replaces Jaffa's base values with 40 health, 8 attack damage and 0.30 speed.
		return net.povstalec.sgjourney.common.entities.Jaffa.createAttributes()
				.add(Attributes.MAX_HEALTH, 40.0D)
				.add(Attributes.ATTACK_DAMAGE, 8.0D)
				.add(Attributes.MOVEMENT_SPEED, 0.30D);
	}
}
