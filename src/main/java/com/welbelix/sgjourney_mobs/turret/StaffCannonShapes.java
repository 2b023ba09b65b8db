/*
 * Builds collision shapes from the "collision_boxes" array in the cannon mesh JSON. There is one
 * shape per horizontal facing for each of the 18 cells in a 3×3 footprint two blocks high. For
 * each facing, every box's corners are turned about the vertical axis and moved into the cell's
 * own frame. The result is then clipped to the unit cube, and all pieces inside a cell are merged.
 * get looks up the shape by the facing's 2D data value and a part index from 0 to 17.
 */
package com.welbelix.sgjourney_mobs.turret;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Direction-specific multi-box collision, split into the 18 block cells the cannon occupies. */
final class StaffCannonShapes {
    private static final VoxelShape[][] SHAPES = load();

    static VoxelShape get(Direction facing, int part) {
        return SHAPES[facing.get2DDataValue()][part];
    }

    private static VoxelShape[][] load() {
        VoxelShape[][] result = new VoxelShape[4][18];
        try (var input = StaffCannonShapes.class.getResourceAsStream("/assets/sgjourney_mobs/models/mesh/staff_cannon_turret.json")) {
            if (input == null) throw new IOException("Missing cannon collision model");
            JsonArray boxes = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("collision_boxes");
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                double angle = Math.toRadians(-facing.toYRot()), sin = Math.sin(angle), cos = Math.cos(angle);
                for (int part = 0; part < 18; part++) {
                    // Decodes the cell: e.g. part 14 gives ox = 14%3-1 = 1, oy = 14/9 = 1 and oz =
                    // 14/3%3-1 = 0, so the cell lies one block east and one block up.
                    int ox = part % 3 - 1, oy = part / 9, oz = part / 3 % 3 - 1;
                    VoxelShape shape = Shapes.empty();
                    for (JsonElement element : boxes) {
                        // Each box is read as min x, y, z at indices 0–2 and max at 3–5; the ±100
                        // values are sentinels that the first corner replaces.
                        JsonArray b = element.getAsJsonArray(); double x0=100,z0=100,x1=-100,z1=-100;
                        // The four xz corners are rotated and their bounding rectangle kept; for
                        // 90° steps this stays the exact rotated box.
                        for (int ix : new int[]{0,3}) for (int iz : new int[]{2,5}) {
                            double x = b.get(ix).getAsDouble(), z = b.get(iz).getAsDouble();
                            double nx = x*cos + z*sin, nz = -x*sin + z*cos;
                            x0=Math.min(x0,nx); x1=Math.max(x1,nx); z0=Math.min(z0,nz); z1=Math.max(z1,nz);
                        }
                        // Adding 0.5 moves from centre-origin to corner-origin coordinates;
                        // subtracting the cell offset and clamping to [0,1] clips the box to this
                        // cell.
                        x0=Math.max(0,x0+0.5-ox); x1=Math.min(1,x1+0.5-ox); z0=Math.max(0,z0+0.5-oz); z1=Math.min(1,z1+0.5-oz);
                        double y0=Math.max(0,b.get(1).getAsDouble()-oy), y1=Math.min(1,b.get(4).getAsDouble()-oy);
                        // The small margin drops boxes that miss the cell or would only touch it
                        // as a flat sheet.
                        if (x1 > x0 + 0.000001 && y1 > y0 + 0.000001 && z1 > z0 + 0.000001) shape = Shapes.or(shape, Shapes.box(x0,y0,z0,x1,y1,z1));
                    }
                    result[facing.get2DDataValue()][part] = shape.optimize();
                }
            }
        } catch (IOException | RuntimeException exception) { throw new IllegalStateException("Unable to load cannon collision model", exception); }
        return result;
    }
}
