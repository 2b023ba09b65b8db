package com.welbelix.sgjourney_mobs.turret;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Plasma bolt fired by the cannons. It flies straight without gravity, at most
 * CannonBallistics.MAX_TRAVEL blocks, and passes through anything the turret's owner protects.
 */
public class CannonBolt extends Projectile {
    public static final float DAMAGE = 12.0F;

    /**
     * Owner of the turret that fired the bolt. It may differ from the projectile owner, which is
     * the gunner or the crew companion.
     */
    public UUID turretOwner;
    private double travelled;

    public CannonBolt(EntityType<? extends CannonBolt> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected double getDefaultGravity() {
        return 0.0D;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distanceSquared) {
        return CannonBallistics.visible(distanceSquared);
    }

    /**
     * Damage dealt to a living target on a hit.
     */
    protected float damage() {
        return DAMAGE;
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 motion = this.getDeltaMovement();
        // The step is clamped to the range left, so the bolt stops exactly at MAX_TRAVEL.
        double step = CannonBallistics.step(this.travelled, motion.length());
        if (step <= 0.0D) {
            this.discard();
            return;
        }
        Vec3 start = this.position();
        Vec3 end = start.add(motion.normalize().scale(step));
        // Hits are decided on the server only; the client just draws the flight and sees the
        // bolt removed.
        if (!this.level().isClientSide()) {
            HitResult block = this.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this));
            if (block.getType() != HitResult.Type.MISS) {
                end = block.getLocation();
            }
            EntityHitResult entity = ProjectileUtil.getEntityHitResult(this, start, end,
                    this.getBoundingBox().expandTowards(end.subtract(start)).inflate(1.0D),
                    this::canHitEntity, start.distanceToSqr(end));
            if (entity != null) {
                this.hitTargetOrDeflectSelf(entity);
                return;
            }
            if (block.getType() != HitResult.Type.MISS) {
                this.hitTargetOrDeflectSelf(block);
                return;
            }
        }
        this.setPos(end);
        this.travelled += step;
        this.updateRotation();
        if (this.level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.FLAME, this.getX(), this.getY(), this.getZ(), 1, 0.02D, 0.02D, 0.02D, 0.0D);
        }
        if (this.travelled >= CannonBallistics.MAX_TRAVEL) {
            this.discard();
        }
    }

    /**
     * Players, companions, tame pets and the owner's allies are flown through.
     */
    @Override
    protected boolean canHitEntity(Entity target) {
        return super.canHitEntity(target)
                && !HeavyStaffCannonEntity.protectedEntity(target, this.turretOwner, id -> this.level().getPlayerByUUID(id));
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        if (!this.level().isClientSide() && result.getEntity() instanceof LivingEntity target) {
            if (target.hurt(this.level().damageSources().indirectMagic(this, this.getOwner()), this.damage())) {
                target.igniteForSeconds(3.0F);
            }
        }
        this.burst(result.getLocation());
        this.discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        super.onHitBlock(result);
        this.burst(result.getLocation());
        this.discard();
    }

    private void burst(Vec3 at) {
        if (this.level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.FLAME, at.x, at.y, at.z, 10, 0.12D, 0.12D, 0.12D, 0.03D);
            server.sendParticles(ParticleTypes.SMOKE, at.x, at.y, at.z, 6, 0.1D, 0.1D, 0.1D, 0.01D);
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (this.turretOwner != null) {
            tag.putUUID("TurretOwner", this.turretOwner);
        }
        tag.putDouble("Travelled", this.travelled);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.turretOwner = tag.hasUUID("TurretOwner") ? tag.getUUID("TurretOwner") : null;
        this.travelled = tag.getDouble("Travelled");
    }
}
