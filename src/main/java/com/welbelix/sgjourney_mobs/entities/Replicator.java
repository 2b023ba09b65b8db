package com.welbelix.sgjourney_mobs.entities;

import com.welbelix.sgjourney_mobs.ModSounds;
import com.welbelix.sgjourney_mobs.companion.CompanionMobData;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Small, fast melee bug that comes in numbers: replicator raids send 8 to 10 of them, and
 * ReplicatorCarter summons two at a time. The summon of an owned Carter is a managed companion,
 * so CompanionMobEvents picks its targets and vetoes attacks on its owner.
 */
public class Replicator extends Monster {

    public Replicator(EntityType<? extends Replicator> type, Level level) {
        super(type, level);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.2D, false));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.9D));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        // Retaliation at 1 beats the nearest player at 2.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public boolean isAlliedTo(Entity entity) {
        if (entity == this) return true;
        if (entity instanceof Replicator other) {
            // Wild replicators are one swarm. If either is a companion, the base team rules decide.
            if (CompanionMobData.isCompanion(this) || CompanionMobData.isCompanion(other)) {
                return super.isAlliedTo(entity);
            }
            return true;
        }
        return super.isAlliedTo(entity);
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return ModSounds.REPLICATOR_AMBIENT.get();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) {
        return ModSounds.REPLICATOR_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return ModSounds.REPLICATOR_DEATH.get();
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // Quiet, so a swarm of legs does not drown out everything else.
        this.playSound(ModSounds.REPLICATOR_STEP.get(), 0.15F, 1.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Weak alone: about half a Jaffa's health, but faster than any of the humanoid mobs.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 14.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.34D)
                .add(Attributes.ATTACK_DAMAGE, 3.0D)
                .add(Attributes.ARMOR, 4.0D)
                .add(Attributes.FOLLOW_RANGE, 32.0D);
    }
}
