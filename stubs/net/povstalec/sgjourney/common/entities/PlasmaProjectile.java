// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.entities;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

// A staff-weapon bolt: flies straight, burns and hurts what it hits, and bursts with its explosion power.
public class PlasmaProjectile extends Projectile {
    private static final int MAX_AGE = 100;
    protected float explosionPower = 1.0F;
    private int age;

    public PlasmaProjectile(EntityType<? extends PlasmaProjectile> type, Level level) {
        super(type, level);
    }

    public PlasmaProjectile(EntityType<? extends PlasmaProjectile> type, LivingEntity owner, Level level, float explosionPower) {
        this(type, level);
        this.setOwner(owner);
        this.explosionPower = explosionPower;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide() && ++age > MAX_AGE) {
            discard();
            return;
        }
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != HitResult.Type.MISS) {
            onHit(hit);
            return;
        }
        Vec3 motion = getDeltaMovement();
        setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        result.getEntity().hurt(damageSources().mobProjectile(this, getOwner() instanceof LivingEntity owner ? owner : null), 4.0F * explosionPower);
        result.getEntity().igniteForSeconds(3.0F);
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        if (!level().isClientSide()) {
            // The burst hurts everything around the impact within the explosion power.
            for (LivingEntity nearby : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(explosionPower)))
                if (nearby != getOwner())
                    nearby.hurt(damageSources().mobProjectile(this, getOwner() instanceof LivingEntity owner ? owner : null), 2.0F * explosionPower);
            discard();
        }
    }
}
