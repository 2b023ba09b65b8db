package com.welbelix.wayfarer;

import net.minecraft.world.phys.Vec3;

/**
 * Picks the motion fed to the aircraft aperture check, which reads only its direction. The
 * physics velocity is the truest; the centre's observed movement comes next, and the anchor's
 * movement is the last resort when the centre did not move.
 */
final class AircraftApproach {
    /**
     * Below this squared length a motion counts as standing still.
     */
    private static final double STILL = 1.0e-12;

    private AircraftApproach() {
    }

    static Vec3 choose(Vec3 physicsVelocity, Vec3 centerMotion, Vec3 anchorMotion) {
        if (physicsVelocity != null && Double.isFinite(physicsVelocity.lengthSqr()) && physicsVelocity.lengthSqr() > STILL) {
            return physicsVelocity;
        }
        return centerMotion.lengthSqr() > STILL ? centerMotion : anchorMotion;
    }
}
