/*
 * A gravity-free projectile that flies in a straight line, lives at most 40 ticks and trails spark
 * particles. It applies a two-stage effect to living entities it hits. A first hit stacks
 * disabling effects and deals 4 magic damage. A second hit within 300 ticks deals overwhelming
 * damage and, if the target survives, sets its health to zero. The hit count and time are stored
 * in the target's persistent data rather than on the projectile, so shots from different blasts or
 * shooters combine.
 */
package com.welbelix.sgjourney_mobs.entities.projectiles;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ZatBlast extends Projectile {
    /**
     * Keys in the target's persistent data; the pair is removed after a lethal hit.
     */
    private static final String ZAT_HIT_COUNT = "sgjourney_mobs_zat_hit_count";
    private static final String ZAT_LAST_HIT = "sgjourney_mobs_zat_last_hit";
    /**
     * 300 ticks, which is 15 seconds, for a follow-up hit to count as a second shot.
     */
    private static final int SECOND_SHOT_WINDOW_TICKS = 300;
    private static final int MAX_LIFETIME_TICKS = 40;

    public ZatBlast(EntityType<? extends ZatBlast> type, Level level) {
        super(type, level);
    }

    public ZatBlast(EntityType<? extends ZatBlast> type, LivingEntity shooter, Level level) {
        super(type, level);
        this.setOwner(shooter);
        // Spawns just below eye height; the velocity must be set by the caller.
        this.setPos(shooter.getX(), shooter.getEyeY() - 0.15D, shooter.getZ());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();

        if (this.tickCount > MAX_LIFETIME_TICKS) {
            this.discard();
            return;
        }

        // The ray covers this tick's movement before the position changes, so a fast blast cannot
        // skip past a thin target. On a hit it returns without moving.
        HitResult hitResult = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hitResult.getType() != HitResult.Type.MISS) {
            this.hitTargetOrDeflectSelf(hitResult);
            return;
        }

        this.checkInsideBlocks();
        Vec3 delta = this.getDeltaMovement();
        // Position is advanced by raw velocity with no drag, and gravity is zero, so the blast
        // keeps a constant speed until it expires or hits.
        this.setPos(this.getX() + delta.x, this.getY() + delta.y, this.getZ() + delta.z);
        this.updateRotation();

        // Particles are spawned only on the server and sent to clients.
        if (this.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.getX(), this.getY(), this.getZ(),
                    3, 0.035D, 0.035D, 0.035D, 0.01D);
            serverLevel.sendParticles(ParticleTypes.END_ROD, this.getX(), this.getY(), this.getZ(),
                    1, 0.015D, 0.015D, 0.015D, 0.0D);
        }
    }

    @Override
    protected double getDefaultGravity() {
        return 0.0D;
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);

        // Effects apply only on the server. The blast is discarded on any entity hit, including
        // entities that are not living.
        if (!this.level().isClientSide() && result.getEntity() instanceof LivingEntity target) {
            applyZatHit(target);
        }

        this.discard();
    }

    private void applyZatHit(LivingEntity target) {
        long now = this.level().getGameTime();
        // Missing keys read back as 0 from the tag.
        long previousHitTime = target.getPersistentData().getLong(ZAT_LAST_HIT);
        int previousHitCount = target.getPersistentData().getInt(ZAT_HIT_COUNT);
        // For a previous hit at 1000, a hit at 1200 is 200 ticks later, so the count becomes
        // previous + 1; a hit at 1400 is 400 ticks later, so it resets to 1.
        int hitCount = now - previousHitTime <= SECOND_SHOT_WINDOW_TICKS ? previousHitCount + 1 : 1;

        target.getPersistentData().putLong(ZAT_LAST_HIT, now);
        target.getPersistentData().putInt(ZAT_HIT_COUNT, hitCount);

        Entity owner = this.getOwner();

        if (hitCount == 1) {
            // Durations are in ticks, so 80 ticks is four seconds; the amplifiers give slowness
            // level 7 and mining fatigue and weakness level 6.
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 6));
            target.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 80, 5));
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 5));
            target.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 100, 0));
            target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0));
            target.hurt(this.level().damageSources().indirectMagic(this, owner), 4.0F);
            return;
        }

        // At least 1000 damage, or ten times max health when that is larger: a target with 20 max
        // health takes 1000, and one with 500 takes 5000.
        float lethalDamage = Math.max(1000.0F, target.getMaxHealth() * 10.0F);
        target.hurt(this.level().damageSources().indirectMagic(this, owner), lethalDamage);
        // Covers damage that was refused or reduced, so a second hit always leaves the target with
        // zero health.
        if (target.isAlive()) {
            target.setHealth(0.0F);
        }

        // Clearing both keys makes the next hit on the target count as a first hit again.
        target.getPersistentData().remove(ZAT_HIT_COUNT);
        target.getPersistentData().remove(ZAT_LAST_HIT);
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        super.onHitBlock(result);

        if (this.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, result.getLocation().x, result.getLocation().y,
                    result.getLocation().z, 12, 0.15D, 0.15D, 0.15D, 0.04D);
        }

        // Any block hit ends the blast after a burst of 12 sparks.
        this.discard();
    }
}
