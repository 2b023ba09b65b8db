/*
 * Models a circular horizon of radius RADIUS whose centre sits CENTER_Y above a gate origin. It
 * works in a local space where x runs across the gate, y is height and z runs along the facing.
 * Frame moves points between world space and that local space. crossing detects a body passing
 * front to back over the moving surface given by surface, and checks the result with fits.
 * arrival, mouth and entrance place a body in front of a surface, at its half width plus
 * CLEARANCE. velocity and yawDelta carry motion and heading from the source frame to the
 * destination frame.
 */
package com.welbelix.wayfarer.core;

/** Geometry for bodies passing through a gate's event horizon. */
public final class GateTransitMath {
    public static final double RADIUS = 2.625;
    public static final double CENTER_Y = 3.625;
    public static final double CLEARANCE = 0.1;

    public record Point(double x, double y, double z) {
        public boolean finite() {
            return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
        }
    }

    /** Gate frame with a horizontal cardinal facing. */
    public record Frame(double x, double y, double z, int fx, int fz, double radius) {
        public Frame(double x, double y, double z, int fx, int fz) {
            this(x, y, z, fx, fz, RADIUS);
        }

        /**
         * Accepts only facings that are one unit along x or along z. Because fx² + fz² is then 1,
         * local and world are exact inverses of each other.
         */
        public Frame {
            if (!Double.isFinite(radius) || radius <= 0 || Math.abs(fx) + Math.abs(fz) != 1)
                throw new IllegalArgumentException("Horizontal cardinal facing required");
        }

        /**
         * With facing (0, 1), an offset of dx 2 and dz 3 maps to local x -2 and local z 3.
         */
        public Point local(Point p) {
            double dx = p.x - x, dz = p.z - z;
            return new Point(-fz * dx + fx * dz, p.y - y, fx * dx + fz * dz);
        }

        public Point world(Point p) {
            return new Point(x - fz * p.x + fx * p.z, y + p.y, z + fx * p.x + fz * p.z);
        }
    }

    public record Crossing(double fraction, Point feet) {}

    public record Body(double halfWidth, double height, double footOffsetY) {
        public Point feet(Point position) {
            return new Point(position.x, position.y + footOffsetY, position.z);
        }

        public Point position(Point feet) {
            return new Point(feet.x, feet.y - footOffsetY, feet.z);
        }
    }

    /**
     * The half width is the box's largest horizontal reach from the position on either axis. A box
     * from (-0.3, 0, -0.3) to (0.3, 1.8, 0.3) around the origin gives half width 0.3, height 1.8
     * and foot offset 0.
     */
    public static Body body(Point position, Point min, Point max) {
        double width = Math.max(Math.max(Math.abs(min.x - position.x), Math.abs(max.x - position.x)),
                Math.max(Math.abs(min.z - position.z), Math.abs(max.z - position.z)));
        return new Body(width, max.y - min.y, min.y - position.y);
    }

    private GateTransitMath() {}

    public static double surface(Point feet, double height, double age) {
        return surface(feet, height, age, RADIUS);
    }

    /**
     * Samples the surface at the body's mid-height, in polar form around the horizon centre, with
     * the distance normalized by radius. feet.z is ignored. The surfaceZ value is negated, divided
     * by 16 and scaled by radius over RADIUS.
     */
    public static double surface(Point feet, double height, double age, double radius) {
        double y = feet.y + height * 0.5 - CENTER_Y;
        double r = Math.hypot(feet.x, y) / radius;
        return -WormholeMath.surfaceZ(r, Math.atan2(y, feet.x), age, 0) / 16 * (radius / RADIUS);
    }

    public static boolean fits(Point feet, double halfWidth, double height) {
        return fits(feet, halfWidth, height, RADIUS);
    }

    /**
     * Tests the farthest corner of the body's rectangle against the circle. Feet at y 2.725 with
     * half width 0.3 and height 1.8 give 0.3² + 0.9² = 0.9, which is within 2.625² ≈ 6.89.
     */
    public static boolean fits(Point feet, double halfWidth, double height, double radius) {
        if (!feet.finite() || !Double.isFinite(halfWidth) || !Double.isFinite(height)
                || halfWidth <= 0 || height <= 0)
            return false;
        double x = Math.abs(feet.x) + halfWidth;
        double y = Math.abs(feet.y + height * 0.5 - CENTER_Y) + height * 0.5;
        return x * x + y * y <= radius * radius;
    }

    private static Point lerp(Point a, Point b, double t) {
        return new Point(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t);
    }

    /** Returns a validated interpolated body only when front-to-back travel crossed z = surface. */
    public static Crossing crossing(Point previous, Point current, double halfWidth, double height,
                                    double age) {
        return crossing(previous, current, halfWidth, height, age, RADIUS);
    }

    public static Crossing crossing(Point previous, Point current, double halfWidth, double height,
                                    double age, double radius) {
        // z must drop by more than 1e-5, so a body standing still or travelling back to front
        // yields null.
        if (!previous.finite() || !current.finite() || !Double.isFinite(age)
                || current.z >= previous.z - 1.0e-5) return null;
        // The previous point is tested against the surface one age unit earlier, which is when
        // that point was sampled.
        double before = previous.z - surface(previous, height, age - 1, radius);
        double after = current.z - surface(current, height, age, radius);
        // Written in negated form so that a NaN on either side is also rejected.
        if (!(before > 0) || !(after <= 0)) return null;
        double lo = 0, hi = 1;
        // Sixteen bisection steps keep lo in front of the surface and hi behind it, with the
        // surface age advancing along t. This narrows the bracket to 1/65536 of the segment. A
        // crossing that would clip the rim is then dropped.
        for (int i = 0; i < 16; i++) {
            double t = (lo + hi) * 0.5;
            Point at = lerp(previous, current, t);
            if (at.z > surface(at, height, age - 1 + t, radius)) lo = t;
            else hi = t;
        }
        double t = (lo + hi) * 0.5;
        Point feet = lerp(previous, current, t);
        return fits(feet, halfWidth, height, radius) ? new Crossing(t, feet) : null;
    }

    public static Point arrival(Point current, double halfWidth, double height, double sourceAge,
                                double destinationAge) {
        return arrival(current, halfWidth, height, sourceAge, destinationAge, RADIUS, RADIUS);
    }

    public static Point arrival(Point current, double halfWidth, double height, double sourceAge,
                                double destinationAge, double sourceRadius,
                                double destinationRadius) {
        Point mirrored = new Point(-current.x, current.y, 0);
        // Depth already travelled behind the source surface is added in front of the destination
        // surface. A surface at -0.2 with z at -0.5 adds 0.3.
        double overshoot = Math.max(0, surface(current, height, sourceAge, sourceRadius) - current.z);
        return new Point(mirrored.x, mirrored.y,
                surface(mirrored, height, destinationAge, destinationRadius)
                        + halfWidth + CLEARANCE + overshoot);
    }

    public static Point mouth(Point crossed, double halfWidth, double height, double age) {
        return mouth(crossed, halfWidth, height, age, RADIUS);
    }

    public static Point mouth(Point crossed, double halfWidth, double height, double age,
                              double radius) {
        return new Point(-crossed.x, crossed.y,
                surface(new Point(-crossed.x, crossed.y, 0), height, age, radius)
                        + halfWidth + CLEARANCE);
    }

    public static Point entrance(Point crossed, double halfWidth, double height, double age) {
        return entrance(crossed, halfWidth, height, age, RADIUS);
    }

    public static Point entrance(Point crossed, double halfWidth, double height, double age,
                                 double radius) {
        return new Point(crossed.x, crossed.y,
                surface(crossed, height, age, radius) + halfWidth + CLEARANCE);
    }

    public static Point movement(Point known, Point previous, Point current) {
        // Falls back to the position difference when the given velocity is non-finite or its
        // squared length is at most 1e-10.
        return known.finite() && known.x * known.x + known.y * known.y + known.z * known.z > 1.0e-10
                ? known
                : new Point(current.x - previous.x, current.y - previous.y, current.z - previous.z);
    }

    /** Rotates a velocity from the source gate frame into the destination gate frame. */
    public static Point velocity(Frame source, Frame destination, Point velocity) {
        double right = -source.fz * velocity.x + source.fx * velocity.z;
        double front = source.fx * velocity.x + source.fz * velocity.z;
        // Both horizontal components are negated into the destination frame, so motion into the
        // source leaves out of the destination's front. With both frames facing (0, 1), (1, 0, -2)
        // becomes (-1, 0, 2).
        return new Point(destination.fz * right - destination.fx * front, velocity.y,
                -destination.fx * right - destination.fz * front);
    }

    /** Yaw delta in degrees, normalized to [-180, 180), between the two frames. */
    public static float yawDelta(Frame source, Frame destination) {
        double a = Math.toDegrees(Math.atan2(-source.fx, source.fz));
        double b = Math.toDegrees(Math.atan2(-destination.fx, destination.fz));
        // Headings from atan2(-fx, fz) put facing (0, 1) at 0 and (-1, 0) at 90. The extra 180
        // adds a half turn, so identical frames give -180 and opposite frames give 0. Java's %,
        // which keeps the sign of the dividend, is folded back into range below.
        double result = (b - a + 180) % 360;
        if (result >= 180) result -= 360;
        if (result < -180) result += 360;
        return (float) result;
    }
}
