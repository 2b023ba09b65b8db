/*
 * A combat goal that makes a mob close on its current living target and shoot it through
 * P90Item.fireAtTarget at a fixed tick rate. It stays active only while the target is non-null and
 * alive. Each tick it turns the mob toward the target and chases while the target is out of sight
 * or beyond the preferred range, otherwise halting. It fires only when the target is in sight,
 * within 48 blocks and the cooldown has run out. Because start resets the cooldown to zero, a new
 * engagement can shoot on its first tick.
 */
package com.welbelix.sgjourney_mobs.entities.ai;

import com.welbelix.sgjourney_mobs.items.P90Item;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

public final class P90AttackGoal extends Goal {
    private final Mob mob;
    private final double movementSpeed;
    /**
     * Squared so it can be compared with distanceToSqr without a square root; a range of 10 is
     * stored as 100.
     */
    private final double preferredRangeSqr;
    private final int fireIntervalTicks;

    private int attackCooldown;

    public P90AttackGoal(Mob mob, double movementSpeed, double preferredRange, int fireIntervalTicks) {
        this.mob = mob;
        this.movementSpeed = movementSpeed;
        this.preferredRangeSqr = preferredRange * preferredRange;
        // With an interval of N, shots land N ticks apart, because the cooldown is decremented
        // before it is checked in the same tick. For N = 4, a shot at tick T sets 4, which falls
        // to 3, 2, 1 and 0, so the next shot comes at T+4.
        this.fireIntervalTicks = Math.max(1, fireIntervalTicks);
        // Claiming MOVE and LOOK keeps other goals with those flags from steering or turning the
        // mob while this one runs.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = this.mob.getTarget();
        return target != null && target.isAlive();
    }

    @Override
    public boolean canContinueToUse() {
        return this.canUse();
    }

    @Override
    public void start() {
        this.attackCooldown = 0;
    }

    @Override
    public void stop() {
        this.mob.getNavigation().stop();
        this.mob.setAggressive(false);
        this.attackCooldown = 0;
    }

    @Override
    public void tick() {
        LivingEntity target = this.mob.getTarget();
        // The target can be cleared or die between the selector's check and this tick, so re-check
        // it and drop the aggressive pose.
        if (target == null || !target.isAlive()) {
            this.mob.setAggressive(false);
            return;
        }

        this.mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        double distanceSqr = this.mob.distanceToSqr(target);
        boolean hasLineOfSight = this.mob.getSensing().hasLineOfSight(target);
        // A fixed firing limit of 48 blocks, stored squared as 2304, separate from the preferred
        // range.
        boolean inUsableRange = distanceSqr <= 48.0D * 48.0D;
        this.mob.setAggressive(hasLineOfSight && inUsableRange);

        // Keep chasing while sight is blocked even when the target is close, so the mob moves to
        // regain a clear shot.
        if (distanceSqr > this.preferredRangeSqr || !hasLineOfSight) {
            this.mob.getNavigation().moveTo(target, this.movementSpeed);
        } else {
            this.mob.getNavigation().stop();
        }

        if (this.attackCooldown > 0) {
            this.attackCooldown--;
        }

        if (hasLineOfSight && inUsableRange && this.attackCooldown <= 0) {
            // The cooldown is re-armed only after a real shot, so lost sight pauses firing without
            // costing a reload.
            P90Item.fireAtTarget(this.mob.level(), this.mob, target);
            this.attackCooldown = this.fireIntervalTicks;
        }
    }
}
