/*
 * Defines a hostile humanoid mob that raises a shield against projectiles instead of taking damage
 * from them. When a projectile hits, hurt cancels the damage and calls blockRangedHit. On the
 * server, blockRangedHit starts a 30-tick countdown, records where the shot came from and sets a
 * synced flag. Each server tick then counts down, turns the head toward that point and clears the
 * flag at zero. On both sides, tick eases shieldProgress toward 1 or 0 from the flag, and
 * renderers read the smoothed value through getShieldProgress. The mob spawns in armor that never
 * drops and is allied with other soldiers.
 */
package com.welbelix.sgjourney_mobs.entities;

import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyRaidAggressionHandler;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class VanirSoldier extends Monster
{
	/**
	 * Synced flag that tells clients the shield is up, since only the server runs the countdown.
	 */
	private static final EntityDataAccessor<Boolean> SHIELD_ACTIVE =
			SynchedEntityData.defineId(
					VanirSoldier.class,
					EntityDataSerializers.BOOLEAN);

	/**
	 * Server-side countdown in ticks; 0 means the shield is down.
	 */
	private int shieldTicks;
	/**
	 * Shield pose weight, kept in 0..1; the previous tick's value is stored beside it for
	 * interpolation.
	 */
	private float shieldProgress;
	private float previousShieldProgress;
	/**
	 * Point to face while shielding; null only until the first block, and kept after the shield
	 * drops.
	 */
	private Vec3 shieldLookPosition;

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder)
	{
		super.defineSynchedData(builder);

		builder.define(
				SHIELD_ACTIVE,
				false);
	}

	public void blockRangedHit(Vec3 incomingPosition)
	{
		// The server owns the countdown and the synced flag, so client calls and dead mobs do
		// nothing.
		if(level().isClientSide() || !isAlive())
			return;

		// Each blocked hit resets the countdown instead of adding to it, so the shield stays up 30
		// ticks after the last shot.
		shieldTicks = 30;
		shieldLookPosition = incomingPosition;

		entityData.set(
				SHIELD_ACTIVE,
				true);
	}

	/**
	 * Blends the last two ticks' values for smooth rendering, e.g. previous 0.5, current 1.0,
	 * partialTick 0.4 gives 0.7.
	 */
	public float getShieldProgress(float partialTick)
	{
		return Mth.lerp(
				partialTick,
				previousShieldProgress,
				shieldProgress);
	}

	@Override
	public void tick()
	{
		super.tick();

		if(!level().isClientSide())
		{
			if(shieldTicks > 0)
			{
				shieldTicks--;

				if(shieldLookPosition != null)
				{
					getLookControl().setLookAt(
							shieldLookPosition.x,
							shieldLookPosition.y,
							shieldLookPosition.z,
							30.0F,
							30.0F);
				}
			}

			// Checked after the decrement, so the flag clears on the same tick the counter reaches
			// 0.
			if(shieldTicks == 0)
			{
				entityData.set(
						SHIELD_ACTIVE,
						false);
			}
		}

		// Runs on both sides; the client drives its animation from the synced flag alone.
		previousShieldProgress = shieldProgress;

		// Rises 0.5 per tick and falls 0.2 per tick, so the shield is fully raised in 2 ticks and
		// lowered in 5.
		shieldProgress = Mth.clamp(
				shieldProgress
						+ (entityData.get(SHIELD_ACTIVE)
							? 0.5F
							: -0.2F),
				0.0F,
				1.0F);
	}

	@Override
	public boolean hurt(DamageSource source, float amount)
	{
		// Projectile hits are blocked by the shield and deal no damage
		if(isAlive()
				&& (source.is(DamageTypeTags.IS_PROJECTILE)
					|| source.getDirectEntity() instanceof Projectile))
		{
			// Prefers the shooter over the projectile itself so the soldier faces the shooter;
			// with neither, it faces its own position.
			Entity origin = source.getEntity() != null
					? source.getEntity()
					: source.getDirectEntity();

			blockRangedHit(
					origin != null ? origin.position() : position());

			// Returning false skips super.hurt, so the hit applies none of the normal damage
			// handling.
			return false;
		}

		return super.hurt(source, amount);
	}

	public VanirSoldier(EntityType<? extends VanirSoldier> type, Level level)
	{
		super(type, level);

		// Fixed armor is equipped in all four slots, each with drop chance 0, so none of it drops
		// on death.
		setCanPickUpLoot(false);

		setItemSlot(
				EquipmentSlot.HEAD,
				new ItemStack(ModItems.VANIR_HELMET.get()));

		setItemSlot(
				EquipmentSlot.CHEST,
				new ItemStack(ModItems.VANIR_CHESTPLATE.get()));

		setItemSlot(
				EquipmentSlot.LEGS,
				new ItemStack(ModItems.VANIR_LEGGINGS.get()));

		setItemSlot(
				EquipmentSlot.FEET,
				new ItemStack(ModItems.VANIR_BOOTS.get()));

		setDropChance(
				EquipmentSlot.HEAD,
				0.0F);

		setDropChance(
				EquipmentSlot.CHEST,
				0.0F);

		setDropChance(
				EquipmentSlot.LEGS,
				0.0F);

		setDropChance(
				EquipmentSlot.FEET,
				0.0F);

		this.xpReward = 10;
	}

	public static AttributeSupplier.Builder createAttributes()
	{
		return Monster.createMonsterAttributes()
				.add(Attributes.MAX_HEALTH,
						40.0D)

				.add(Attributes.MOVEMENT_SPEED,
						0.3D)

				.add(Attributes.ATTACK_DAMAGE,
						6.0D)

				.add(Attributes.FOLLOW_RANGE,
						64.0D);
	}

	@Override
	protected void registerGoals()
	{
		// Lower numbers run first; floating at 0 overrides combat and wandering while in water.
		this.goalSelector.addGoal(0, new FloatGoal(this));
		this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.15D, true));
		this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.85D));
		this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
		this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));

		// Retaliating against an attacker takes precedence over seeking the nearest player.
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
	}

	@Override
	public boolean isAlliedTo(Entity entity)
	{
		// Every soldier counts as an ally; raid mobs count as allies only when both this mob and
		// the other entity are raid mobs.
		return entity instanceof VanirSoldier
				|| (GalaxyRaidAggressionHandler.isGalaxyRaidMob(this)
						&& GalaxyRaidAggressionHandler.isGalaxyRaidMob(entity))
				|| super.isAlliedTo(entity);
	}
}
