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

/**
 * Energy blast of the Wraith staff, also fired by Ra's kara kesh blast. It flies straight, hurts
 * the first living thing it hits and stuns it briefly.
 */
public class WraithBlast extends Projectile {
    private static final float DAMAGE = 6.0F;
    /**
     * 2 seconds of heavy slowness and weakness: the stun of a Wraith stunner, short of a full
     * paralysis.
     */
    private static final int STUN_TICKS = 40;
    /**
     * Velocity never changes, so at the staff's speed of 1.6 the blast flies at most 64 blocks.
     */
    private static final int MAX_LIFETIME_TICKS = 40;

    public WraithBlast(EntityType<? extends WraithBlast> type, Level level) {
        super(type, level);
    }

    /**
     * Starts at the shooter's eye, so callers may aim from getX/getY/getZ without calling setPos.
     */
    public WraithBlast(EntityType<? extends WraithBlast> type, LivingEntity shooter, Level level) {
        super(type, level);
        this.setOwner(shooter);
        this.setPos(shooter.getX(), shooter.getEyeY() - 0.1D, shooter.getZ());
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

        // Tested along this tick's move before moving, as ZatBlast does, so a fast blast cannot
        // skip through a target.
        HitResult hitResult = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hitResult.getType() != HitResult.Type.MISS) {
            this.hitTargetOrDeflectSelf(hitResult);
            return;
        }

        this.checkInsideBlocks();
        Vec3 delta = this.getDeltaMovement();
        this.setPos(this.getX() + delta.x, this.getY() + delta.y, this.getZ() + delta.z);
        this.updateRotation();

        if (this.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, this.getX(), this.getY(), this.getZ(),
                    2, 0.04D, 0.04D, 0.04D, 0.005D);
        }
    }

    @Override
    protected double getDefaultGravity() {
        return 0.0D;
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);

        if (!this.level().isClientSide() && result.getEntity() instanceof LivingEntity target) {
            Entity owner = this.getOwner();
            target.hurt(this.level().damageSources().mobProjectile(this, owner instanceof LivingEntity shooter ? shooter : null), DAMAGE);
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, STUN_TICKS, 3));
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, STUN_TICKS, 1));
        }

        this.discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        super.onHitBlock(result);

        if (this.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, result.getLocation().x, result.getLocation().y,
                    result.getLocation().z, 8, 0.12D, 0.12D, 0.12D, 0.02D);
        }

        this.discard();
    }
}
