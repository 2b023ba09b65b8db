/*
 * Builds collision shapes for a multi-cell turret from the collision_boxes list of the same mesh
 * JSON the renderer reads. Every shape is precomputed once, indexed by floor or ceiling mount,
 * horizontal facing and cell part, so get is only an array lookup; part must be below
 * AncientTurretGeometry.CELLS.
 */
package com.welbelix.sgjourney_mobs.turret;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class AncientTurretShapes {
    private static final VoxelShape[][][] SHAPES = load();
    static VoxelShape get(Direction facing, boolean ceiling, int part) {
        // get2DDataValue yields 0 to 3 for the horizontal directions, matching the second array
        // dimension.
        return SHAPES[ceiling ? 1 : 0][facing.get2DDataValue()][part];
    }

    private static VoxelShape[][][] load() {
        VoxelShape[][][] shapes = new VoxelShape[2][4][AncientTurretGeometry.CELLS];
        try (InputStream in = AncientTurretShapes.class.getResourceAsStream("/assets/sgjourney_mobs/models/mesh/ancient_turret.json")) {
            if (in == null) throw new IOException("Missing Ancient turret collision model");
            JsonArray boxes = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("collision_boxes");
            for (int inverted = 0; inverted < 2; inverted++) {
                for (Direction facing : Direction.Plane.HORIZONTAL) {
                    double a = Math.toRadians(-facing.toYRot()), sin = Math.sin(a), cos = Math.cos(a);
                    for (int part = 0; part < AncientTurretGeometry.CELLS; part++) {
                        BlockPos p = AncientTurretGeometry.offset(part, inverted == 1);
                        VoxelShape shape = Shapes.empty();
                        for (JsonElement element : boxes) {
                            JsonArray b = element.getAsJsonArray();
                            // The ±100 values are starting bounds for the min/max search over the
                            // rotated corners.
                            double x0 = 100.0D, z0 = 100.0D, x1 = -100.0D, z1 = -100.0D;
                            // Each box is read as x, y, z minima at indices 0–2 and maxima at 3–5;
                            // its four x/z corners are rotated and the axis-aligned bounds of the
                            // results kept. With toYRot 90, sin is −1 and cos 0, so corner (0.2,
                            // 0.4) becomes (−0.4, 0.2).
                            for (int ix : new int[] {0, 3}) for (int iz : new int[] {2, 5}) {
                                double x = b.get(ix).getAsDouble(), z = b.get(iz).getAsDouble();
                                double nx = x * cos + z * sin, nz = -x * sin + z * cos;
                                x0 = Math.min(x0, nx); x1 = Math.max(x1, nx);
                                z0 = Math.min(z0, nz); z1 = Math.max(z1, nz);
                            }
                            // Shifts from centred model space to block space and clips to this
                            // part's cell: a box spanning x 0.3 to 1.2 becomes 0.8 to 1.7, and for
                            // a cell at x offset 1 it is clamped to 0 to 0.7.
                            x0 = Math.max(0.0D, x0 + 0.5D - p.getX()); x1 = Math.min(1.0D, x1 + 0.5D - p.getX());
                            z0 = Math.max(0.0D, z0 + 0.5D - p.getZ()); z1 = Math.min(1.0D, z1 + 0.5D - p.getZ());
                            // Ceiling mounts mirror heights, so a box from y 0.2 to 0.5 becomes
                            // 0.5 to 0.8.
                            double low = inverted == 0 ? b.get(1).getAsDouble() : 1.0D - b.get(4).getAsDouble();
                            double high = inverted == 0 ? b.get(4).getAsDouble() : 1.0D - b.get(1).getAsDouble();
                            double y0 = Math.max(0.0D, low - p.getY()), y1 = Math.min(1.0D, high - p.getY());
                            // Boxes that miss this cell end up with a non-positive extent after
                            // clipping and are skipped.
                            if (x1 > x0 + 1.0E-6D && y1 > y0 + 1.0E-6D && z1 > z0 + 1.0E-6D) shape = Shapes.or(shape, Shapes.box(x0, y0, z0, x1, y1, z1));
                        }
                        shapes[inverted][facing.get2DDataValue()][part] = shape.optimize();
                    }
                }
            }
            return shapes;
        } catch (IOException | RuntimeException ex) { throw new IllegalStateException("Unable to load Ancient turret collision", ex); }
    }
}
