/*
 * Maps a vehicle's points, motion and bounding box from one gate frame to another, and checks
 * whether a box fits through a frame's circular opening. Each test and mapping works on the eight
 * corners from `corners`, converted into the frame's local coordinates. `fits` checks those
 * corners against the radius in place. `projectedRadiusSquared` slides a point along the motion to
 * the opening. `clearance`, `point` and `bounds` together place the box on the far side beyond its
 * own depth.
 */
package com.welbelix.wayfarer;

import com.welbelix.wayfarer.core.GateTransitMath;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class VehiclePortalMath {
    static final double APERTURE_RADIUS = 2.625;

    private VehiclePortalMath() {}

    static Vec3 point(GateTransitMath.Frame from, GateTransitMath.Frame to, Vec3 p,
                      double clearance) {
        GateTransitMath.Point local = from.local(new GateTransitMath.Point(p.x, p.y, p.z));
        // Negating local x and z turns the point around to face out of the destination frame.
        // Clearance is then added to z, so with clearance 1.25, local (1, 2, -0.5) becomes (-1, 2,
        // 1.75).
        GateTransitMath.Point out = to.world(new GateTransitMath.Point(-local.x(), local.y(), -local.z() + clearance));
        return new Vec3(out.x(), out.y(), out.z());
    }

    static Vec3 vector(GateTransitMath.Frame from, GateTransitMath.Frame to, Vec3 p) {
        GateTransitMath.Point out = GateTransitMath.velocity(
            from, to, new GateTransitMath.Point(p.x, p.y, p.z));
        return new Vec3(out.x(), out.y(), out.z());
    }

    static Vec3[] corners(AABB b) {
        Vec3[] out = new Vec3[8];
        int i = 0;
        // The x loop is outermost, so index 0 is the minimum corner and index 7 the maximum.
        for (double x : new double[] { b.minX, b.maxX })
            for (double y : new double[] { b.minY, b.maxY })
                for (double z : new double[] { b.minZ, b.maxZ })
                    out[i++] = new Vec3(x, y, z);
        return out;
    }

    static boolean fits(GateTransitMath.Frame frame, AABB bounds) {
        // Flat or inverted boxes never fit.
        if (bounds.getXsize() <= 0 || bounds.getYsize() <= 0 || bounds.getZsize() <= 0) return false;
        for (Vec3 p : corners(bounds)) {
            if (!Double.isFinite(p.x) || !Double.isFinite(p.y) || !Double.isFinite(p.z)) return false;
            GateTransitMath.Point local = frame.local(new GateTransitMath.Point(p.x, p.y, p.z));
            double y = local.y() - GateTransitMath.CENTER_Y;
            // With radius 2.625, a corner at local x 1.5 and 2 above CENTER_Y gives 6.25, within
            // 6.890625, so it passes.
            if (local.x() * local.x() + y * y > frame.radius() * frame.radius()) return false;
        }
        return true;
    }

    /// True when the point, projected forward along the movement onto the
    /// aperture plane, still lies within the frame's radius.
    static boolean fitsAlongMotion(GateTransitMath.Frame frame, Vec3 point, Vec3 movement) {
        return projectedRadiusSquared(frame, point, movement)
            <= frame.radius() * frame.radius() + 1.0e-9;
    }

    static double projectedRadiusSquared(GateTransitMath.Frame frame, Vec3 point, Vec3 movement) {
        if (!Double.isFinite(point.x) || !Double.isFinite(point.y) || !Double.isFinite(point.z)
            || !Double.isFinite(movement.x) || !Double.isFinite(movement.y)
            || !Double.isFinite(movement.z)) return Double.POSITIVE_INFINITY;
        // `forward` and `right` are the motion's parts along the frame's (fx, fz) axis and its
        // perpendicular.
        double forward = movement.x * frame.fx() + movement.z * frame.fz();
        // Motion that is not clearly negative along that axis never reaches the opening, so it
        // counts as an infinite miss.
        if (forward >= -1.0e-7) return Double.POSITIVE_INFINITY;
        GateTransitMath.Point p = frame.local(new GateTransitMath.Point(point.x, point.y, point.z));
        double right = -frame.fz() * movement.x + frame.fx() * movement.z;
        // Shifts the point by its local z over the forward speed; with z 2, forward -1 and right
        // 0.5, x 1 becomes 2.
        double x = p.x() - p.z() * right / forward;
        double y = p.y() - p.z() * movement.y / forward - GateTransitMath.CENTER_Y;
        double squared = x * x + y * y;
        return Double.isFinite(squared) ? squared : Double.POSITIVE_INFINITY;
    }

    static double clearance(GateTransitMath.Frame from, AABB bounds) {
        // Starting at the most negative double keeps corners behind the plane, whose local z is
        // below zero, valid maxima.
        double max = -Double.MAX_VALUE;
        for (Vec3 p : corners(bounds))
            max = Math.max(max, from.local(new GateTransitMath.Point(p.x, p.y, p.z)).z());
        // The deepest corner plus a 0.75 margin.
        return max + 0.75;
    }

    static AABB bounds(GateTransitMath.Frame from, GateTransitMath.Frame to, AABB b, double clearance) {
        Vec3 first = point(from, to, corners(b)[0], clearance);
        // Seeding from a mapped corner avoids an origin-sized box; re-merging corner 0 in the loop
        // changes nothing.
        AABB result = new AABB(first, first);
        for (Vec3 p : corners(b)) {
            Vec3 q = point(from, to, p, clearance);
            result = result.minmax(new AABB(q, q));
        }
        return result;
    }
}
