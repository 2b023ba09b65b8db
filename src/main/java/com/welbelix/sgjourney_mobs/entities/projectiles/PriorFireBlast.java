/*
 * A SmallFireball that always reports it should burn. When its hit sets an entity's burn, it
 * extends that burn to at least six seconds. It reads the target's remaining fire ticks before the
 * parent's hit handling and compares them afterward to detect whether the hit applied a burn.
 */
package com.welbelix.sgjourney_mobs.entities.projectiles;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public class PriorFireBlast extends SmallFireball {
    /**
     * 20 ticks per second times 6 gives 120 ticks.
     */
    private static final int PLAYER_FIRE_TICKS = 20 * 6;

    public PriorFireBlast(EntityType<? extends PriorFireBlast> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity hitEntity = result.getEntity();
        int oldFireTicks = hitEntity.getRemainingFireTicks();
        super.onHitEntity(result);
        // The parent puts the old burn back when the damage is refused; only extend a burn it applied.
        if (hitEntity.getRemainingFireTicks() != oldFireTicks) {
            // max keeps a longer burn intact: 200 stays 200, while 40 is raised to 120.
            hitEntity.setRemainingFireTicks(Math.max(hitEntity.getRemainingFireTicks(), PLAYER_FIRE_TICKS));
        }
    }

    @Override
    protected boolean shouldBurn() {
        return true;
    }
}
