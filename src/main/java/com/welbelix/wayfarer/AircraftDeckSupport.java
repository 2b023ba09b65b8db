/*
 * Decides whether an aircraft deck lies under a point. It samples short vertical segments, moves
 * them into the aircraft's local space, and tests them against the plot's collision boxes.
 * Geometry supplies the world-to-local transform and the deck plot's loaded chunks and shapes.
 */
package com.welbelix.wayfarer;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Checks whether aircraft deck geometry supports a point. */
final class AircraftDeckSupport {
    interface Geometry {
        Vec3 localPoint(Object body, Vec3 world) throws ReflectiveOperationException;
        AircraftApertureFit.Plot deckPlot(Object body) throws ReflectiveOperationException;
    }

    private AircraftDeckSupport() { }

    /** Casts five short vertical rays (centre and four corners) below the feet against deck collision shapes. */
    static boolean supports(Geometry geometry, Object body, Vec3 apertureFeet, double runwayWidth)
            throws ReflectiveOperationException {
        // Widths that are not finite, not positive, or above 4 never count as supported. inset is
        // 40% of the width: a width of 2 gives 0.8, so samples 1 to 4 sit at (-0.8, 0.8), (0.8,
        // -0.8), (-0.8, -0.8) and (0.8, 0.8) around sample 0 at the centre.
        if (!Double.isFinite(runwayWidth) || runwayWidth <= 0.0 || runwayWidth > 4.0) return false;
        AircraftApertureFit.Plot plot = geometry.deckPlot(body);
        double inset = runwayWidth * 0.4;
        for (int sample = 0; sample < 5; sample++) {
            double x = sample == 0 ? 0.0 : (sample & 1) == 0 ? inset : -inset;
            double z = sample == 0 ? 0.0 : (sample & 2) == 0 ? inset : -inset;
            // Each segment runs from 0.1 above to 0.25 below the feet in world space, then both
            // ends are moved into deck-local space.
            Vec3 top = geometry.localPoint(body, apertureFeet.add(x, 0.1, z));
            Vec3 bottom = geometry.localPoint(body, apertureFeet.add(x, -0.25, z));
            if (!finite(top) || !finite(bottom)) return false;
            // The floored bounds are padded by one cell each way, so a segment inside a single
            // block scans 3 by 3 by 3 cells.
            int minX = (int) Math.floor(Math.min(top.x, bottom.x)) - 1;
            int maxX = (int) Math.floor(Math.max(top.x, bottom.x)) + 1;
            int minY = (int) Math.floor(Math.min(top.y, bottom.y)) - 1;
            int maxY = (int) Math.floor(Math.max(top.y, bottom.y)) + 1;
            int minZ = (int) Math.floor(Math.min(top.z, bottom.z)) - 1;
            int maxZ = (int) Math.floor(Math.max(top.z, bottom.z)) + 1;
            // More than 216 cells ends the whole check as unsupported, rather than just skipping
            // this sample.
            if ((long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1) > 27L * 8L) {
                return false;
            }
            for (int x2 = minX; x2 <= maxX; x2++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z2 = minZ; z2 <= maxZ; z2++) {
                        // x >> 4 and z >> 4 give the chunk coordinates, and cells in unloaded
                        // chunks are skipped.
                        if (!plot.loaded(x2 >> 4, z2 >> 4)) continue;
                        for (AABB local : plot.shapes(x2, y, z2)) {
                            AABB world = local.move(x2, y, z2);
                            // Shapes are local to their cell and are moved into plot space;
                            // support needs the top inside a box or the segment crossing one.
                            if (world.contains(top) || world.clip(top, bottom).isPresent()) return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static boolean finite(Vec3 point) {
        // The bound sits just under Integer.MAX_VALUE, so each floor plus the padding of one still
        // fits in an int.
        return Double.isFinite(point.x) && Double.isFinite(point.y) && Double.isFinite(point.z)
                && Math.abs(point.x) < 2.147483643E9
                && Math.abs(point.y) < 2.147483643E9
                && Math.abs(point.z) < 2.147483643E9;
    }
}
