/*
 * Builds a closed triangle mesh of the kawoosh plume for a given age and tests whether a moving
 * box touches it, in the frame that localBox produces. The constructor fixes the triangle index
 * list once. build(age) fills the vertex positions and the mesh bounds, so it must run before
 * intersects, which reads both. intersects rejects by bounds first, then runs a swept
 * separating-axis test per triangle through axis and edgeAxes, which share the enter and exit
 * fields, and finally falls back to a ray-parity containment check. Calls on one instance must not
 * overlap, because vertices, enter, exit and rayHits are reused from call to call.
 */
package com.welbelix.wayfarer.core;

import java.util.Arrays;

/** Triangulated kawoosh shell used for swept-box intersection tests. */
public final class KawooshVolume {
    /**
     * The grid has ROWS + 1 rings of COLS + 1 vertices, and the last column repeats the first
     * angle so the seam closes. BASE = 65 * 129 = 8385 is both the grid vertex count and the index
     * of the extra cap-centre vertex.
     */
    private static final int ROWS = 64, COLS = 128, BASE = (ROWS + 1) * (COLS + 1);
    private static final double SKIN = 0.16, EPS = 1.0e-9;
    /**
     * Row f, column c holds the sin or cos of f * c * 2π / COLS. build forms sin(fθ + phase) from
     * these tables by the angle-sum rule, with no per-vertex trig, and uses frequencies up to 19.
     */
    private static final double[][] SIN = angularTable(false), COS = angularTable(true);

    private static double[][] angularTable(boolean cosine) {
        var values = new double[20][COLS + 1];
        for (int frequency = 0; frequency < values.length; frequency++) {
            for (int column = 0; column <= COLS; column++) {
                double angle = frequency * column * Math.PI * 2.0 / COLS;
                values[frequency][column] = cosine ? Math.cos(angle) : Math.sin(angle);
            }
        }
        return values;
    }

    public record Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        public Box move(double x, double y, double z) {
            return new Box(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z);
        }
    }

    /**
     * Flat x, y, z triples: grid vertex (row, column) starts at (row * (COLS + 1) + column) * 3,
     * and the cap centre follows at BASE * 3.
     */
    private final double[] vertices = new double[(BASE + 1) * 3];
    /**
     * One slot per triangle, 64 * 128 * 2 + 128 = 16512, so contains can store a hit from every
     * triangle.
     */
    private final double[] rayHits = new double[ROWS * COLS * 2 + COLS];
    /**
     * Three vertex indices per triangle: two triangles per grid quad, then the cap fan.
     */
    private final int[] triangles = new int[(ROWS * COLS * 2 + COLS) * 3];
    /**
     * The min and max fields are the grid bounds that build writes. enter and exit hold the
     * running time window, inside 0..1 of the sweep, while one triangle's axes are tested.
     */
    private double minX, minY, minZ, maxX, maxY, maxZ, enter, exit;

    public KawooshVolume() {
        int cursor = 0;
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < COLS; column++) {
                // next is the same ring one column on; upper and upperBack are the next ring's
                // vertices above next and above start. The quad is split along the start-upper
                // diagonal.
                int start = row * (COLS + 1) + column, next = start + 1, upper = next + COLS + 1, upperBack = start + COLS + 1;
                triangles[cursor++] = start;
                triangles[cursor++] = next;
                triangles[cursor++] = upper;
                triangles[cursor++] = start;
                triangles[cursor++] = upper;
                triangles[cursor++] = upperBack;
            }
        }
        // Closes the row-0 end with a fan around the BASE vertex, wound column + 1 then column,
        // opposite to the order the quads give their shared row-0 edge.
        for (int column = 0; column < COLS; column++) {
            triangles[cursor++] = BASE;
            triangles[cursor++] = column + 1;
            triangles[cursor++] = column;
        }
    }

    /**
     * The range is half-open, (0, 60]: an age of 0 or below is not active.
     */
    public static boolean active(double age) { return age > 0.0 && age <= 60.0; }

    public static boolean visible(double age) {
        double amount = WormholeTimeline.kawoosh(age, -1.0);
        // Visible only when the kawoosh amount exceeds 0.001 and the burst blend reaches at least
        // 1 on a 0..255 scale.
        return amount > 0.001 && WormholeTimeline.burstBlend(amount) * 255.0 >= 1.0;
    }

    /**
     * Maps a world box into the plume's local frame: subtract the anchor, rotate about the
     * vertical axis by the integer inward direction, and scale by 16. With an axis-aligned unit
     * inward vector the rotation sends the box to another axis-aligned box, so transforming two
     * opposite corners and re-sorting them with min and max is enough.
     */
    public static Box localBox(double x0, double y0, double z0, double x1, double y1, double z1,
            double anchorX, double anchorY, double anchorZ, int inwardX, int inwardZ) {
        // Example with the anchor at the origin and inward (0, 1): x 1..2 and z 0..1 give local x
        // -32..-16 and local z -16..0.
        double xa = (-(x0 - anchorX) * inwardZ + (z0 - anchorZ) * inwardX) * 16.0;
        double xb = (-(x1 - anchorX) * inwardZ + (z1 - anchorZ) * inwardX) * 16.0;
        double za = (-(x0 - anchorX) * inwardX - (z0 - anchorZ) * inwardZ) * 16.0;
        double zb = (-(x1 - anchorX) * inwardX - (z1 - anchorZ) * inwardZ) * 16.0;
        return new Box(Math.min(xa, xb), (y0 - anchorY) * 16.0, Math.min(za, zb),
                Math.max(xa, xb), (y1 - anchorY) * 16.0, Math.max(za, zb));
    }

    /**
     * Fills every grid vertex for this age and recomputes the bounds from scratch; starting from
     * the infinities lets the first vertex set them. Each row takes a fraction along the plume.
     * edge = sin(π·along) is zero at both ends up to rounding, so twist, centre drift, ripple and
     * wiggle vanish at the mouth and at the tip.
     */
    public void build(double age) {
        double amount = WormholeTimeline.kawoosh(age, -1.0), formation = WormholeTimeline.radiusScale(age, -1.0);
        double blend = WormholeTimeline.burstMorph(amount);
        minX = minY = minZ = Double.POSITIVE_INFINITY;
        maxX = maxY = maxZ = Double.NEGATIVE_INFINITY;
        for (int row = 0; row <= ROWS; row++) {
            double along = row / (double) ROWS, edge = Math.sin(Math.PI * along), taper = edge * edge;
            double a = age * 0.27 - along * 25.0, b = -age * 0.43 + along * 38.0;
            double c = age * 0.17 - along * 11.0, d = -age * 0.52 + along * 49.0;
            double sa = Math.sin(a), ca = Math.cos(a), sb = Math.sin(b), cb = Math.cos(b);
            double sc = Math.sin(c), cc = Math.cos(c), sd = Math.sin(d), cd = Math.cos(d);
            // shell is the ripple value at angle 0. Dividing plumeRadius by 1 + shell here and
            // multiplying by 1 + local below places column 0 at plumeRadius, while the other
            // columns ripple around it.
            double shell = (0.11 * sa + 0.055 * sb + 0.14 * sc + 0.035 * sd) * taper;
            double baseRadius = WormholeMath.plumeRadius(along, 0.0, age, amount) / (1.0 + shell);
            double twist = 0.35 * Math.sin(along * 8.0 - age * 0.1) * edge;
            double twistSin = Math.sin(twist), twistCos = Math.cos(twist);
            double centerX = Math.sin(age * 0.15 + along * 6.0) * 2.0 * edge * amount;
            double centerY = Math.cos(age * 0.12 + along * 5.0) * 1.8 * edge * amount;
            double wa = -along * 17.0 + age * 0.31, wb = along * 31.0 - age * 0.41;
            double wiggleSine = 4.0 * Math.sin(wa), wiggleCosine = 4.0 * Math.cos(wa);
            double wiggleCoarseSine = 1.5 * Math.sin(wb), wiggleCoarseCosine = 1.5 * Math.cos(wb);
            for (int column = 0; column <= COLS; column++) {
                // Each term is sin(kθ + phase) for k = 7, 13, 3 and 19, built from the tables and
                // the row's sin and cos of each phase.
                double local = 0.11 * (SIN[7][column] * ca + COS[7][column] * sa)
                        + 0.055 * (SIN[13][column] * cb + COS[13][column] * sb)
                        + 0.14 * (SIN[3][column] * cc + COS[3][column] * sc)
                        + 0.035 * (SIN[19][column] * cd + COS[19][column] * sd);
                local *= taper;
                double radius = baseRadius * (1.0 + local);
                // Rotates the unit direction (cos θ, sin θ) by twist, scales it by radius, adds
                // the row's drift and scales the whole offset by formation. y is measured from
                // CENTER_Y.
                double x = ((COS[1][column] * twistCos - SIN[1][column] * twistSin) * radius + centerX) * formation;
                double y = WormholeMath.CENTER_Y + ((SIN[1][column] * twistCos + COS[1][column] * twistSin) * radius + centerY) * formation;
                // Depth goes from the mouth toward -MAX_DEPTH * amount at the tip. The wiggles
                // 4·sin(5θ + wa) and 1.5·sin(11θ + wb) are weighted by edge and amount, and
                // everything is scaled by formation around the -0.12 baseline.
                double z = -0.12 + (-WormholeMath.MAX_DEPTH * amount * along + (wiggleCosine * SIN[5][column]
                        + wiggleSine * COS[5][column] + wiggleCoarseCosine * SIN[11][column]
                        + wiggleCoarseSine * COS[11][column]) * edge * amount) * formation;
                if (blend < 1.0) {
                    // This local exit is the vertex's radial fraction of RADIUS·formation, capped
                    // at 1, with formation floored at 1e-6 so the division never hits zero. It
                    // does not touch the sweep field of the same name.
                    double exit = Math.min(1.0, Math.hypot(x, y - WormholeMath.CENTER_Y) / (WormholeMath.RADIUS * Math.max(1.0e-6, formation)));
                    // Adds the surface height at that polar position, measured from the -0.12
                    // baseline and weighted by 1 - blend. A blend of 1 or more skips this step and
                    // leaves the plume shape as it is.
                    z += (WormholeMath.surfaceZ(exit, Math.atan2(y - WormholeMath.CENTER_Y, x), age, WormholeTimeline.settling(age)) + 0.12)
                            * (1.0 - blend);
                }
                int offset = (row * (COLS + 1) + column) * 3;
                vertices[offset] = x;
                vertices[offset + 1] = y;
                vertices[offset + 2] = z;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                minZ = Math.min(minZ, z);
                maxZ = Math.max(maxZ, z);
            }
        }
        // The cap-fan centre sits on the plume axis at the same -0.12 baseline as the row-0 z
        // term.
        vertices[BASE * 3] = 0.0;
        vertices[BASE * 3 + 1] = WormholeMath.CENTER_Y;
        vertices[BASE * 3 + 2] = -0.12;
    }

    /**
     * Reports whether a box moving in a straight line from from to to touches the shell; both
     * boxes are in the localBox frame. The half extents come from from alone, so to must be the
     * same size, as Box.move produces.
     */
    public boolean intersects(Box from, Box to) {
        double expand = SKIN;
        // Broad phase: unless the union of both boxes, grown by SKIN on every side, overlaps the
        // mesh bounds, there can be no hit.
        double localMinX = Math.min(from.minX, to.minX) - expand, localMinY = Math.min(from.minY, to.minY) - expand;
        double localMinZ = Math.min(from.minZ, to.minZ) - expand, localMaxX = Math.max(from.maxX, to.maxX) + expand;
        double localMaxY = Math.max(from.maxY, to.maxY) + expand, localMaxZ = Math.max(from.maxZ, to.maxZ) + expand;
        if (localMaxX < minX || localMinX > maxX || localMaxY < minY || localMinY > maxY
                || localMaxZ < minZ || localMinZ > maxZ) {
            return false;
        }

        // The sweep is recast as the centre of from moving by velocity over time 0..1, with half
        // extents grown by SKIN.
        double centerX = (from.minX + from.maxX) * 0.5, centerY = (from.minY + from.maxY) * 0.5, centerZ = (from.minZ + from.maxZ) * 0.5;
        double velocityX = (to.minX + to.maxX) * 0.5 - centerX, velocityY = (to.minY + to.maxY) * 0.5 - centerY;
        double velocityZ = (to.minZ + to.maxZ) * 0.5 - centerZ;
        double halfX = (from.maxX - from.minX) * 0.5 + expand, halfY = (from.maxY - from.minY) * 0.5 + expand;
        double halfZ = (from.maxZ - from.minZ) * 0.5 + expand;
        for (int index = 0; index < triangles.length; index += 3) {
            int a = triangles[index] * 3, b = triangles[index + 1] * 3, c = triangles[index + 2] * 3;
            double ax = vertices[a], ay = vertices[a + 1], az = vertices[a + 2];
            double bx = vertices[b], by = vertices[b + 1], bz = vertices[b + 2];
            double cx = vertices[c], cy = vertices[c + 1], cz = vertices[c + 2];
            // Skips any triangle whose own bounds miss the expanded union box.
            if (Math.max(ax, Math.max(bx, cx)) < localMinX || Math.min(ax, Math.min(bx, cx)) > localMaxX
                    || Math.max(ay, Math.max(by, cy)) < localMinY || Math.min(ay, Math.min(by, cy)) > localMaxY
                    || Math.max(az, Math.max(bz, cz)) < localMinZ || Math.min(az, Math.min(bz, cz)) > localMaxZ) {
                continue;
            }
            double edgeX = bx - ax, edgeY = by - ay, edgeZ = bz - az;
            double secondX = cx - ax, secondY = cy - ay, secondZ = cz - az;
            double normalX = edgeY * secondZ - edgeZ * secondY;
            double normalY = edgeZ * secondX - edgeX * secondZ;
            double normalZ = edgeX * secondY - edgeY * secondX;
            if (normalX * normalX + normalY * normalY + normalZ * normalZ < EPS) continue; // degenerate triangle
            // Each triangle starts with the full sweep window, and each axis test can only narrow
            // it.
            enter = 0.0;
            exit = 1.0;
            // Separating-axis test on 13 axes: the three box axes, the triangle normal, and the
            // nine cross products of the triangle's edges with the box axes. A hit needs every
            // axis to overlap at one shared time, so && stops at the first axis that separates.
            if (axis(1, 0, 0, ax, ay, az, bx, by, bz, cx, cy, cz, centerX, centerY, centerZ, halfX, halfY, halfZ, velocityX, velocityY, velocityZ)
                    && axis(0, 1, 0, ax, ay, az, bx, by, bz, cx, cy, cz, centerX, centerY, centerZ, halfX, halfY, halfZ, velocityX, velocityY, velocityZ)
                    && axis(0, 0, 1, ax, ay, az, bx, by, bz, cx, cy, cz, centerX, centerY, centerZ, halfX, halfY, halfZ, velocityX, velocityY, velocityZ)
                    && axis(normalX, normalY, normalZ, ax, ay, az, bx, by, bz, cx, cy, cz, centerX, centerY, centerZ, halfX, halfY, halfZ, velocityX, velocityY, velocityZ)
                    && edgeAxes(edgeX, edgeY, edgeZ, ax, ay, az, bx, by, bz, cx, cy, cz, centerX, centerY, centerZ, halfX, halfY, halfZ, velocityX, velocityY, velocityZ)
                    && edgeAxes(secondX, secondY, secondZ, ax, ay, az, bx, by, bz, cx, cy, cz, centerX, centerY, centerZ, halfX, halfY, halfZ, velocityX, velocityY, velocityZ)
                    && edgeAxes(cx - bx, cy - by, cz - bz, ax, ay, az, bx, by, bz, cx, cy, cz, centerX, centerY, centerZ, halfX, halfY, halfZ, velocityX, velocityY, velocityZ)) {
                return true; // the swept box overlaps this triangle
            }
        }
        // No triangle was crossed, so the start and end centres are tested for lying inside the
        // closed shell by ray parity.
        return contains(centerX, centerY, centerZ) || contains(centerX + velocityX, centerY + velocityY, centerZ + velocityZ);
    }

    /**
     * Crosses one edge with the X, Y and Z axes: e × X = (0, ez, -ey), e × Y = (-ez, 0, ex), e × Z
     * = (ey, -ex, 0).
     */
    private boolean edgeAxes(double edgeX, double edgeY, double edgeZ,
            double ax, double ay, double az, double bx, double by, double bz, double cx, double cy, double cz,
            double centerX, double centerY, double centerZ, double halfX, double halfY, double halfZ,
            double velocityX, double velocityY, double velocityZ) {
        return axis(0, edgeZ, -edgeY, ax, ay, az, bx, by, bz, cx, cy, cz, centerX, centerY, centerZ, halfX, halfY, halfZ, velocityX, velocityY, velocityZ)
                && axis(-edgeZ, 0, edgeX, ax, ay, az, bx, by, bz, cx, cy, cz, centerX, centerY, centerZ, halfX, halfY, halfZ, velocityX, velocityY, velocityZ)
                && axis(edgeY, -edgeX, 0, ax, ay, az, bx, by, bz, cx, cy, cz, centerX, centerY, centerZ, halfX, halfY, halfZ, velocityX, velocityY, velocityZ);
    }

    /**
     * Tests one axis and narrows the shared [enter, exit] window. low, high and rate all scale
     * with the axis length, so the time ratios do not depend on it. A near-zero axis, such as the
     * cross of an edge parallel to a box axis, cannot separate and passes.
     */
    private boolean axis(double x, double y, double z, double ax, double ay, double az, double bx, double by, double bz,
            double cx, double cy, double cz, double centerX, double centerY, double centerZ, double halfX, double halfY, double halfZ,
            double velocityX, double velocityY, double velocityZ) {
        if (x * x + y * y + z * z < EPS) return true;
        double pa = ax * x + ay * y + az * z, pb = bx * x + by * y + bz * z, pc = cx * x + cy * y + cz * z;
        double centerProjection = centerX * x + centerY * y + centerZ * z;
        double radius = halfX * Math.abs(x) + halfY * Math.abs(y) + halfZ * Math.abs(z);
        // low and high bound the offset of the triangle from the box centre along the axis; the
        // shapes overlap at time t when low ≤ rate·t ≤ high.
        double low = Math.min(pa, Math.min(pb, pc)) - radius - centerProjection;
        double high = Math.max(pa, Math.max(pb, pc)) + radius - centerProjection;
        double rate = velocityX * x + velocityY * y + velocityZ * z;
        // With no motion along the axis the test is static: 0 must lie in [low, high], within EPS.
        if (Math.abs(rate) < EPS) return low <= EPS && high >= -EPS;
        // Dividing by a negative rate reverses the bounds, hence the swap. Example: low -1, high 1
        // and rate 4 give t in [-0.25, 0.25], so enter stays 0 and exit drops to 0.25.
        double first = low / rate, second = high / rate;
        if (first > second) {
            double temporary = first;
            first = second;
            second = temporary;
        }
        enter = Math.max(enter, first);
        exit = Math.min(exit, second);
        return enter <= exit + EPS;
    }

    /**
     * Decides whether a point is inside by counting crossings of a ray cast from it along +X;
     * points outside the mesh bounds are rejected first.
     */
    private boolean contains(double x, double y, double z) {
        if (x < minX || x > maxX || y < minY || y > maxY || z < minZ || z > maxZ) return false;
        int hits = 0;
        for(int index=0;index<triangles.length;index+=3){ // cast a ray along +X
            int a=triangles[index]*3,b=triangles[index+1]*3,c=triangles[index+2]*3;
            double ay=vertices[a+1],az=vertices[a+2];
            double e1y=vertices[b+1]-ay, e1z=vertices[b+2]-az;
            double e2y=vertices[c+1]-ay, e2z=vertices[c+2]-az;
            // Solves for the barycentric u and v of the point in the triangle's projection onto
            // the YZ plane. A near-zero determinant means the triangle is edge-on to the ray, and
            // it is skipped.
            double denominator = e1y * e2z - e1z * e2y;
            if (Math.abs(denominator) < EPS) continue;
            double u = ((y - ay) * e2z - (z - az) * e2y) / denominator;
            double v = (e1y * (z - az) - e1z * (y - ay)) / denominator;
            // Because of the EPS tolerance, a ray through a shared edge or vertex hits both
            // neighbouring triangles; the merge below folds those hits back into one crossing.
            if (u < -EPS || v < -EPS || u + v > 1.0 + EPS) continue;
            double hitX = vertices[a] + u * (vertices[b] - vertices[a]) + v * (vertices[c] - vertices[a]);
            if (Math.abs(hitX - x) < EPS) return true; // on-surface counts as overlap
            // hitX is interpolated with the same u and v, and only hits ahead of the point count.
            if (hitX > x) rayHits[hits++] = hitX;
        }
        Arrays.sort(rayHits, 0, hits);
        int crossings=0; double previous=Double.NEGATIVE_INFINITY;
        // Counts distinct hits, treating a value within 1e-7 of the last kept one as the same
        // crossing. Example: hits at 2.0, 2.00000001 and 5.0 give two crossings, so the point is
        // outside.
        for(int index=0;index<hits;index++) if(rayHits[index]-previous>1.0e-7){crossings++;previous=rayHits[index];}
        return (crossings & 1) != 0; // vertex/edge hits collapse together; parity decides containment
    }
}
