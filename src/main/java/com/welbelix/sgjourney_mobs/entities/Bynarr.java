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

/**
 * Bynarr, the lesser Goa'uld who keeps Sokar's prison moon. Jaffa variant that targets players,
 * bare-headed over the Jaffa armor and staff the base spawn gives him.
 */
public class Bynarr extends Jaffa
{
	public Bynarr(EntityType<? extends Bynarr> type, Level level)
	{
		super(type, level);
	}

	@Override
	protected void registerGoals()
	{
		super.registerGoals();
		// Threat-based targeting at 1 is tried before the nearest player at 2, as for the System
		// Lord.
		this.targetSelector.addGoal(1, new NearestThreatGoal(this, Player.class, true));
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
	}

	protected void setupHelmet()
	{
		// A Goa'uld shows his face, so the head slot is emptied.
		this.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
	}

	@Override
	@Nullable
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, @Nullable SpawnGroupData spawnGroupData)
	{
		// After super, so the empty head slot replaces any helmet the Jaffa spawn put on.
		spawnGroupData = super.finalizeSpawn(level, difficulty, spawnType, spawnGroupData);
		this.setupHelmet();
		return spawnGroupData;
	}

	public static AttributeSupplier.Builder createAttributes()
	{
		// Between the First Prime (30, 6, 0.28) and a System Lord (40, 8, 0.30).
		return Jaffa.createAttributes()
				.add(Attributes.MAX_HEALTH, 36.0D)
				.add(Attributes.ATTACK_DAMAGE, 7.0D)
				.add(Attributes.MOVEMENT_SPEED, 0.29D);
	}
}
