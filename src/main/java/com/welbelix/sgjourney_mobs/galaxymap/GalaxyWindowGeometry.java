/*
 * Builds the six quads of a slab spanning x -40..56, y 0..64 and z -1..1. The two broad faces at z
 * = -1 and z = 1 are marked non-edge, and the four rims are marked edge. Each vertex stores eight
 * floats: position, UV and unit normal.
 */
package com.welbelix.sgjourney_mobs.galaxymap;

import java.util.List;

/** Faces of the galaxy window slab; each vertex holds position, UV and normal. */
public final class GalaxyWindowGeometry {
    public record Surface(float[] vertices, boolean edge) {}

    public static final List<Surface> SURFACES = List.of(
        quad(false, new float[][] {{56,64,-1},{56,0,-1},{-40,0,-1},{-40,64,-1}}),
        quad(false, new float[][] {{-40,64,1},{-40,0,1},{56,0,1},{56,64,1}}),
        quad(true,  new float[][] {{56,64,1},{56,0,1},{56,0,-1},{56,64,-1}}),
        quad(true,  new float[][] {{-40,64,-1},{-40,0,-1},{-40,0,1},{-40,64,1}}),
        quad(true,  new float[][] {{-40,64,-1},{-40,64,1},{56,64,1},{56,64,-1}}),
        quad(true,  new float[][] {{-40,0,1},{-40,0,-1},{56,0,-1},{56,0,1}})
    );

    private GalaxyWindowGeometry() {}

    /**
     * The normal is the cross product of p1-p0 and p2-p0, normalized. For the first quad,
     * (0,-64,0)×(-96,-64,0) gives (0,0,-6144), so the normal is (0,0,-1). UV corners run (0,0),
     * (0,1), (1,1), (1,0) around the quad.
     */
    private static Surface quad(boolean edge, float[][] p) {
        float ax = p[1][0] - p[0][0], ay = p[1][1] - p[0][1], az = p[1][2] - p[0][2];
        float bx = p[2][0] - p[0][0], by = p[2][1] - p[0][1], bz = p[2][2] - p[0][2];
        float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        float[] v = new float[32];
        for (int i = 0; i < 4; i++) {
            int k = i * 8;
            v[k] = p[i][0]; v[k + 1] = p[i][1]; v[k + 2] = p[i][2];
            v[k + 3] = i < 2 ? 0f : 1f;       // u
            v[k + 4] = i == 0 || i == 3 ? 0f : 1f; // v
            v[k + 5] = nx / length; v[k + 6] = ny / length; v[k + 7] = nz / length;
        }
        return new Surface(v, edge);
    }
}
