/*
 * Fills one reusable float buffer with a tube grid of rings + 1 rows by around + 1 columns. Each
 * vertex holds position, texture coordinates, colour with alpha, and a normal. Ring precomputes
 * per-row radius, twist, sway and phase terms, so the inner column loop needs only table lookups
 * and angle-addition sums. While the burst morph is below 1, build blends the tube toward the
 * WormholeMath horizon surface. A non-glint pass at full morph caches its positions, so a glint
 * pass that immediately follows with identical arguments can reuse them.
 */
package com.welbelix.wayfarer.core;

/** Builds the kawoosh tube vertex data; each vertex takes STRIDE floats. */
public final class KawooshMesh {
    public static final int STRIDE = 12;
    private final int rows, cols;
    private final double[][] sin, cos;
    private final Ring ring = new Ring(), lower = new Ring(), upper = new Ring();
    private final double[] gradient = new double[2];
    private final float[] data;
    private final double[] basePositions;
    private double baseAge, baseAmount, baseOpacity;
    private boolean baseReady;
    public KawooshMesh(int rings, int around) {
        rows = rings; cols = around;
        // The extra column and row close the seam and the far end. rings and around must be
        // positive, or t and the column angles become NaN.
        data = new float[(rings + 1) * (cols + 1) * STRIDE];
        basePositions = new double[(rings + 1) * (cols + 1) * 3];
        // sin[n][j] and cos[n][j] hold the sine and cosine of n times column j's angle, for
        // harmonics 0 to 19. Column around therefore repeats column 0 at a full turn.
        sin = new double[20][around + 1];
        cos = new double[20][around + 1];
        for (int n = 0; n < 20; n++) for (int j = 0; j <= around; j++) {
            double a = Math.PI * 2 * j / around;
            sin[n][j] = Math.sin(a * n); cos[n][j] = Math.cos(a * n);
        }
    }
    /**
     * Returns the live buffer, which every build overwrites in place.
     */
    public float[] data() { return data; }

    private final class Ring {
        double base, e2, s7, c7, s13, c13, s3, c3, s19, c19, twistSin, twistCos;
        double dx, dy, s5, c5, s11, c11, e;
        void set(double t, double age, double amount) {
            e = Math.sin(Math.PI * t); e2 = e * e;
            // collapse is 1 where smooth(t * 3) is 0, and equals the square root of the clamped
            // amount where it is 1.
            double collapse = 1 + (Math.sqrt(WormholeTimeline.clamp(amount)) - 1)
                    * WormholeTimeline.smooth(t * 3.0);
            base = WormholeMath.RADIUS * WormholeMath.profile(t) * collapse
                    * (1 - .06 * WormholeTimeline.smooth(t / .3)) * (1 - .05 * WormholeTimeline.smooth(t / .3))
                    * (1 - .02 * WormholeTimeline.smooth((t - .7) / .1));
            // radius uses sin(a)cos(p) + cos(a)sin(p) = sin(a + p), so each phase pair yields a
            // travelling wave of harmonic n without a per-vertex sine call.
            double p = age * .27 - t * 25; s7 = Math.sin(p); c7 = Math.cos(p);
            p = -age * .43 + t * 38; s13 = Math.sin(p); c13 = Math.cos(p);
            p = age * .17 - t * 11; s3 = Math.sin(p); c3 = Math.cos(p);
            p = -age * .52 + t * 49; s19 = Math.sin(p); c19 = Math.cos(p);
            double tw = .35 * Math.sin(t * 8 - age * .1) * e;
            twistSin = Math.sin(tw); twistCos = Math.cos(tw);
            dx = 2 * Math.sin(age * .15 + t * 6) * e * amount;
            dy = 1.8 * Math.cos(age * .12 + t * 5) * e * amount;
            p = -t * 17 + age * .31; s5 = Math.sin(p); c5 = Math.cos(p);
            p = t * 31 - age * .41; s11 = Math.sin(p); c11 = Math.cos(p);
        }
        double radius(int j) {
            double wave = .11 * (sin[7][j] * c7 + cos[7][j] * s7)
                    + .055 * (sin[13][j] * c13 + cos[13][j] * s13)
                    + .14 * (sin[3][j] * c3 + cos[3][j] * s3)
                    + .035 * (sin[19][j] * c19 + cos[19][j] * s19);
            // Weighting by e² keeps the ripple near zero at both tube ends. With all four waves at
            // their peak, the radius grows by .11 + .055 + .14 + .035 = 34 percent.
            return base * (1 + wave * e2);
        }
    }

    public void build(double age, double amount, double opacity, boolean glint) {
        // A glint pass for the same fully morphed state reuses the cached base positions.
        if (glint && baseReady && age == baseAge && amount == baseAmount
                && opacity == baseOpacity && WormholeTimeline.burstMorph(amount) == 1) {
            glintFromBase(opacity);
            baseReady = false;
            return;
        }
        baseReady = false;
        double formation = WormholeTimeline.radiusScale(age, -1);
        double morph = WormholeTimeline.burstMorph(amount), blend = WormholeTimeline.burstBlend(amount);
        double settling = WormholeTimeline.settling(age);
        // Floors on formation keep the gradient scale and surface radius finite while the horizon
        // is unformed. A depth of at least 1 bounds the normal slope for small amounts.
        double invScale = 1 / Math.max(.1, formation), surfaceDenominator = WormholeMath.RADIUS * Math.max(1e-6, formation);
        double depth = Math.max(1, WormholeMath.MAX_DEPTH * amount);
        for (int i = 0; i <= rows; i++) {
            double t = (double) i / rows;
            // Neighbour rows .002 away give a central difference of the radius for the normal. dt
            // is .004 in the interior and .002 at either end.
            double t0 = Math.max(0, t - .002), t1 = Math.min(1, t + .002), dt = t1 - t0;
            ring.set(t, age, amount); lower.set(t0, age, amount); upper.set(t1, age, amount);
            double crown = WormholeTimeline.smooth((t - .55) * 3), glintZ = glint ? 1.25 * Math.sin(Math.PI * t) : 0;
            int red = (int) (255 * blend * WormholeTimeline.smooth(t / .22));
            int alpha = (int) (opacity * blend * WormholeTimeline.smooth(t / .1) * (glint ? 200 + 55 * crown : 250));
            for (int j = 0; j <= cols; j++) {
                double radius = ring.radius(j);
                // Angle addition gives cos(θ + tw) and sin(θ + tw), which rotates each column by
                // the ring twist before the sway offset is added.
                double x = (cos[1][j] * ring.twistCos - sin[1][j] * ring.twistSin) * radius + ring.dx;
                double y = WormholeMath.CENTER_Y + (sin[1][j] * ring.twistCos + cos[1][j] * ring.twistSin) * radius + ring.dy;
                double z = -.12 - WormholeMath.MAX_DEPTH * amount * t
                        + (4 * (sin[5][j] * ring.c5 + cos[5][j] * ring.s5)
                        + 1.5 * (sin[11][j] * ring.c11 + cos[11][j] * ring.s11)) * ring.e * amount;
                // Formation scales the tube about (0, CENTER_Y, -.12), so the mouth ring grows in
                // place.
                x *= formation; y = WormholeMath.CENTER_Y + (y - WormholeMath.CENTER_Y) * formation; z = -.12 + (z + .12) * formation;
                if (glint) { x *= .94; y = WormholeMath.CENTER_Y + (y - WormholeMath.CENTER_Y) * .94; z += glintZ; }
                // Texture coordinates use the depth from before the surface blend, so they do not
                // follow the blend.
                double extrusionZ = z;
                double py = y - WormholeMath.CENTER_Y, surfaceR = 0, surfaceAngle = 0;
                // Until the burst has fully morphed, blend toward the event horizon surface.
                if (morph < 1) {
                    surfaceR = Math.min(1, Math.hypot(x, py) / surfaceDenominator);
                    surfaceAngle = Math.atan2(py, x);
                    z += (WormholeMath.surfaceZ(surfaceR, surfaceAngle, age, settling) + .12)
                            * (1 - morph);
                }
                double warpX = .035 * Math.sin(py * .08) + .018 * Math.sin(x * .13 + py * .09);
                double warpY = .034 * Math.cos(x * .075) + .016 * Math.sin(py * .15 - x * .06);
                double u = .5 + x / 78 * .75 + warpX + (extrusionZ + .12) * .004;
                double v = .5 + py / 78 * .75 + warpY + (extrusionZ + .12) * .009;
                // The slope of the radius per unit t, divided by depth, tilts the tube normal
                // along z.
                double dr = (upper.radius(j) - lower.radius(j)) / dt;
                double nz = dr / depth, norm = Math.sqrt(1 + nz * nz);
                double nx = cos[1][j] / norm, ny = sin[1][j] / norm; nz /= norm;
                double sx = 0, sy = 0;
                if (morph < 1) {
                    WormholeMath.surfaceGradient(surfaceR, surfaceAngle, age, settling, gradient);
                    sx = gradient[0] * invScale; sy = gradient[1] * invScale;
                }
                // The surface normal is (sx, sy, -1) normalized. It is blended linearly with the
                // tube normal by morph, then renormalized with a 1e-6 floor.
                double sn = Math.sqrt(1 + sx * sx + sy * sy);
                nx = (1 - morph) * sx / sn + morph * nx;
                ny = (1 - morph) * sy / sn + morph * ny;
                nz = -(1 - morph) / sn + morph * nz;
                norm = Math.max(1e-6, Math.sqrt(nx * nx + ny * ny + nz * nz));
                // With cols 32, row 2 column 5 starts at (2 * 33 + 5) * 12 = 852.
                int k = (i * (cols + 1) + j) * STRIDE;
                if (!glint) {
                    int b = (i * (cols + 1) + j) * 3;
                    basePositions[b] = x; basePositions[b + 1] = y; basePositions[b + 2] = z;
                }
                data[k] = (float) x; data[k + 1] = (float) y; data[k + 2] = (float) z;
                data[k + 3] = (float) u; data[k + 4] = (float) v;
                data[k + 5] = red; data[k + 6] = 255; data[k + 7] = 255;
                // Alpha is clamped to 0..255 because opacity has no bound here.
                data[k + 8] = Math.max(0, Math.min(255, alpha));
                data[k + 9] = (float) (nx / norm); data[k + 10] = (float) (ny / norm);
                data[k + 11] = (float) (nz / norm);
            }
        }
        // Caching happens only at full morph, because glintFromBase reproduces only the path
        // without surface blending.
        if (!glint && morph == 1) {
            baseReady = true;
            baseAge = age;
            baseAmount = amount;
            baseOpacity = opacity;
        }
    }

    /**
     * Rewrites only position, texture coordinates and alpha. The colour channels and normals
     * remain as written by the preceding non-glint build.
     */
    private void glintFromBase(double opacity) {
        for (int i = 0; i <= rows; i++) {
            double t = (double) i / rows, offset = 1.25 * Math.sin(Math.PI * t);
            double crown = WormholeTimeline.smooth((t - .55) * 3);
            int alpha = (int) (opacity * WormholeTimeline.smooth(t / .1) * (200 + 55 * crown));
            for (int j = 0; j <= cols; j++) {
                int b = (i * (cols + 1) + j) * 3, k = (i * (cols + 1) + j) * STRIDE;
                // Applies the same 94 percent shrink about the axis as the glint step in build,
                // keeping py relative to CENTER_Y for the warp and texture formulas.
                double x = basePositions[b] * .94,
                        py = WormholeMath.CENTER_Y + (basePositions[b + 1] - WormholeMath.CENTER_Y) * .94 - WormholeMath.CENTER_Y,
                        z = basePositions[b + 2] + offset;
                double wx = .035 * Math.sin(py * .08) + .018 * Math.sin(x * .13 + py * .09);
                double wy = .034 * Math.cos(x * .075) + .016 * Math.sin(py * .15 - x * .06);
                data[k] = (float) x; data[k + 1] = (float) (WormholeMath.CENTER_Y + py); data[k + 2] = (float) z;
                data[k + 3] = (float) (.5 + x / 78 * .75 + wx + (z + .12) * .004);
                data[k + 4] = (float) (.5 + py / 78 * .75 + wy + (z + .12) * .009);
                data[k + 8] = Math.max(0, Math.min(255, alpha));
            }
        }
    }
}
