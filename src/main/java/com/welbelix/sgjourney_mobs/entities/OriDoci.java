/*
 * Defines a boss mob built on the DOCI boss definition. Its goals chase and melee players, and its
 * ability controller advances once per server AI step. Each boss phase change raises the
 * controller's global cooldown. Phases 2 and 3 also play a sound, spawn particles and debuff
 * nearby players, unless the anti-prior field suppresses this mob. The player search returns an
 * empty list while the mob is a companion, so in that state the debuffs reach no one. The name
 * falls back to the boss definition's default, and Ori faction members count as allies.
 */
package com.welbelix.sgjourney_mobs.entities;

import com.welbelix.sgjourney_mobs.abilities.MobAbilityController;
import com.welbelix.sgjourney_mobs.abilities.MobAbilityUser;
import com.welbelix.sgjourney_mobs.abilities.ori.DociAbilityLoadouts;
import com.welbelix.sgjourney_mobs.antiprior.AntiPriorField;
import com.welbelix.sgjourney_mobs.antiprior.SuppressedMeleeGoal;
import com.welbelix.sgjourney_mobs.boss.BossDefinitions;
import com.welbelix.sgjourney_mobs.boss.BossMonster;
import com.welbelix.sgjourney_mobs.companion.CompanionMobData;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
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
import net.minecraft.world.phys.AABB;

public class OriDoci extends BossMonster implements MobAbilityUser<OriDoci> {

    /**
     * Holds the Doci ability loadout and acts only when customServerAiStep ticks it, so abilities
     * run on the server side.
     */
    private final MobAbilityController<OriDoci> abilityController;

    public OriDoci(EntityType<? extends OriDoci> entityType, Level level) {
        super(entityType, level, BossDefinitions.DOCI);
        this.xpReward = 100;
        this.abilityController = new MobAbilityController<>(this, DociAbilityLoadouts.doci());
        // 15 ticks is the opening gap between abilities; onBossPhaseChanged replaces it with 60,
        // and nothing in this class lowers it again.
        this.abilityController.setGlobalCooldownTicks(15);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win, whatever order the goals are added in: floating at 0 outranks
        // suppressed melee at 2, which outranks walking toward the target at 3.
        this.goalSelector.addGoal(2, new SuppressedMeleeGoal(this));
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Walks toward the current target at normal speed only while it is within 24 blocks.
        this.goalSelector.addGoal(3, new MoveTowardsTargetGoal(this, 1.0D, 24.0F));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.75D));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 40.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));

        // Retaliation at priority 1 is tried before the nearest-player search at 2, so whoever
        // hurt the Doci becomes its target first.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void customServerAiStep() {
        // Base boss behaviour runs first, then the ability controller advances one tick.
        super.customServerAiStep();
        this.abilityController.tick();
    }

    @Override
    protected void onBossPhaseChanged(int phase) {
        // The 60-tick cooldown is set before the suppression check, so a suppressed Doci still
        // gets the longer gap even though its phase effects are skipped.
        this.abilityController.setGlobalCooldownTicks(60);
        if (AntiPriorField.suppresses(this)) {
            return;
        }
        // Only phases 2 and 3 have entry effects; any other phase number changes the cooldown and
        // nothing else.
        if (phase == 2) {
            enterVoiceOfTheOriPhase();
        } else if (phase == 3) {
            enterJudgmentPhase();
        }
    }

    private void enterVoiceOfTheOriPhase() {
        // Sounds, particles and effects are sent from the server level, so on a client level this
        // does nothing.
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // A null player sends the sound to every nearby client, and pitch 0.35 plays the beacon
        // sound deep and slow.
        serverLevel.playSound(null, this.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 1.5F, 0.35F);
        // 70 flame and 45 soul-fire particles burst at eye height, spread about half a block
        // sideways.
        serverLevel.sendParticles(ParticleTypes.FLAME, this.getX(), this.getEyeY(), this.getZ(), 70, 0.5D, 0.7D, 0.5D, 0.05D);
        serverLevel.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, this.getX(), this.getEyeY(), this.getZ(), 45, 0.4D, 0.6D, 0.4D, 0.035D);

        // Players within 32 blocks get Darkness and Nausea for 80 ticks (4 seconds) at amplifier
        // 0, the first level.
        for (ServerPlayer player : this.getNearbyPlayers(32.0D)) {
            player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 80, 0));
            player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 80, 0));
        }
    }

    private void enterJudgmentPhase() {
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        serverLevel.playSound(null, this.blockPosition(), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 1.0F, 0.65F);
        // Particles centre one block above the feet and spread wider and denser than in phase 2.
        serverLevel.sendParticles(ParticleTypes.FLAME, this.getX(), this.getY() + 1.0D, this.getZ(), 120, 0.9D, 1.2D, 0.9D, 0.1D);
        serverLevel.sendParticles(ParticleTypes.SOUL, this.getX(), this.getY() + 1.0D, this.getZ(), 100, 0.8D, 1.2D, 0.8D, 0.08D);

        // The stronger phase: a 40-block reach, Darkness and Nausea for 120 ticks (6 seconds),
        // plus Slowness for 80 ticks at amplifier 1, which is level II.
        for (ServerPlayer player : this.getNearbyPlayers(40.0D)) {
            player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 120, 0));
            player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 120, 0));
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 1));
        }
    }

    /**
     * Grows the bounding box by range on every axis, so the area is a box, not a sphere. With
     * range 32, a player offset 30 blocks on both X and Z (about 42 blocks away) is still inside.
     * Dead players and spectators are filtered out.
     */
    private List<ServerPlayer> getNearbyPlayers(double range) {
        // A companion Doci targets no players, so its phase entries produce only sound and
        // particles.
        if (CompanionMobData.isCompanion(this)) {
            return List.of();
        }

        AABB area = this.getBoundingBox().inflate(range);
        return this.level().getEntitiesOfClass(ServerPlayer.class, area, player -> player.isAlive() && !player.isSpectator());
    }

    @Override
    public MobAbilityController<OriDoci> getAbilityController() {
        return this.abilityController;
    }

    @Override
    public Component getName() {
        // A custom name wins; otherwise the definition's default name is shown as literal,
        // untranslated text.
        if (this.hasCustomName()) {
            return super.getName();
        }

        return Component.literal(BossDefinitions.DOCI.defaultName());
    }

    @Override
    public boolean isAlliedTo(Entity entity) {
        // Ori faction members count as allies before the default team check is consulted.
        if (OriFaction.areAllied(this, entity)) {
            return true;
        }

        return super.isAlliedTo(entity);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Boss-level values on top of monster defaults: 250 health, 10 attack, 12 armor and 0.75
        // knockback resistance, which cuts knockback by three quarters.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 250.0D)
                .add(Attributes.ATTACK_DAMAGE, 10.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.27D)
                .add(Attributes.FOLLOW_RANGE, 48.0D)
                .add(Attributes.ARMOR, 12.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.75D);
    }
}
