/*
 * Chooses the closest candidate within a squared range that also passes a visibility check,
 * returning null if none does.
 */
package com.welbelix.sgjourney_mobs.turret;

import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

final class TurretTargeting {
    private TurretTargeting() {
    }

    static <T> T nearest(
        Iterable<T> candidates,
        ToDoubleFunction<T> distanceSquared,
        double maximumSquared,
        Predicate<T> visible
    ) {
        T best = null;
        // Only strictly closer candidates win, so ties keep the earlier one: with distances 4, 4
        // and 9 and a maximum of 9, the first is chosen. Visibility is tested only on candidates
        // that already beat the current best.
        double bestDistance = maximumSquared;
        for (T candidate : candidates) {
            double distance = distanceSquared.applyAsDouble(candidate);
            if (
                distance <= maximumSquared
                    && (best == null || Double.compare(distance, bestDistance) < 0)
                    && visible.test(candidate)
            ) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }
}
