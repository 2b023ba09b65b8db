/*
 * Horizontal range check for a DHD: the squared X/Z distance is compared with RADIUS², 22500. A
 * non-finite distance becomes +∞, which contains rejects, just as it rejects negatives.
 */
package com.welbelix.wayfarer.core;

/** Supergate DHD activation range. */
public final class SupergateDhdRange {
    public static final int RADIUS = 150;

    private SupergateDhdRange() {}

    public static double distanceSquared(
            double playerX, double playerZ, double blockCenterX, double blockCenterZ) {
        double x = playerX - blockCenterX;
        double z = playerZ - blockCenterZ;
        double distance = x * x + z * z;
        return Double.isFinite(distance) ? distance : Double.POSITIVE_INFINITY;
    }

    public static boolean contains(double distanceSquared) {
        return Double.isFinite(distanceSquared)
                && distanceSquared >= 0.0
                && distanceSquared <= (double) RADIUS * RADIUS;
    }
}
