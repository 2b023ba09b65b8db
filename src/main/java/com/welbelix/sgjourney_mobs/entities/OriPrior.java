/*
 * Defines a regular Ori mob whose ability controller ticks on each server AI step with a 20-tick
 * global cooldown. It carries a raid tier kept between 2 and 4, which is synced to clients and
 * saved with the entity. Callers use hasAbilityTier to gate abilities on that tier. Its goals
 * match the Doci's, with shorter chase and look ranges.
 */
package com.welbelix.sgjourney_mobs.entities;

import com.welbelix.sgjourney_mobs.abilities.MobAbilityController;
import com.welbelix.sgjourney_mobs.abilities.MobAbilityUser;
import com.welbelix.sgjourney_mobs.abilities.ori.OriAbilityLoadouts;
import com.welbelix.sgjourney_mobs.antiprior.SuppressedMeleeGoal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsTargetGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class OriPrior extends Monster implements MobAbilityUser<OriPrior> {
	/**
	 * Synced integer registered against this class so clients see the same tier as the server; its
	 * default comes from defineSynchedData.
	 */
	private static final EntityDataAccessor<Integer> DATA_RAID_TIER = SynchedEntityData.defineId(OriPrior.class, EntityDataSerializers.INT);

	/**
	 * Built during field initialisation, before the constructor body sets the 20-tick cooldown.
	 */
	private final MobAbilityController<OriPrior> abilityController =
			new MobAbilityController<>(this, OriAbilityLoadouts.prior());

	public OriPrior(EntityType<? extends OriPrior> entityType, Level level) {
		super(entityType, level);
		this.abilityController.setGlobalCooldownTicks(20);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// 2 is also the lowest value setRaidTier allows, so a fresh Prior starts at the bottom
		// tier.
		builder.define(DATA_RAID_TIER, 2);
	}

	@Override
	protected void registerGoals() {
		this.goalSelector.addGoal(2, new SuppressedMeleeGoal(this));
		this.goalSelector.addGoal(0, new FloatGoal(this));
		this.goalSelector.addGoal(3, new MoveTowardsTargetGoal(this, 1.0D, 18.0F));
		this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8D));
		this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 24.0F));
		this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));

		this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
	}

	@Override
	protected void customServerAiStep() {
		super.customServerAiStep();
		this.abilityController.tick();
	}

	@Override
	public MobAbilityController<OriPrior> getAbilityController() {
		return this.abilityController;
	}

	public int getRaidTier() {
		return this.entityData.get(DATA_RAID_TIER);
	}

	public void setRaidTier(int tier) {
		// Clamps into 2 to 4: 7 becomes 4, and 0 or any negative value becomes 2.
		this.entityData.set(DATA_RAID_TIER, Math.max(2, Math.min(4, tier)));
	}

	public boolean hasAbilityTier(int requiredTier) {
		// Tiers are cumulative: a tier-3 Prior passes checks for 2 and 3 but fails 4.
		return this.getRaidTier() >= requiredTier;
	}

	@Override
	public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		tag.putInt("OriPriorRaidTier", this.getRaidTier());
	}

	@Override
	public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// Without the key the tier keeps its synced default of 2; a stored value is clamped again
		// through setRaidTier.
		if (tag.contains("OriPriorRaidTier")) {
			this.setRaidTier(tag.getInt("OriPriorRaidTier"));
		}
	}

	@Override
	public boolean isAlliedTo(Entity entity) {
		// Counts itself as allied, then Ori faction members, before falling back to the default
		// team check.
		if (entity == this) return true;
		if (OriFaction.areAllied(this, entity)) return true;
		return super.isAlliedTo(entity);
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Much weaker than the Doci boss: 60 health, 6 attack and 32 follow range.
		return Monster.createMonsterAttributes()
				.add(Attributes.MAX_HEALTH, 60.0D)
				.add(Attributes.ATTACK_DAMAGE, 6.0D)
				.add(Attributes.MOVEMENT_SPEED, 0.28D)
				.add(Attributes.FOLLOW_RANGE, 32.0D)
				.add(Attributes.ARMOR, 6.0D)
				.add(Attributes.KNOCKBACK_RESISTANCE, 0.25D);
	}
}
