/*
 * Turns a shape choice and three requested sizes into a list of block offsets relative to an
 * origin. blocks clamps each axis, walks the clamped box (a single row for LINE), and keeps the
 * cells the shape contains, or only its shell when hollow. Each kept cell goes through add, which
 * applies a quarter-turn rotation; every shape except LINE first passes through addCentered, which
 * centres the horizontal axes. The inside tests share normalized, and each boundary test keeps a
 * cell when a face neighbour fails the same test. byName and serializedName convert shapes to and
 * from lowercase names.
 */
package com.welbelix.sgjourney_mobs.construction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;

public enum ConstructionShape {
    LINE("Line"), SQUARE("Flat Square"), CIRCLE("Flat Circle"), WALL("Wall"),
    CUBE("Cube"), SPHERE("Sphere"), DOME("Dome"), CYLINDER("Cylinder"), TUBE("Tube");

    /**
     * Upper bound for every axis in blocks, so a shape spans at most 48 by 48 by 48 cells.
     */
    public static final int MAX_AXIS = 48;

    private final String label;

    ConstructionShape(String label) { this.label = label; }

    public String label() { return label; }

    /**
     * Locale.ROOT keeps the lowercase form the same whatever the default locale is.
     */
    public String serializedName() {
        return this.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Matches case-insensitively against serializedName; a null or unknown name falls back to LINE
     * instead of failing.
     */
    public static ConstructionShape byName(String name) {
        if (name != null) {
            for (ConstructionShape shape : values()) {
                if (shape.serializedName().equalsIgnoreCase(name)) return shape;
            }
        }
        return LINE;
    }

    /**
     * Each size is clamped to 1..48 first, so zero or negative requests still yield at least one
     * block. Y always starts at 0 and grows upward; only x and z are centred.
     */
    public List<BlockPos> blocks(final int requestedX, final int requestedY, final int requestedZ, final boolean hollow, final int rotation) {
        int sx = clamp(requestedX);
        int sy = clamp(requestedY);
        int sz = clamp(requestedZ);
        // The clamped product is at most 48³ = 110,592, so the capacity covers every cell of the
        // box.
        ArrayList<BlockPos> result = new ArrayList<>(Math.min(sx * sy * sz, 110_592));

        switch (this) {
            // Runs only along x from the origin, without centring, and ignores hollow and the y
            // and z sizes.
            case LINE -> {
                for (int x = 0; x < sx; x++) add(result, x, 0, 0, rotation);
            }
            case SQUARE -> {
                for (int x = 0; x < sx; x++) for (int z = 0; z < sz; z++) {
                    // When hollow, only cells on the outer rows or columns are kept, leaving a
                    // square outline.
                    if (hollow && x != 0 && z != 0 && x != sx - 1 && z != sz - 1) continue;
                    addCentered(result, x, 0, z, sx, sz, rotation);
                }
            }
            case CIRCLE -> {
                for (int x = 0; x < sx; x++) for (int z = 0; z < sz; z++) {
                    if (!insideEllipse(x, z, sx, sz)) continue;
                    if (!hollow || ellipseBoundary(x, z, sx, sz)) addCentered(result, x, 0, z, sx, sz, rotation);
                }
            }
            case WALL -> {
                for (int x = 0; x < sx; x++) for (int y = 0; y < sy; y++) {
                    if (hollow && x != 0 && y != 0 && x != sx - 1 && y != sy - 1) continue;
                    // Passing 1 as the z size makes the z shift floorDiv(0, 2) = 0, so the wall
                    // stays one block thick on z = 0.
                    addCentered(result, x, y, 0, sx, 1, rotation);
                }
            }
            case CUBE -> {
                for (int x = 0; x < sx; x++) for (int y = 0; y < sy; y++) for (int z = 0; z < sz; z++) {
                    if (hollow && x != 0 && y != 0 && z != 0 && x != sx - 1 && y != sy - 1 && z != sz - 1) continue;
                    addCentered(result, x, y, z, sx, sz, rotation);
                }
            }
            case SPHERE -> {
                for (int x = 0; x < sx; x++) for (int y = 0; y < sy; y++) for (int z = 0; z < sz; z++) {
                    if (!insideEllipsoid(x, y, z, sx, sy, sz)) continue;
                    if (!hollow || ellipsoidBoundary(x, y, z, sx, sy, sz)) addCentered(result, x, y, z, sx, sz, rotation);
                }
            }
            // Only the upper half of an ellipsoid: y is measured up from the base, not from the
            // middle.
            case DOME -> {
                for (int x = 0; x < sx; x++) for (int y = 0; y < sy; y++) for (int z = 0; z < sz; z++) {
                    if (!insideDome(x, y, z, sx, sy, sz)) continue;
                    if (!hollow || domeBoundary(x, y, z, sx, sy, sz)) addCentered(result, x, y, z, sx, sz, rotation);
                }
            }
            case CYLINDER -> {
                for (int x = 0; x < sx; x++) for (int y = 0; y < sy; y++) for (int z = 0; z < sz; z++) {
                    if (!insideEllipse(x, z, sx, sz)) continue;
                    // The hollow form keeps the full bottom and top layers plus the side ring,
                    // giving a closed can.
                    if (!hollow || y == 0 || y == sy - 1 || ellipseBoundary(x, z, sx, sz))
                        addCentered(result, x, y, z, sx, sz, rotation);
                }
            }
            // The ellipse lies in the x-y plane, and every kept (x, y) cell is extruded along all
            // sz cells of z.
            case TUBE -> {
                for (int x = 0; x < sx; x++) for (int y = 0; y < sy; y++) {
                    if (!insideVerticalEllipse(x, y, sx, sy)) continue;
                    if (!hollow || verticalEllipseBoundary(x, y, sx, sy))
                        for (int z = 0; z < sz; z++) addCentered(result, x, y, z, sx, sz, rotation);
                }
            }
        }
        // Returns an unmodifiable list. Rotation only permutes cells, so no offset appears twice.
        return List.copyOf(result);
    }

    /**
     * Shifts by floorDiv(size - 1, 2): size 5 shifts by 2, giving -2..2; size 4 shifts by 1,
     * giving -1..2.
     */
    private static void addCentered(List<BlockPos> out, int x, int y, int z, int sx, int sz, int rotation) {
        add(out, x - Math.floorDiv(sx - 1, 2), y, z - Math.floorDiv(sz - 1, 2), rotation);
    }

    private static void add(List<BlockPos> out, int x, int y, int z, int rotation) {
        int rx = x;
        int rz = z;
        // floorMod keeps negative rotations in range, so -1 acts like 3. Each step is a quarter
        // turn, e.g. case 1 maps (2, 0) to (0, 2).
        switch (Math.floorMod(rotation, 4)) {
            case 1 -> {
                rx = -z;
                rz = x;
            }
            case 2 -> {
                rx = -x;
                rz = -z;
            }
            case 3 -> {
                rx = z;
                rz = -x;
            }
            default -> {
            }
        }
        out.add(new BlockPos(rx, y, rz));
    }

    private static boolean insideEllipse(int x, int z, int sx, int sz) {
        double nx = normalized(x, sx);
        double nz = normalized(z, sz);
        return nx * nx + nz * nz <= 1.0;
    }

    /**
     * A cell is on the outline if any of its four face neighbours lies outside the ellipse. Cells
     * at the grid edge always qualify, because their outer neighbour normalizes past ±1.
     */
    private static boolean ellipseBoundary(int x, int z, int sx, int sz) {
        return !insideEllipse(x - 1, z, sx, sz) || !insideEllipse(x + 1, z, sx, sz)
                || !insideEllipse(x, z - 1, sx, sz) || !insideEllipse(x, z + 1, sx, sz);
    }

    private static boolean insideVerticalEllipse(int x, int y, int sx, int sy) {
        double nx = normalized(x, sx);
        double ny = normalized(y, sy);
        return nx * nx + ny * ny <= 1.0;
    }

    private static boolean verticalEllipseBoundary(int x, int y, int sx, int sy) {
        return !insideVerticalEllipse(x - 1, y, sx, sy) || !insideVerticalEllipse(x + 1, y, sx, sy)
                || !insideVerticalEllipse(x, y - 1, sx, sy) || !insideVerticalEllipse(x, y + 1, sx, sy);
    }

    private static boolean insideEllipsoid(int x, int y, int z, int sx, int sy, int sz) {
        double nx = normalized(x, sx);
        double ny = normalized(y, sy);
        double nz = normalized(z, sz);
        return nx * nx + ny * ny + nz * nz <= 1.0;
    }

    private static boolean ellipsoidBoundary(int x, int y, int z, int sx, int sy, int sz) {
        return !insideEllipsoid(x - 1, y, z, sx, sy, sz) || !insideEllipsoid(x + 1, y, z, sx, sy, sz)
                || !insideEllipsoid(x, y - 1, z, sx, sy, sz) || !insideEllipsoid(x, y + 1, z, sx, sy, sz)
                || !insideEllipsoid(x, y, z - 1, sx, sy, sz) || !insideEllipsoid(x, y, z + 1, sx, sy, sz);
    }

    /**
     * Divides by the full height instead of half of it. With sy = 4, y = 3 gives 3.5 / 4 = 0.875,
     * so the highest layer is still inside.
     */
    private static boolean insideDome(int x, int y, int z, int sx, int sy, int sz) {
        double nx = normalized(x, sx);
        double ny = (y + 0.5) / Math.max(0.5D, sy);
        double nz = normalized(z, sz);
        return nx * nx + ny * ny + nz * nz <= 1.0;
    }

    /**
     * The neighbour below is never tested, so the flat base does not count as boundary and a
     * hollow dome is open underneath.
     */
    private static boolean domeBoundary(int x, int y, int z, int sx, int sy, int sz) {
        return !insideDome(x - 1, y, z, sx, sy, sz) || !insideDome(x + 1, y, z, sx, sy, sz)
                || !insideDome(x, y + 1, z, sx, sy, sz) || !insideDome(x, y, z - 1, sx, sy, sz)
                || !insideDome(x, y, z + 1, sx, sy, sz);
    }

    /**
     * Maps a cell centre onto roughly -1..1. With size 5 the radius is 2.5, so cell 0 gives -0.8,
     * cell 4 gives 0.8 and cell -1 gives -1.2.
     */
    private static double normalized(int coordinate, int size) {
        double radius = Math.max(0.5D, size / 2.0D);
        return (coordinate + 0.5D - (size / 2.0D)) / radius;
    }

    private static int clamp(int value) {
        return Math.max(1, Math.min(MAX_AXIS, value));
    }
}
