/*
 * A three-phase boss mob built on BossMonster. An ability controller drives its attacks, a timed
 * shield swallows all damage, and holy fire pillars are queued by startHolyFireSequence and run
 * down each server tick. customServerAiStep runs every tick in this order: retarget, count the
 * shield down, advance the pillars, tick abilities, and in phase 3 hover with a burning aura. A
 * phase change resets the ability cooldowns, and the combat phase also chooses the damage, the
 * pillar layout and the texture.
 */
package com.welbelix.sgjourney_mobs.entities;

import com.welbelix.sgjourney_mobs.abilities.MobAbilityController;
import com.welbelix.sgjourney_mobs.abilities.MobAbilityUser;
import com.welbelix.sgjourney_mobs.abilities.ori.AdriaAbilityLoadouts;
import com.welbelix.sgjourney_mobs.abilities.ori.AdriaCombatProfile;
import com.welbelix.sgjourney_mobs.boss.BossDefinitions;
import com.welbelix.sgjourney_mobs.boss.BossMonster;
import com.welbelix.sgjourney_mobs.companion.CompanionMobData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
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
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Adria extends BossMonster implements MobAbilityUser<Adria>
{
    /**
     * Built from the Adria loadout and then configured by AdriaCombatProfile. It starts with a
     * 30-tick global cooldown, and each phase change raises that to 60.
     */
    private final MobAbilityController<Adria> abilityController;
    /**
     * Pillars queued by startHolyFireSequence. Each one stays in the list through its warning and
     * active countdowns and is removed once its active ticks reach zero.
     */
    private final List<HolyFirePillar> holyFirePillars = new ArrayList<>();
    /**
     * Remaining shield ticks. While this is above zero, actuallyHurt discards all incoming damage.
     */
    private int shieldTicks;

    public Adria(EntityType<? extends Adria> type, Level level)
    {
        super(type, level, BossDefinitions.ADRIA);
        this.xpReward = 250;
        this.abilityController = new MobAbilityController<>(this, AdriaAbilityLoadouts.adria());
        AdriaCombatProfile.install(this.abilityController);
        this.abilityController.setGlobalCooldownTicks(30);
    }

    @Override
    protected void registerGoals()
    {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(3, new MoveTowardsTargetGoal(this, 1.0D, 28.0F));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 48.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /**
     * While the shield is up, only the block particles and sound play and super.actuallyHurt is
     * skipped, so health never changes.
     */
    @Override
    protected void actuallyHurt(DamageSource damageSource, float damageAmount)
    {
        if(this.isShieldActive())
        {
            if(this.level() instanceof ServerLevel serverLevel)
            {
                serverLevel.sendParticles(ParticleTypes.END_ROD, this.getX(), this.getY() + 1.0D,
                        this.getZ(), 24, 0.55D, 0.9D, 0.55D, 0.08D);
                serverLevel.playSound(null, this.blockPosition(), SoundEvents.SHIELD_BLOCK,
                        SoundSource.HOSTILE, 1.0F, 1.4F);
            }
            return;
        }

        super.actuallyHurt(damageSource, damageAmount);
    }

    /**
     * Cooldowns are cleared on both client and server before the level check. Whatever was cooling
     * down, no ability can fire for 60 ticks after a phase change.
     */
    @Override
    protected void onBossPhaseChanged(int phase)
    {
        this.abilityController.clearAllCooldowns();
        this.abilityController.setGlobalCooldownTicks(60);
        if(!(this.level() instanceof ServerLevel serverLevel))
        {
            return;
        }

        if(phase == 2)
        {
            serverLevel.playSound(null, this.blockPosition(), SoundEvents.TOTEM_USE,
                    SoundSource.HOSTILE, 1.2F, 0.8F);
            serverLevel.sendParticles(ParticleTypes.FLASH, this.getX(), this.getY() + 1.0D,
                    this.getZ(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
        else if(phase == 3)
        {
            // Gravity is switched off for the phase-3 form. Together with the vertical velocity
            // zeroed each tick in customServerAiStep, this keeps her at a fixed height.
            this.setNoGravity(true);
            serverLevel.playSound(null, this.blockPosition(), SoundEvents.WITHER_SPAWN,
                    SoundSource.HOSTILE, 1.0F, 0.9F);
            serverLevel.sendParticles(ParticleTypes.FLAME, this.getX(), this.getY() + 1.0D,
                    this.getZ(), 120, 0.8D, 1.2D, 0.8D, 0.10D);
            serverLevel.sendParticles(ParticleTypes.END_ROD, this.getX(), this.getY() + 1.0D,
                    this.getZ(), 70, 0.7D, 1.0D, 0.7D, 0.06D);
        }
    }

    @Override
    protected void customServerAiStep()
    {
        super.customServerAiStep();

        // Companions never auto-target. Otherwise, when there is no living target, she takes the
        // nearest player within 48 blocks who is not in creative or spectator mode.
        if(!CompanionMobData.isCompanion(this)
                && (this.getTarget() == null || !this.getTarget().isAlive()))
        {
            Player nearestPlayer = this.level().getNearestPlayer(this, 48.0D);
            if(nearestPlayer != null && !nearestPlayer.isCreative() && !nearestPlayer.isSpectator())
            {
                this.setTarget(nearestPlayer);
            }
        }

        // The shield counts down one tick per server tick and shows particles on every even tick.
        if(this.shieldTicks > 0)
        {
            this.shieldTicks--;
            if(this.level() instanceof ServerLevel serverLevel && this.tickCount % 2 == 0)
            {
                serverLevel.sendParticles(ParticleTypes.END_ROD, this.getX(), this.getY() + 1.0D,
                        this.getZ(), 4, 0.65D, 0.9D, 0.65D, 0.025D);
            }
        }

        // Pillars are advanced before the controller ticks, so a pillar queued during the
        // controller's tick is first counted down on the next tick.
        this.tickHolyFirePillars();
        this.abilityController.tick();

        // Phase 3 and above: she chases a living target only when it is more than 4 blocks away,
        // and her vertical motion is cancelled each tick.
        if(this.getCombatPhase() >= 3 && this.level() instanceof ServerLevel serverLevel)
        {
            LivingEntity target = this.getTarget();
            if(target != null && target.isAlive() && this.distanceTo(target) > 4.0D)
            {
                this.getNavigation().moveTo(target, 1.15D);
            }

            this.setDeltaMovement(this.getDeltaMovement().x, 0.0D, this.getDeltaMovement().z);
            if(this.tickCount % 2 == 0)
            {
                serverLevel.sendParticles(ParticleTypes.FLAME, this.getX(), this.getY() + 0.8D,
                        this.getZ(), 5, 0.35D, 0.65D, 0.35D, 0.025D);
                serverLevel.sendParticles(ParticleTypes.END_ROD, this.getX(), this.getY() + 1.2D,
                        this.getZ(), 2, 0.25D, 0.45D, 0.25D, 0.015D);
            }
            // Once every 20 ticks, players chosen by the filter below within 3.5 blocks of her
            // bounding box burn for 2 seconds and take 2 damage.
            if(this.tickCount % 20 == 0)
            {
                for(Player player : serverLevel.getEntitiesOfClass(Player.class,
                        this.getBoundingBox().inflate(3.5D),
                        player -> player.isAlive() && !CompanionMobData.isCompanion(this)
                                && !player.isCreative() && !player.isSpectator()))
                {
                    player.igniteForSeconds(2.0F);
                    player.hurt(serverLevel.damageSources().mobAttack(this), 2.0F);
                }
            }
        }
    }

    /**
     * Aims a pattern of pillars at where the target will be about 10 ticks from now, using only
     * its horizontal velocity, and sets the pattern on the ground there. For example, with Adria
     * at the origin and a target at x=10 moving 0.2 per tick along x, the predicted point is x=12.
     * That gives away=(1,0,0) and side=(0,0,1), so phase 2 places pillars at x=14.5, at x=13.5
     * with z=±2.4, and at x=16.5.
     */
    public void startHolyFireSequence(LivingEntity target)
    {
        if(!(this.level() instanceof ServerLevel serverLevel))
        {
            return;
        }

        Vec3 velocity = target.getDeltaMovement();
        Vec3 predicted = target.position().add(velocity.x * 10.0D, 0.0D, velocity.z * 10.0D);
        Vec3 away = predicted.subtract(this.position());
        away = new Vec3(away.x, 0.0D, away.z);
        // If the predicted point sits almost on top of her, the horizontal look direction is used
        // instead, so normalize never runs on a near-zero vector.
        if(away.lengthSqr() < 0.001D)
        {
            away = new Vec3(this.getLookAngle().x, 0.0D, this.getLookAngle().z);
        }
        away = away.normalize();
        // The away vector rotated 90° about the vertical axis, giving the sideways axis of the
        // pattern.
        Vec3 side = new Vec3(-away.z, 0.0D, away.x);

        // The pattern's height is the heightmap surface of the predicted column rather than the
        // target's own y, so pillars start at ground level.
        int groundY = serverLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(predicted.x), (int) Math.floor(predicted.z));
        Vec3 center = new Vec3(predicted.x, groundY, predicted.z);

        // Phase 2 drops four pillars at once with a 20-tick warning. Any other phase gets three
        // waves of three, erupting after 18, 34 and 50 ticks.
        if(this.getCombatPhase() == 2)
        {
            this.addHolyFirePillar(center.add(away.scale(2.5D)), 20);
            this.addHolyFirePillar(center.add(away.scale(1.5D).add(side.scale(2.4D))), 20);
            this.addHolyFirePillar(center.add(away.scale(1.5D).subtract(side.scale(2.4D))), 20);
            this.addHolyFirePillar(center.add(away.scale(4.5D)), 20);
        }
        else
        {
            this.addHolyFirePillar(center.add(away.scale(2.5D)), 18);
            this.addHolyFirePillar(center.add(side.scale(2.5D)), 18);
            this.addHolyFirePillar(center.subtract(side.scale(2.5D)), 18);

            this.addHolyFirePillar(center.add(away.scale(3.8D).add(side.scale(2.0D))), 34);
            this.addHolyFirePillar(center.add(away.scale(3.8D).subtract(side.scale(2.0D))), 34);
            this.addHolyFirePillar(center.add(away.scale(5.5D)), 34);

            this.addHolyFirePillar(center, 50);
            this.addHolyFirePillar(center.add(away.scale(2.0D).add(side.scale(4.0D))), 50);
            this.addHolyFirePillar(center.add(away.scale(2.0D).subtract(side.scale(4.0D))), 50);
        }

        serverLevel.playSound(null, target.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                SoundSource.HOSTILE, 1.1F, 0.55F);
    }

    /**
     * Every pillar gets the same 18 active ticks; only the warning length varies.
     */
    private void addHolyFirePillar(Vec3 position, int warningTicks)
    {
        this.holyFirePillars.add(new HolyFirePillar(position.x, position.y, position.z,
                warningTicks, 18));
    }

    /**
     * A pillar first counts down its warning ticks and erupts on the tick that count reaches zero.
     * It then spends its active ticks drawing a column of particles before being removed through
     * the iterator mid-loop.
     */
    private void tickHolyFirePillars()
    {
        if(!(this.level() instanceof ServerLevel serverLevel))
        {
            return;
        }

        Iterator<HolyFirePillar> iterator = this.holyFirePillars.iterator();
        while(iterator.hasNext())
        {
            HolyFirePillar pillar = iterator.next();
            if(pillar.warningTicks > 0)
            {
                pillar.warningTicks--;
                // Intensity rises toward 1 as the warning ends, on a fixed 50-tick scale. A
                // 50-tick pillar starts near 0.02, while an 18-tick one starts at 1 - 17/50 =
                // 0.66.
                double intensity = 1.0D - pillar.warningTicks / 50.0D;
                serverLevel.sendParticles(ParticleTypes.END_ROD, pillar.x, pillar.y + 0.15D,
                        pillar.z, pillar.warningTicks < 8 ? 8 : 3, 0.45D, 0.05D, 0.45D,
                        0.01D + intensity * 0.02D);
                serverLevel.sendParticles(ParticleTypes.FLAME, pillar.x, pillar.y + 0.10D,
                        pillar.z, pillar.warningTicks < 8 ? 5 : 1, 0.35D, 0.03D, 0.35D, 0.01D);
                if(pillar.warningTicks == 0)
                {
                    this.eruptHolyFirePillar(serverLevel, pillar);
                }
                // The eruption tick does not also consume an active tick, so the 18 active ticks
                // begin on the next call.
                continue;
            }

            pillar.activeTicks--;
            // Nine particle layers, every 2 blocks from the ground up to 16, matching the height
            // of the damage box.
            for(int height = 0; height <= 16; height += 2)
            {
                serverLevel.sendParticles(ParticleTypes.FLAME, pillar.x, pillar.y + height,
                        pillar.z, 6, 0.45D, 0.6D, 0.45D, 0.04D);
                serverLevel.sendParticles(ParticleTypes.END_ROD, pillar.x, pillar.y + height,
                        pillar.z, 2, 0.25D, 0.5D, 0.25D, 0.025D);
            }
            if(pillar.activeTicks <= 0)
            {
                iterator.remove();
            }
        }
    }

    /**
     * Damage is dealt only here, once at eruption, to living entities other than Adria that
     * CompanionMobData allows her to attack. The box is 2.5 blocks wide and 16 tall above the
     * pillar base.
     */
    private void eruptHolyFirePillar(ServerLevel serverLevel, HolyFirePillar pillar)
    {
        serverLevel.playSound(null, BlockPos.containing(pillar.x, pillar.y, pillar.z),
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.2F, 0.75F);
        AABB damageArea = new AABB(pillar.x - 1.25D, pillar.y, pillar.z - 1.25D,
                pillar.x + 1.25D, pillar.y + 16.0D, pillar.z + 1.25D);
        for(LivingEntity entity : serverLevel.getEntitiesOfClass(LivingEntity.class,
                damageArea, candidate -> candidate.isAlive() && candidate != this
                        && CompanionMobData.canAttack(this, candidate)))
        {
            // Phase 3 and above hits for 12 and sets targets burning for 7 seconds. Earlier phases
            // hit for 8 and burn for 5.
            entity.hurt(serverLevel.damageSources().mobAttack(this),
                    this.getCombatPhase() >= 3 ? 12.0F : 8.0F);
            entity.igniteForSeconds(this.getCombatPhase() >= 3 ? 7.0F : 5.0F);
            Vec3 movement = entity.getDeltaMovement();
            // Targets are launched upward at a vertical speed of at least 0.65, and hurtMarked
            // makes the server send the new velocity to clients.
            entity.setDeltaMovement(movement.x, Math.max(movement.y, 0.65D), movement.z);
            entity.hurtMarked = true;
        }
    }

    /**
     * Takes the larger value, so a shorter request never cuts short a shield already running, and
     * zero or negative ticks change nothing.
     */
    public void activateShield(int ticks)
    {
        this.shieldTicks = Math.max(this.shieldTicks, ticks);
    }

    public boolean isShieldActive()
    {
        return this.shieldTicks > 0;
    }

    @Override
    public MobAbilityController<Adria> getAbilityController()
    {
        return this.abilityController;
    }

    @Override
    public Component getName()
    {
        // A custom name takes priority; otherwise the boss definition's default name is shown.
        return this.hasCustomName() ? super.getName() : Component.literal(BossDefinitions.ADRIA.defaultName());
    }

    @Override
    public boolean isAlliedTo(Entity entity)
    {
        // Ori faction allies are checked before the inherited team logic.
        if(OriFaction.areAllied(this, entity))
        {
            return true;
        }

        return super.isAlliedTo(entity);
    }

    public static AttributeSupplier.Builder createAttributes()
    {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 600.0D)
                .add(Attributes.ATTACK_DAMAGE, 18.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.31D)
                .add(Attributes.FOLLOW_RANGE, 56.0D)
                .add(Attributes.ARMOR, 18.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 12.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.85D);
    }

    /**
     * A pillar with a fixed position and two countdowns that run one after the other: warning
     * first, then active.
     */
    private static final class HolyFirePillar
    {
        private final double x;
        private final double y;
        private final double z;
        private int warningTicks;
        private int activeTicks;

        private HolyFirePillar(double x, double y, double z, int warningTicks, int activeTicks)
        {
            this.x = x;
            this.y = y;
            this.z = z;
            this.warningTicks = warningTicks;
            this.activeTicks = activeTicks;
        }
    }
}
