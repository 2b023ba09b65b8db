// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class SmallFireball extends Fireball {
    public SmallFireball(EntityType<? extends SmallFireball> type, Level level) { super(type, level); }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        if (level().isClientSide) return;
        Entity target = result.getEntity();
        int fire = target.getRemainingFireTicks();
        target.igniteForSeconds(5.0F);
        if (!target.hurt(damageSources().fireball(this, getOwner()), 5.0F)) target.setRemainingFireTicks(fire);
    }

    /**
     * Vanilla may place fire at a struck block; lacking onHitBlock, this stub never does.
     */
    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        if (!level().isClientSide) discard();
    }
}
