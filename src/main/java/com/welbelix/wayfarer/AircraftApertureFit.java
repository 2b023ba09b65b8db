/*
 * Decides whether an aircraft made of one or more parts can pass through a gate's circular
 * aperture along a movement vector. inspect first needs a finite movement heading into the gate.
 * For each part in order, it then scans the integer cells of its local bounds in the part's plot,
 * transforms the corners of each occupied cell's shape boxes to world space and compares their
 * squared radius projected along the movement with the gate radius. Fixed budgets cap the cells
 * and boxes scanned across all parts. The first failure ends the scan with a Report naming the
 * part, the cell and the corner that failed.
 */
package com.welbelix.wayfarer;

import com.welbelix.wayfarer.core.GateTransitMath;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Checks that every occupied block of an aircraft's parts passes through the gate aperture along the movement. */
final class AircraftApertureFit {
    /** Total integer block cells scanned across the local bounds of all parts. */
    private static final long BLOCK_BUDGET = 262_144L;
    /** Total shape boxes sampled across all plots. */
    private static final long SHAPE_BUDGET = 1_048_576L;

    enum Result {
        FITS,
        TOO_LARGE,
        UNAVAILABLE,
        NO_APPROACH,
        INVALID_SHAPE,
        SCAN_LIMIT,
        PLOT_UNAVAILABLE,
        EMPTY_SHAPE
    }

    /**
     * Failing results other than TOO_LARGE carry no block or corner, and their radius is NaN.
     * TOO_LARGE fills in the offending cell, its description, the world corner and the actual
     * projected radius.
     */
    record Report(Result result,
                  int part,
                  BlockPos block,
                  String blockState,
                  Vec3 corner,
                  double projectedRadius) {}

    /**
     * Supplies each part's local bounds, its local-to-world transform and its plot. Any of these
     * may throw a reflective exception, which inspect passes on to its caller.
     */
    interface Geometry {
        AABB localBounds(Object part) throws ReflectiveOperationException;
        Vec3 worldPoint(Object part, Vec3 local) throws ReflectiveOperationException;
        Plot plot(Object part) throws ReflectiveOperationException;
    }

    /** One plot, addressed in shape-local block coordinates. */
    interface Plot {
        boolean loaded(int chunkX, int chunkZ) throws ReflectiveOperationException;
        boolean occupied(int x, int y, int z);
        /** Only consulted for occupied cells; defaults to a full block for occupied cells. */
        default List<AABB> shapes(int x, int y, int z) {
            return occupied(x, y, z) ? List.of(new AABB(0, 0, 0, 1, 1, 1)) : List.of();
        }
        default String description(int x, int y, int z) { return ""; }
    }

    /**
     * Shared success report with part index -1 and no location.
     */
    private static final Report FIT = new Report(Result.FITS, -1, null, "", null, 0.0);

    private AircraftApertureFit() {}

    private static Report stop(Result result, int part) {
        return new Report(result, part, null, "", null, Double.NaN);
    }

    static Result check(Geometry geometry,
                        List<?> parts,
                        GateTransitMath.Frame gate,
                        Vec3 movement) throws ReflectiveOperationException {
        return inspect(geometry, parts, gate, movement).result();
    }

    static Report inspect(Geometry geometry,
                          List<?> parts,
                          GateTransitMath.Frame gate,
                          Vec3 movement) throws ReflectiveOperationException {
        if (parts.isEmpty()) return stop(Result.EMPTY_SHAPE, -1);
        // The horizontal dot product of movement with the gate's fx/fz must be below -1e-7, so
        // motion that runs parallel to the gate or away from it is rejected. A NaN movement
        // component also fails this test.
        if (!Double.isFinite(movement.x()) || !Double.isFinite(movement.y()) || !Double.isFinite(movement.z())
                || !(movement.x() * gate.fx() + movement.z() * gate.fz() < -1.0e-7)) {
            return stop(Result.NO_APPROACH, -1);
        }

        long remainingBlocks = BLOCK_BUDGET;
        long remainingShapes = SHAPE_BUDGET;
        int partIndex = -1;
        for (Object part : parts) {
            partIndex++;
            AABB local = geometry.localBounds(part);
            if (local == null || !finite(local) || local.getXsize() <= 0 || local.getYsize() <= 0
                    || local.getZsize() <= 0) return stop(Result.INVALID_SHAPE, partIndex);
            // The bounds are widened to whole cells. For example, minX 0.2 and maxX 3.0 give cells
            // 0, 1 and 2, so dx is 3.
            int minX = (int) Math.floor(local.minX), minY = (int) Math.floor(local.minY), minZ = (int) Math.floor(local.minZ);
            int maxX = (int) Math.ceil(local.maxX), maxY = (int) Math.ceil(local.maxY), maxZ = (int) Math.ceil(local.maxZ);
            long dx = (long) maxX - minX, dy = (long) maxY - minY, dz = (long) maxZ - minZ;
            // The budget is checked by division rather than multiplication, so dx*dy*dz cannot
            // overflow. A part is rejected whenever its cell count exceeds the blocks still
            // remaining.
            if (dx <= 0 || dy <= 0 || dz <= 0 || dx > remainingBlocks
                    || dy > remainingBlocks / dx || dz > remainingBlocks / (dx * dy)) return stop(Result.SCAN_LIMIT, partIndex);
            remainingBlocks -= dx * dy * dz;

            // If every corner of the part's local bounds already fits, any box that lies wholly
            // inside those bounds can skip its own corner checks further down.
            boolean localAabbWithinGate = true;
            for (Vec3 localCorner : VehiclePortalMath.corners(local)) {
                Vec3 worldCorner = geometry.worldPoint(part, localCorner);
                if (!VehiclePortalMath.fitsAlongMotion(gate, worldCorner, movement)) {
                    localAabbWithinGate = false;
                    break;
                }
            }

            Plot plot = geometry.plot(part);
            if (plot == null) return stop(Result.PLOT_UNAVAILABLE, partIndex);
            // Shifting right by 4 gives chunk coordinates. maxX is exclusive, so the range ends at
            // maxX-1: minX -3 and maxX 17 cover chunks -1 to 1. Any unloaded chunk ends the scan
            // with PLOT_UNAVAILABLE.
            for (int chunkX = minX >> 4; chunkX <= (maxX - 1) >> 4; chunkX++) {
                for (int chunkZ = minZ >> 4; chunkZ <= (maxZ - 1) >> 4; chunkZ++) {
                    if (!plot.loaded(chunkX, chunkZ)) return stop(Result.PLOT_UNAVAILABLE, partIndex);
                }
            }
            boolean sawOccupiedBlock = false;

            for (int x = minX; x < maxX; x++) for (int y = minY; y < maxY; y++) for (int z = minZ; z < maxZ; z++) {
                if (!plot.occupied(x, y, z)) continue;
                sawOccupiedBlock = true;
                List<AABB> boxes = plot.shapes(x, y, z);
                if (boxes == null) return stop(Result.INVALID_SHAPE, partIndex);
                for (AABB part_box : boxes) {
                    // The shape budget is counted per box across all parts, including boxes that
                    // are later skipped.
                    if (--remainingShapes < 0) return stop(Result.SCAN_LIMIT, partIndex);
                    if (part_box == null || !finite(part_box)) return stop(Result.INVALID_SHAPE, partIndex);
                    // Flat or empty boxes are ignored, not treated as invalid.
                    if (part_box.getXsize() <= 0 || part_box.getYsize() <= 0
                            || part_box.getZsize() <= 0) continue;
                    // Boxes inside local bounds already shown to fit need no corner checks of their own.
                    if (localAabbWithinGate
                            && x + part_box.minX >= local.minX && y + part_box.minY >= local.minY
                                && z + part_box.minZ >= local.minZ
                            && x + part_box.maxX <= local.maxX && y + part_box.maxY <= local.maxY
                                && z + part_box.maxZ <= local.maxZ) continue;
                    // Bits 4, 2 and 1 of cornerIndex choose max or min on x, y and z, so indices 0
                    // to 7 cover all eight corners of the box.
                    for (int cornerIndex = 0; cornerIndex < 8; cornerIndex++) {
                        double localCornerX = (cornerIndex & 4) == 0 ? part_box.minX : part_box.maxX;
                        double localCornerY = (cornerIndex & 2) == 0 ? part_box.minY : part_box.maxY;
                        double localCornerZ = (cornerIndex & 1) == 0 ? part_box.minZ : part_box.maxZ;
                        Vec3 worldCorner = geometry.worldPoint(part, new Vec3(x + localCornerX, y + localCornerY,
                                z + localCornerZ));
                        double radiusSq = VehiclePortalMath.projectedRadiusSquared(gate, worldCorner, movement);
                        if (!Double.isFinite(radiusSq)) return stop(Result.INVALID_SHAPE, partIndex);
                        // A tolerance of 1e-9 on the squared radius lets corners lying exactly on
                        // the rim pass.
                        if (radiusSq > gate.radius() * gate.radius() + 1.0e-9) return new Report(Result.TOO_LARGE,
                                partIndex, new BlockPos(x, y, z), plot.description(x, y, z), worldCorner, Math.sqrt(radiusSq));
                    }
                }
            }
            // A part with no occupied cell in its bounds ends the scan with EMPTY_SHAPE.
            if (!sawOccupiedBlock) return stop(Result.EMPTY_SHAPE, partIndex);
        }
        return FIT;
    }

    private static boolean finite(AABB box) {
        return Double.isFinite(box.minX) && Double.isFinite(box.minY) && Double.isFinite(box.minZ)
                && Double.isFinite(box.maxX) && Double.isFinite(box.maxY) && Double.isFinite(box.maxZ);
    }
}
