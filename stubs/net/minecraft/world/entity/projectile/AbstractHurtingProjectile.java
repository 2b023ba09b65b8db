// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.entity.projectile;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

public abstract class AbstractHurtingProjectile extends Projectile {
    public double accelerationPower = 0.1;

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) { super(type, level); }

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, LivingEntity owner, Vec3 movement, Level level) {
        this(type, level);
        setOwner(owner);
        moveTo(owner.getX(), owner.getY(), owner.getZ(), owner.getYRot(), owner.getXRot());
        setDeltaMovement(movement.normalize().scale(accelerationPower));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        // Vanilla also discards a server-side projectile whose owner has been removed or whose
        // chunk is not loaded; this stub does neither.
        if (isRemoved()) return;
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != HitResult.Type.MISS && !NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(this, hit)).isCanceled()) {
            hitTargetOrDeflectSelf(hit);
            if (isRemoved()) return;
        }
        Vec3 motion = getDeltaMovement();
        setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
        updateRotation();
        // Vanilla uses a lower inertia while in water; this stub always scales by 0.95.
        setDeltaMovement(motion.add(motion.normalize().scale(accelerationPower)).scale(0.95));
        if (shouldBurn()) igniteForSeconds(1.0F);
        if (tickCount > 1200) discard();
    }

    protected boolean shouldBurn() { return true; }

    @Override
    public boolean isPickable() { return true; }

    // A hit from an entity turns the projectile along that entity's look and makes it the owner.
    @Override
    public boolean hurt(DamageSource source, float amount) {
        Entity attacker = source.getEntity();
        if (attacker == null || level().isClientSide) return false;
        double speed = Math.max(getDeltaMovement().length(), accelerationPower);
        setDeltaMovement(attacker.getLookAngle().scale(speed));
        setOwner(attacker);
        return true;
    }
}
