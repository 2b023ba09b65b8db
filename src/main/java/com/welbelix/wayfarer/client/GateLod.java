/*
 * Supports level-of-detail for gate meshes. It picks a level from the squared camera distance and
 * simplifies flat quad arrays by snapping x and y to a grid and dropping quads that collapse.
 * Groups whose names mark them as detail are exempt from simplification.
 */
package com.welbelix.wayfarer.client;

import java.util.Arrays;

/** Level-of-detail selection and mesh reduction for gate geometry. */
final class GateLod {
    static int level(double distanceSquared) {
        // Squared distances are compared against squared thresholds, so no square root is needed.
        // A distance of 60 gives 3600, which is at least 2304 and below 6400, so it selects level
        // 1.
        return distanceSquared < 48D * 48D ? 0 : distanceSquared < 80D * 80D ? 1 : 2;
    }

    /** Snaps x and y of each vertex to a grid and drops quads that collapse. */
    static float[] simplify(float[] source, float step) {
        // The output is sized for the worst case, where every quad is kept; end counts the floats
        // written so far.
        float[] out = new float[source.length];
        int end = 0;
        // The source must hold whole quads of 32 floats each, four vertices of 8 floats;
        // GateMesh.read enforces this.
        for (int q = 0; q < source.length; q += 32) {
            for (int v = 0; v < 4; v++) {
                int src = q + v * 8;
                int dst = end + v * 8;
                System.arraycopy(source, src, out, dst, 8);
                for (int axis = 0; axis < 2; axis++) {
                    // Only x and y are rounded to the nearest multiple of step, while z, UV and
                    // normal are copied unchanged. With step .5, x = 1.3 gives floor(2.6 + .5) *
                    // .5 = 1.5.
                    out[dst + axis] = (float) (Math.floor(source[src + axis] / step + .5D) * step);
                }
            }
            // The quad is kept if either of its triangles (v0 v1 v2 or v0 v2 v3) still has area.
            // Otherwise end does not advance, and the next quad overwrites it.
            if (area(out, end, end + 8, end + 16) > 1.0e-10D
                || area(out, end, end + 16, end + 24) > 1.0e-10D) end += 32;
        }
        return Arrays.copyOf(out, end);
    }

    /**
     * Returns the squared length of the cross product of the two triangle edges, which is four
     * times the squared triangle area; only its comparison with a tiny threshold matters.
     */
    private static double area(float[] v, int a, int b, int c) {
        double ux = v[b] - v[a];
        double uy = v[b + 1] - v[a + 1];
        double uz = v[b + 2] - v[a + 2];
        double vx = v[c] - v[a];
        double vy = v[c + 1] - v[a + 1];
        double vz = v[c + 2] - v[a + 2];
        double x = uy * vz - uz * vy;
        double y = uz * vx - ux * vz;
        double z = ux * vy - uy * vx;
        return x * x + y * y + z * z;
    }

    /** Groups that are kept at full detail in every level. */
    static boolean detail(String group) {
        return group.startsWith("glyph_") || group.startsWith("lens_")
            || group.startsWith("glass_") || group.startsWith("lock_lens_");
    }

    private GateLod() {}
}
