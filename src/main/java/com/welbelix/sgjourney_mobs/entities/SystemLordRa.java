/*
 * Runs a phased boss fight on the Jaffa base. Health writes, incoming damage, player visibility,
 * death and save data all go to a BossController, and a MobAbilityController ticks on every server
 * AI step. The controller calls back in two ways. A phase change updates the synced phase, speed
 * and ability cooldown and plays an effect. A combat snapshot can make Ra back off or close in.
 * The synced phase also picks which OBJ equipment set getObjEquipment returns.
 */
package com.welbelix.sgjourney_mobs.entities;

import com.welbelix.sgjourney_mobs.abilities.MobAbilityController;
import com.welbelix.sgjourney_mobs.abilities.MobAbilityUser;
import com.welbelix.sgjourney_mobs.abilities.goauld.RaAbilityLoadouts;
import com.welbelix.sgjourney_mobs.boss.BossController;
import com.welbelix.sgjourney_mobs.boss.BossDefinitions;
import com.welbelix.sgjourney_mobs.client.render.obj.IObjEquipmentUser;
import com.welbelix.sgjourney_mobs.client.render.obj.ObjEntityEquipment;
import com.welbelix.sgjourney_mobs.client.render.obj.ObjEquipmentSets;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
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

public class SystemLordRa extends net.povstalec.sgjourney.common.entities.Jaffa implements IObjEquipmentUser, MobAbilityUser<SystemLordRa>
{
	/**
	 * Client-visible combat phase, so the client draws the equipment of the current phase.
	 */
	private static final EntityDataAccessor<Integer> DATA_COMBAT_PHASE =
			SynchedEntityData.defineId(SystemLordRa.class, EntityDataSerializers.INT);
	/**
	 * Returned only in phase 1; from phase 2 on, including phase 3, revealedEquipment is returned
	 * instead.
	 */
	private final ObjEntityEquipment phaseOneEquipment = ObjEntityEquipment.fromSet(ObjEquipmentSets.RA);
	private final ObjEntityEquipment revealedEquipment = new ObjEntityEquipment("ra_revealed", null, null, null, null, java.util.List.of());
	/**
	 * The method references let the controller call back into this entity. Field initialisers run
	 * after the superclass constructor, which is why setHealth must allow a null controller.
	 */
	private final BossController bossController = new BossController(this, BossDefinitions.RA,
			this::onBossPhaseChanged, this::onAdaptiveSnapshotUpdated);
	/**
	 * The constructor gives this a 20-tick global cooldown. The first phase change raises it to
	 * 60, and nothing here lowers it again.
	 */
	private final MobAbilityController<SystemLordRa> abilityController = new MobAbilityController<>(this, RaAbilityLoadouts.ra());

	/**
	 * Drops by one each server AI step; while it is above zero, snapshots are ignored, so a value
	 * of 40 blocks reactions for 40 steps.
	 */
	private int adaptiveReactionCooldown;

	public SystemLordRa(EntityType<? extends SystemLordRa> type, Level level)
	{
		super(type, level);
		this.abilityController.setGlobalCooldownTicks(20);
	}

	@Override
	public ObjEntityEquipment getObjEquipment()
	{
		return this.isPhaseTwo() ? this.revealedEquipment : this.phaseOneEquipment;
	}

	public boolean isPhaseTwo()
	{
		return this.getCombatPhase() >= 2;
	}

	public int getCombatPhase()
	{
		return this.entityData.get(DATA_COMBAT_PHASE);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder)
	{
		super.defineSynchedData(builder);
		// Every new entity starts in phase 1 on both sides until the controller reports a change
		// or saved data is loaded.
		builder.define(DATA_COMBAT_PHASE, 1);
	}

	public BossController getBossController()
	{
		return this.bossController;
	}

	@Override
	public MobAbilityController<SystemLordRa> getAbilityController()
	{
		return this.abilityController;
	}

	/**
	 * When the controller returns true it has taken over the write, and the vanilla health value
	 * is left untouched.
	 */
	@Override
	public void setHealth(float health)
	{
		// The superclass constructor sets health before bossController is assigned
		if (this.bossController != null && this.bossController.handleDirectHealthSet(health))
			return;
		super.setHealth(health);
	}

	/**
	 * The damage is offered to the controller first; a true return consumes the hit and skips the
	 * superclass handling entirely.
	 */
	@Override
	protected void actuallyHurt(DamageSource damageSource, float damageAmount)
	{
		if (this.bossController.handleIncomingDamage(damageSource, damageAmount))
			return;
		super.actuallyHurt(damageSource, damageAmount);
	}

	@Override
	protected void registerGoals()
	{
		super.registerGoals();
		this.targetSelector.addGoal(1, new net.povstalec.sgjourney.common.entities.goals.NearestThreatGoal(this, net.minecraft.world.entity.player.Player.class, true));
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, net.minecraft.world.entity.player.Player.class, true));
	}

	/**
	 * Every phase change syncs the number to clients and sets the 60-tick global cooldown. Only
	 * phases 2 and 3 also change speed and play an effect.
	 */
	private void onBossPhaseChanged(int phase)
	{
		this.entityData.set(DATA_COMBAT_PHASE, phase);
		this.abilityController.setGlobalCooldownTicks(60);
		if (phase == 2)
		{
			// 0.37 and then 0.42 replace the 0.34 base from createAttributes as the fight
			// escalates.
			this.setPhaseMovementSpeed(0.37D);
			this.playRevealTransition();
		}
		else if (phase == 3)
		{
			this.setPhaseMovementSpeed(0.42D);
			this.playDesperateTransition();
		}
	}

	/**
	 * Only the base value changes, so any modifiers still apply on top; it does nothing if the
	 * attribute is missing.
	 */
	private void setPhaseMovementSpeed(double speed)
	{
		net.minecraft.world.entity.ai.attributes.AttributeInstance attribute = this.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED);
		if (attribute != null)
			attribute.setBaseValue(speed);
	}

	/**
	 * Tactics not handled here leave the cooldown unchanged, so the very next snapshot is checked
	 * again.
	 */
	private void onAdaptiveSnapshotUpdated(com.welbelix.sgjourney_mobs.boss.BossCombatSnapshot snapshot)
	{
		if (this.adaptiveReactionCooldown > 0)
			return;

		// Ra paths to a point 5 blocks opposite its look direction at 1.2 speed. For example,
		// facing +X from x=10 gives look x = 1, so the target x is 5.
		if (snapshot.dominantTactic() == com.welbelix.sgjourney_mobs.boss.BossPlayerTactic.MELEE_PRESSURE)
		{
			// Step back away from the direction being faced
			this.getNavigation().moveTo(this.getX() - this.getLookAngle().x * 5.0D, this.getY(), this.getZ() - this.getLookAngle().z * 5.0D, 1.2D);
			this.adaptiveReactionCooldown = 40;
		}
		else if (snapshot.dominantTactic() == com.welbelix.sgjourney_mobs.boss.BossPlayerTactic.KEEPING_DISTANCE && this.getTarget() != null)
		{
			// Ra paths straight to the target at 1.25 speed; with no target nothing happens and no
			// cooldown is set.
			this.getNavigation().moveTo(this.getTarget(), 1.25D);
			this.adaptiveReactionCooldown = 30;
		}
	}

	private void playRevealTransition()
	{
		// Only the server plays the sound and sends the particles out to clients; on the client
		// this method does nothing.
		if (this.level() instanceof ServerLevel serverLevel)
		{
			serverLevel.playSound(null, this.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.HOSTILE, 1.2F, 0.65F);
			serverLevel.sendParticles(ParticleTypes.FLASH, this.getX(), this.getY() + 1.0D, this.getZ(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
			serverLevel.sendParticles(ParticleTypes.SMOKE, this.getX(), this.getY() + 1.0D, this.getZ(), 60, 0.6D, 1.0D, 0.6D, 0.05D);
		}
	}

	private void playDesperateTransition()
	{
		if (this.level() instanceof ServerLevel serverLevel)
		{
			serverLevel.playSound(null, this.blockPosition(), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 1.0F, 0.85F);
			serverLevel.sendParticles(ParticleTypes.EXPLOSION, this.getX(), this.getY() + 1.0D, this.getZ(), 8, 0.8D, 1.0D, 0.8D, 0.05D);
			serverLevel.sendParticles(ParticleTypes.FLAME, this.getX(), this.getY() + 1.0D, this.getZ(), 80, 0.7D, 1.0D, 0.7D, 0.08D);
		}
	}

	/**
	 * These items are still equipped in phase 1, although Ra's renderer removes the vanilla armour
	 * layer that would draw them.
	 */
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
	protected void customServerAiStep()
	{
		super.customServerAiStep();
		// The controller ticks before the ability controller, so any cooldown a phase callback
		// sets is already in force for that step's ability tick.
		if (this.adaptiveReactionCooldown > 0)
			this.adaptiveReactionCooldown--;
		this.bossController.tick();
		this.abilityController.tick();
	}

	@Override
	public void die(DamageSource damageSource)
	{
		// Death reaches the controller only on the server, only for non-companions, and before the
		// superclass death handling.
		if (!this.level().isClientSide() && !com.welbelix.sgjourney_mobs.companion.CompanionMobData.isCompanion(this))
			this.bossController.onDeath();
		super.die(damageSource);
	}

	@Override
	public void startSeenByPlayer(net.minecraft.server.level.ServerPlayer player)
	{
		super.startSeenByPlayer(player);
		// Only non-companions are registered here, but stopSeenByPlayer below forwards every
		// player.
		if (!com.welbelix.sgjourney_mobs.companion.CompanionMobData.isCompanion(this))
			this.bossController.startSeenByPlayer(player);
	}

	@Override
	public void stopSeenByPlayer(net.minecraft.server.level.ServerPlayer player)
	{
		super.stopSeenByPlayer(player);
		this.bossController.stopSeenByPlayer(player);
	}

	@Override
	public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag)
	{
		super.addAdditionalSaveData(tag);
		this.bossController.save(tag);
	}

	@Override
	public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag)
	{
		super.readAdditionalSaveData(tag);
		this.bossController.load(tag);
		// The phase is rebuilt from the loaded controller, and then the speed is set again: 0.37
		// for phase 2, 0.42 for phase 3 or higher. Transition effects and the 60-tick cooldown are
		// not replayed.
		this.entityData.set(DATA_COMBAT_PHASE, this.bossController.phaseManager().getCurrentPhase());
		if (this.getCombatPhase() == 2)
			this.setPhaseMovementSpeed(0.37D);
		else if (this.getCombatPhase() >= 3)
			this.setPhaseMovementSpeed(0.42D);
	}

	@Override
	public net.minecraft.network.chat.Component getName()
	{
		// Without a custom name, the definition's default name is shown as literal text.
		if (this.hasCustomName())
			return super.getName();
		return net.minecraft.network.chat.Component.literal(BossDefinitions.RA.defaultName());
	}

	@Override
	@Nullable
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, @Nullable SpawnGroupData spawnGroupData)
	{
		spawnGroupData = super.finalizeSpawn(level, difficulty, spawnType, spawnGroupData);
		this.setupHelmet();
		this.setupArmor();
		return spawnGroupData;
	}

	public static AttributeSupplier.Builder createAttributes()
	{
		// Gives 80 health, 12 attack damage, 0.34 speed, 12 armour and 4 toughness; phase changes
		// later replace the speed.
		return net.povstalec.sgjourney.common.entities.Jaffa.createAttributes()
				.add(Attributes.MAX_HEALTH, 80.0D)
				.add(Attributes.ATTACK_DAMAGE, 12.0D)
				.add(Attributes.MOVEMENT_SPEED, 0.34D)
				.add(Attributes.ARMOR, 12.0D)
				.add(Attributes.ARMOR_TOUGHNESS, 4.0D);
	}
}
