/*
 * Tests whether a fast aircraft's bounds pass through a gate opening during one step. It finds
 * where the centre crossed the gate plane and checks the bounds at that point against the gate
 * radius.
 */
package com.welbelix.wayfarer;

import com.welbelix.wayfarer.core.GateTransitMath;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Interpolated gate transit for aircraft centres moving at high speed. */
final class AircraftGateCrossing {
    static boolean overlaps(GateTransitMath.Frame frame, AABB deformed, Vec3 startCentre,
                            Vec3 endCentre) {
        GateTransitMath.Point start = frame.local(GateTransit.point(startCentre));
        GateTransitMath.Point end = frame.local(GateTransit.point(endCentre));
        // A crossing needs the start centre in front of the plane (z > 0) and the end centre on or
        // behind it.
        if (!start.finite() || !end.finite() || start.z() <= 0.0 || end.z() > 0.0) return false;
        // t is the fraction of the step at which the plane is crossed: start z 3 and end z -1 give
        // t = 0.75, so the bounds shift back by a quarter of the step.
        double t = start.z() / (start.z() - end.z());
        double removeScale = 1.0 - t;
        // Shift the current bounds back to where the centre crossed the gate plane.
        Vec3 aheadOffset = startCentre.subtract(endCentre).scale(removeScale);
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (Vec3 corner : VehiclePortalMath.corners(deformed)) {
            GateTransitMath.Point local = frame.local(GateTransit.point(corner.add(aheadOffset)));
            if (!local.finite()) return false;
            minX = Math.min(minX, local.x());
            maxX = Math.max(maxX, local.x());
            // y is measured from the gate's centre height, so both axes are centred on the
            // opening.
            minY = Math.min(minY, local.y() - GateTransitMath.CENTER_Y);
            maxY = Math.max(maxY, local.y() - GateTransitMath.CENTER_Y);
        }
        // nearest gives the distance from 0 to the interval: 1.5 to 3 gives 1.5, and -2 to 1 gives
        // 0. The box counts when that closest point lies within the radius, plus a small
        // tolerance.
        double dx = nearest(minX, maxX);
        double dy = nearest(minY, maxY);
        return dx * dx + dy * dy <= frame.radius() * frame.radius() + 1.0E-9;
    }

    private static double nearest(double min, double max) {
        return min > 0.0 ? min : max < 0.0 ? -max : 0.0;
    }

    private AircraftGateCrossing() { }
}
