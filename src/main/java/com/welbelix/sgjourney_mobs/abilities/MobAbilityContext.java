/*
 * Per-mob view handed to every ability hook, bundling the mob, its controller, and target and
 * health readings derived from them. The controller builds one in its constructor and passes that
 * same instance to every call it makes.
 */
package com.welbelix.sgjourney_mobs.abilities;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class MobAbilityContext<T extends Mob> {

    private final T mob;
    private final MobAbilityController<T> controller;

    MobAbilityContext(T mob, MobAbilityController<T> controller) {
        this.mob = mob;
        this.controller = controller;
    }

    public T mob() {
        return mob;
    }

    public MobAbilityController<T> controller() {
        return controller;
    }

    public ServerLevel level() {
        // The cast throws ClassCastException if the mob is in a client level; the controller only
        // ticks on the server side.
        return (ServerLevel) mob.level();
    }

    @Nullable
    public LivingEntity target() {
        return mob.getTarget();
    }

    public boolean hasLivingTarget() {
        LivingEntity target = target();

        return target != null && target.isAlive() && !target.isRemoved();
    }

    public double distanceToTargetSqr() {
        LivingEntity target = target();

        if (target == null) {
            // Treating no target as infinitely far makes "within range" comparisons fail instead
            // of throwing.
            return Double.MAX_VALUE;
        }

        return mob.distanceToSqr(target);
    }

    public float healthFraction() {
        float maximumHealth = mob.getMaxHealth();

        // Guards against division by zero: a mob with no maximum health reads as 0 rather than
        // NaN.
        if (maximumHealth <= 0.0F) {
            return 0.0F;
        }

        return mob.getHealth() / maximumHealth;
    }

    public boolean isBelowHealthFraction(float fraction) {
        // Both helpers are inclusive, so at exactly 0.5 health both return true for 0.5.
        return healthFraction() <= fraction;
    }

    public boolean isAboveHealthFraction(float fraction) {
        return healthFraction() >= fraction;
    }
}
