/*
 * Evaluates the wormhole's shapes as pure functions of position, age, time and charge. surfaceZ,
 * surfaceGradient and surfaceSample give the rippled surface, its slope, or both in one pass, over
 * rim-normalized polar coordinates. profile and plumeRadius set the plume's radius over its life,
 * and plumeX, plumeY and plumeZ place points from that radius. caustic and specular return light
 * patterns over a plane.
 */
package com.welbelix.wayfarer.core;

/**
 * Pure wormhole sampling.
 */
public final class WormholeMath {
    public static final double RADIUS = 42.0;

    /**
     * The Y centre of the plume.
     */
    public static final double CENTER_Y = 58.0;

    public static final double MAX_DEPTH = 108.0;

    /**
     * Eleven radius samples at age steps of 0.1 feed the spline in profile. The sample at 0.8
     * equals the 0.64 that starts the closing curve.
     */
    private static final double[] PROFILE = {
            1.00, 0.96, 0.85, 0.72, 0.64, 0.63, 0.66, 0.68, 0.64, 0.68, 0.00
    };

    private WormholeMath() {}

    /** Surface deformation at a polar point. */
    public static double surfaceZ(double radial, double angle, double age, double charge) {
        double x = radial * Math.cos(angle);
        double y = radial * Math.sin(angle);
        // mouth is 1 at the centre and 0 from radial 1 outward, so past the rim the surface is a
        // flat -0.12.
        double mouth = Math.max(0.0, 1.0 - radial * radial);

        // Coordinates are rim-normalized; the deformation fades out at radial 1.
        double axisRadius = Math.sqrt(radial * radial + 0.01);
        // The added 0.01 and 0.0144 keep both radii above zero, so the gradient never divides by
        // zero at their centres.
        double archRadius = Math.sqrt((x + 0.16) * (x + 0.16) + (y - 0.10) * (y - 0.10) + 0.0144);
        // charge scales an extra radial term, so charge 0 leaves only the three waves that drift
        // with age.
        double surface = 0.07 * Math.sin(axisRadius * 24.0 - age * 0.10 + 0.65 * Math.sin(x * 3.0 + y * 4.0))
                + 0.035 * Math.sin(archRadius * 33.0 - age * 0.13 + 0.40 * Math.sin(x * 5.0 - y * 2.0))
                + 0.018 * Math.sin(x * 8.0 + y * 5.0 - age * 0.033)
                + 0.85 * charge * Math.sin(radial * 21.0 - age * 0.24);
        return -0.12 + mouth * surface;
    }

    /**
     * Fills result[0] and result[1] with the X and Y gradient of surfaceZ(...), divided by RADIUS.
     */
    public static void surfaceGradient(double radial, double angle, double age, double charge, double[] result) {
        // This formula must match surfaceZ and surfaceSample, so a change to one wave means
        // changing all three. Results go into the caller's array, which needs at least two slots.
        double x = radial * Math.cos(angle);
        double y = radial * Math.sin(angle);
        double mouth = Math.max(0.0, 1.0 - radial * radial);
        double axisRadius = Math.sqrt(radial * radial + 0.01);
        double archRadius = Math.sqrt((x + 0.16) * (x + 0.16) + (y - 0.10) * (y - 0.10) + 0.0144);
        double nestedX = x * 3.0 + y * 4.0;
        double gridX = x * 5.0 - y * 2.0;
        double primary = axisRadius * 24.0 - age * 0.10 + 0.65 * Math.sin(nestedX);
        double secondary = archRadius * 33.0 - age * 0.13 + 0.40 * Math.sin(gridX);
        double clover = x * 8.0 + y * 5.0 - age * 0.033;
        double surface = 0.07 * Math.sin(primary)
                + 0.035 * Math.sin(secondary)
                + 0.018 * Math.sin(clover)
                + 0.85 * charge * Math.sin(radial * 21.0 - age * 0.24);

        // Each Scale term is a wave's amplitude times its cosine, the outer factor of its
        // chain-rule derivative. For example, d/dx of 0.07 sin(primary) is primaryScale times
        // (24x/axisRadius + 3 nestedScale).
        double primaryScale = 0.07 * Math.cos(primary);
        double secondaryScale = 0.035 * Math.cos(secondary);
        double cloverScale = 0.018 * Math.cos(clover);
        double nestedScale = 0.65 * Math.cos(nestedX);
        double gridScale = 0.40 * Math.cos(gridX);
        // The charge term's derivative is 21 cos(...) times x/radial, and the 1e-6 floor avoids
        // dividing by zero at the centre.
        double settlement = 0.85 * charge * 21.0 * Math.cos(radial * 21.0 - age * 0.24) / Math.max(radial, 1.0e-6);

        // The -2x times surface part is the derivative of mouth, taken only where mouth is not
        // clamped to zero.
        double dSurfaceX = (radial <= 1.0 ? -2.0 * x * surface : 0.0) + mouth * (
                primaryScale * (24.0 * x / axisRadius + 3.0 * nestedScale)
                        + secondaryScale * (33.0 * (x + 0.16) / archRadius + 5.0 * gridScale)
                        + 8.0 * cloverScale
                        + settlement * x);
        double dSurfaceY = (radial <= 1.0 ? -2.0 * y * surface : 0.0) + mouth * (
                primaryScale * (24.0 * y / axisRadius + 4.0 * nestedScale)
                        + secondaryScale * (33.0 * (y - 0.10) / archRadius - 2.0 * gridScale)
                        + 5.0 * cloverScale
                        + settlement * y);
        result[0] = dSurfaceX / RADIUS;
        result[1] = dSurfaceY / RADIUS;
    }

    /**
     * Fills result like surfaceGradient(...) and returns the surface height like surfaceZ(...).
     */
    public static double surfaceSample(
            double radial, double angle, double age, double charge, double[] result) {
        double x = radial * Math.cos(angle);
        double y = radial * Math.sin(angle);
        double mouth = Math.max(0.0, 1.0 - radial * radial);
        double axisRadius = Math.sqrt(radial * radial + 0.01);
        double archRadius = Math.sqrt((x + 0.16) * (x + 0.16) + (y - 0.10) * (y - 0.10) + 0.0144);
        double nestedX = x * 3.0 + y * 4.0;
        double gridX = x * 5.0 - y * 2.0;
        double primary = axisRadius * 24.0 - age * 0.10 + 0.65 * Math.sin(nestedX);
        double secondary = archRadius * 33.0 - age * 0.13 + 0.40 * Math.sin(gridX);
        double clover = x * 8.0 + y * 5.0 - age * 0.033;
        // Same sums as surfaceGradient, and the return value equals surfaceZ for the same
        // arguments.
        double field = 0.07 * Math.sin(primary)
                + 0.035 * Math.sin(secondary)
                + 0.018 * Math.sin(clover)
                + 0.85 * charge * Math.sin(radial * 21.0 - age * 0.24);

        double primaryScale = 0.07 * Math.cos(primary);
        double secondaryScale = 0.035 * Math.cos(secondary);
        double cloverScale = 0.018 * Math.cos(clover);
        double nestedScale = 0.65 * Math.cos(nestedX);
        double gridScale = 0.40 * Math.cos(gridX);
        double settlement = 0.85 * charge * 21.0 * Math.cos(radial * 21.0 - age * 0.24)
                / Math.max(radial, 1.0e-6);

        double derivativeX = (radial <= 1.0 ? -2.0 * x * field : 0.0) + mouth * (
                primaryScale * (24.0 * x / axisRadius + 3.0 * nestedScale)
                        + secondaryScale * (33.0 * (x + 0.16) / archRadius + 5.0 * gridScale)
                        + 8.0 * cloverScale + settlement * x);
        double derivativeY = (radial <= 1.0 ? -2.0 * y * field : 0.0) + mouth * (
                primaryScale * (24.0 * y / axisRadius + 4.0 * nestedScale)
                        + secondaryScale * (33.0 * (y - 0.10) / archRadius - 2.0 * gridScale)
                        + 5.0 * cloverScale + settlement * y);
        result[0] = derivativeX / RADIUS;
        result[1] = derivativeY / RADIUS;
        return -0.12 + mouth * field;
    }

    public static double profile(double age) {
        age = WormholeTimeline.clamp(age);
        if (age >= 1.0) return 0.0;

        // From 0.80 on, the radius follows a quarter ellipse from 0.64 down to 0. For example, age
        // 0.9 gives 0.64 * sqrt(0.75), about 0.554.
        if (age >= 0.80) {
            double phase = (age - 0.80) / 0.20;
            return 0.64 * Math.sqrt(Math.max(0.0, 1.0 - phase * phase));
        }

        // Below 0.80 the radius comes from a Catmull-Rom spline through four neighbouring samples,
        // with indices clamped at the ends. Age 0.25 gives cell 2, t 0.5, samples 0.96, 0.85, 0.72
        // and 0.64, and a value near 0.783.
        double scaled = age * (PROFILE.length - 1);
        int cell = Math.min(PROFILE.length - 2, (int) scaled);
        double t = scaled - cell;
        double p0 = PROFILE[Math.max(0, cell - 1)];
        double p1 = PROFILE[cell];
        double p2 = PROFILE[cell + 1];
        double p3 = PROFILE[Math.min(PROFILE.length - 1, cell + 2)];
        double interpolated = 0.5 * (2.0 * p1 + (-p0 + p2) * t
                + (2.0 * p0 - 5.0 * p1 + 4.0 * p2 - p3) * t * t
                + (-p0 + 3.0 * p1 - 3.0 * p2 + p3) * t * t * t);
        // The spline can overshoot its samples, so the result is clamped to the range 0 to 1.
        return Math.max(0.0, Math.min(1.0, interpolated));
    }

    public static double plumeRadius(double age, double angle, double time, double charge) {
        double targetAggregate = Math.sqrt(WormholeTimeline.clamp(charge));
        // collapse is 1 where smooth gives 0, and the square root of charge where smooth gives 1.
        double collapse = 1.0 + (targetAggregate - 1.0) * WormholeTimeline.smooth(age * 3.0);
        // The square of sin(pi * age) is 0 at ages 0 and 1, so the waves appear only mid-life.
        double taper = Math.sin(Math.PI * age);
        taper *= taper;
        double surfaceWaves = taper * (
                0.110 * Math.sin(angle * 7.0 + time * 0.27 - age * 25.0)
                        + 0.055 * Math.sin(angle * 13.0 - time * 0.43 + age * 38.0)
                        + 0.140 * Math.sin(angle * 3.0 + time * 0.17 - age * 11.0)
                        + 0.035 * Math.sin(angle * 19.0 - time * 0.52 + age * 49.0));
        double radius = RADIUS * profile(age) * collapse * (1.0 + surfaceWaves);
        double entrance = WormholeTimeline.smooth(age / 0.30);
        double finalClose = WormholeTimeline.smooth((age - 0.70) / 0.10);
        // When both smooth terms give 1, the radius is scaled by 0.94 * 0.95 * 0.98, about 0.875.
        return radius * (1.0 - 0.060 * entrance) * (1.0 - 0.050 * entrance)
                * (1.0 - 0.020 * finalClose);
    }

    public static double plumeX(double age, double angle, double time, double charge) {
        // snap is zero at ages 0 and 1, and it scales both the angular twist and the sideways
        // drift that charge drives.
        double snap = Math.sin(Math.PI * age);
        double squareSpin = angle + 0.35 * Math.sin(age * 8.0 - time * 0.10) * snap;
        // The radius is sampled at the untwisted angle, while the point is placed at the twisted
        // one.
        double radius = plumeRadius(age, angle, time, charge);
        return Math.cos(squareSpin) * radius + Math.sin(time * 0.15 + age * 6.0) * 2.0 * snap * charge;
    }

    public static double plumeY(double age, double angle, double time, double charge) {
        double snap = Math.sin(Math.PI * age);
        // Uses the same twist as plumeX, centred on CENTER_Y, with its own drift term.
        double squareSpin = angle + 0.35 * Math.sin(age * 8.0 - time * 0.10) * snap;
        double radius = plumeRadius(age, angle, time, charge);
        return CENTER_Y + Math.sin(squareSpin) * radius
                + Math.cos(time * 0.12 + age * 5.0) * 1.8 * snap * charge;
    }

    public static double plumeZ(double age, double angle, double time, double charge) {
        // The plume sinks linearly with age and charge. At charge 1 and age 1 the turbulence
        // vanishes and z is -108.12; at age 0, z is the -0.12 that surfaceZ returns past the rim.
        double depression = MAX_DEPTH * charge * age;
        double turbulence = 4.0 * Math.sin(angle * 5.0 - age * 17.0 + time * 0.31)
                + 1.5 * Math.sin(angle * 11.0 + age * 31.0 - time * 0.41);
        return -0.12 - depression + turbulence * Math.sin(Math.PI * age) * charge;
    }

    public static double caustic(double x, double y, double time) {
        double turnA = Math.sin(x * 0.065 - y * 0.090 + time * 0.033) * 1.1;
        double fieldA = Math.sin(x * 0.280 + Math.sin(y * 0.190 + time * 0.028) + turnA + time * 0.065);
        double fieldB = Math.sin(y * 0.310 + Math.cos(x * 0.210 - time * 0.036) - turnA - time * 0.052);
        // Values lie in (0, 1] and reach 1 where the two fields cancel. A sum of 0.2 already drops
        // the value to about 0.35.
        return Math.exp(-Math.abs(fieldA + fieldB) * 5.2);
    }

    public static double specular(double x, double y, double time) {
        // intensity stays between 0 and 1, and the tenth power keeps only values near the peaks.
        // For example, 0.9 gives about 0.35 and 0.5 gives about 0.001.
        double intensity = 0.50
                + 0.25 * Math.cos(x * 0.240 + y * 0.150 - time * 0.180)
                + 0.25 * Math.cos(-x * 0.180 + y * 0.290 + time * 0.140);
        return Math.pow(Math.max(0.0, intensity), 10.0);
    }
}
