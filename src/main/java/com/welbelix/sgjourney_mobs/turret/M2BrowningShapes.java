/*
 * Precomputes collision shapes for each horizontal facing and each of the 18 block cells the
 * turret covers. It rotates the "collision_boxes" from the mesh JSON about the centre cell and
 * clips each box to each cell. Calls to get are then plain array reads, indexed by the facing's 2D
 * data value and a part number.
 */
package com.welbelix.sgjourney_mobs.turret;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class M2BrowningShapes {
    private static final VoxelShape[][] SHAPES = load();

    /**
     * part must be 0 to 17; any other value throws ArrayIndexOutOfBoundsException.
     */
    static VoxelShape get(Direction facing, int part) {
        return SHAPES[facing.get2DDataValue()][part];
    }

    private static VoxelShape[][] load() {
        VoxelShape[][] shapes = new VoxelShape[4][18];
        try (InputStream in = M2BrowningShapes.class.getResourceAsStream(
                "/assets/sgjourney_mobs/models/mesh/m2_browning_turret.json")) {
            if (in == null) throw new IOException("Missing cannon collision model");
            JsonArray boxes = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("collision_boxes");
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                double a = Math.toRadians(-facing.toYRot());
                double sin = Math.sin(a), cos = Math.cos(a);
                // 18 parts: a 3 x 3 footprint, two blocks tall.
                for (int p = 0; p < 18; p++) {
                    // Decodes p = 9·oy + 3·(oz+1) + (ox+1). For example, p=14 gives ox=1, oy=1,
                    // oz=0: the east-middle cell of the upper layer.
                    int ox = (p % 3) - 1, oy = p / 9, oz = (p / 3 % 3) - 1;
                    VoxelShape shape = Shapes.empty();
                    for (JsonElement e : boxes) {
                        JsonArray b = e.getAsJsonArray();
                        // The ±100 seeds are replaced by the first corner's coordinates in the
                        // min/max loop.
                        double x0 = 100, z0 = 100, x1 = -100, z1 = -100;
                        // Indices 0 and 3 hold x, 2 and 5 hold z, and 1 and 4 hold y. Rotating all
                        // four horizontal corners and keeping their min/max gives the axis-aligned
                        // bound of the rotated footprint.
                        for (int ix : new int[]{0, 3}) for (int iz : new int[]{2, 5}) {
                            double x = b.get(ix).getAsDouble(), z = b.get(iz).getAsDouble();
                            double nx = x * cos + z * sin, nz = -x * sin + z * cos;
                            x0 = Math.min(x0, nx); x1 = Math.max(x1, nx); z0 = Math.min(z0, nz); z1 = Math.max(z1, nz);
                        }
                        // Adding 0.5 converts centre-based coordinates to block-local ones,
                        // subtracting the cell offset moves them into that cell, and clamping to
                        // 0..1 clips the box to the cell.
                        x0 = Math.max(0, x0 + .5 - ox); x1 = Math.min(1, x1 + .5 - ox);
                        z0 = Math.max(0, z0 + .5 - oz); z1 = Math.min(1, z1 + .5 - oz);
                        double y0 = Math.max(0, b.get(1).getAsDouble() - oy), y1 = Math.min(1, b.get(4).getAsDouble() - oy);
                        // The epsilon drops boxes that miss this cell entirely, or shrink to a
                        // sliver, after clipping.
                        if (x1 > x0 + 1e-6 && y1 > y0 + 1e-6 && z1 > z0 + 1e-6) {
                            shape = Shapes.or(shape, Shapes.box(x0, y0, z0, x1, y1, z1));
                        }
                    }
                    // optimize merges the unioned boxes into a simpler shape for collision
                    // queries.
                    shapes[facing.get2DDataValue()][p] = shape.optimize();
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Unable to load cannon collision model", e);
        }
        return shapes;
    }
}
