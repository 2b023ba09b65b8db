package com.welbelix.sgjourney_mobs.turret;

/** Range limits for cannon bolts and their visual culling. */
public final class CannonBallistics {
    public static final double MAX_TRAVEL = 80.0D;
    public static final double RENDER_DISTANCE = 128.0D;
    private CannonBallistics() {}
    public static boolean visible(double distanceSquared) { return distanceSquared >= 0.0D && distanceSquared <= RENDER_DISTANCE * RENDER_DISTANCE; }

    /** Clamps one movement step to the remaining projectile range. */
    public static double step(double travelled, double requested) {
        // Non-finite or non-positive requests move nothing, and negative travel counts as zero.
        // Travelled 75 with 10 requested gives 5.
        if (!Double.isFinite(travelled) || !Double.isFinite(requested) || requested <= 0.0D) return 0.0D;
        return Math.min(requested, Math.max(0.0D, MAX_TRAVEL - Math.max(0.0D, travelled)));
    }
}
