/*
 * Reusable predicates for canUse checks, each reading the mob, its target or its health from a
 * MobAbilityContext.
 */
package com.welbelix.sgjourney_mobs.abilities;

import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class MobAbilityConditions {

    private MobAbilityConditions() {
    }

    public static <T extends Mob> boolean targetWithin(
            MobAbilityContext<T> context,
            double minimumDistance,
            double maximumDistance
    ) {
        LivingEntity target = context.target();

        // With no target the range check fails, whatever the bounds.
        if (target == null) {
            return false;
        }

        // Squared distances avoid a square root, so the bounds are squared to match: a range of 2
        // to 8 accepts squared distances from 4 to 64, both ends included.
        double distanceSqr = context.mob().distanceToSqr(target);

        double minimumSqr = minimumDistance * minimumDistance;
        double maximumSqr = maximumDistance * maximumDistance;

        return distanceSqr >= minimumSqr && distanceSqr <= maximumSqr;
    }

    public static <T extends Mob> boolean targetVisible(MobAbilityContext<T> context) {
        LivingEntity target = context.target();

        // The short-circuit keeps the sensing lookup from running on a null target.
        return target != null && context.mob().getSensing().hasLineOfSight(target);
    }

    public static <T extends Mob> boolean healthAtOrBelow(
            MobAbilityContext<T> context,
            float fraction
    ) {
        // Both health checks are inclusive, so a mob at exactly half health passes both this one
        // and healthAtOrAbove with 0.5.
        return context.healthFraction() <= fraction;
    }

    public static <T extends Mob> boolean healthAtOrAbove(
            MobAbilityContext<T> context,
            float fraction
    ) {
        return context.healthFraction() >= fraction;
    }

    public static <T extends Mob> boolean targetMatches(
            MobAbilityContext<T> context,
            Predicate<LivingEntity> predicate
    ) {
        LivingEntity target = context.target();

        // A null target fails before the predicate runs, so predicates never see null.
        return target != null && predicate.test(target);
    }
}
