/*
 * Builds, once at class load, the collision shape of every cell of the 3x3x4 cannon structure for
 * each of the four horizontal facings. It reads the collision_boxes array from a bundled JSON
 * model, rotates each box's horizontal corners for the facing, and clips the result into each of
 * the 36 cells. get indexes the cache by the facing's 2D data value and the part number that
 * HeavyStaffCannonBlock stores in its PART property. A missing or malformed model makes class
 * initialisation fail with IllegalStateException.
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

final class CannonShapes {
   private static final VoxelShape[][] SHAPES = load();

   static VoxelShape get(Direction facing, int part) {
      return SHAPES[facing.get2DDataValue()][part];
   }

   private static VoxelShape[][] load() {
      // 4 facings by 36 parts, made of 3 columns in x, 3 rows in z and 4 layers in y.
      VoxelShape[][] shapes = new VoxelShape[4][36];
      try (InputStream in = CannonShapes.class.getResourceAsStream("/assets/sgjourney_mobs/models/mesh/heavy_staff_cannon_turret.json")) {
         if (in == null) {
            throw new IOException("Missing cannon collision model");
         }
         JsonArray boxes = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("collision_boxes");
         for (Direction facing : Direction.Plane.HORIZONTAL) {
            // Facing SOUTH has yRot 0, which gives sin 0 and cos 1, so its boxes are left
            // unrotated.
            double angle = Math.toRadians(-facing.toYRot());
            double sin = Math.sin(angle);
            double cos = Math.cos(angle);
            for (int part = 0; part < 36; part++) {
               // Decodes the part into a cell offset from the root. Part 4 gives ox 0, oy 0, oz 0,
               // the root itself, and part 35 gives ox 1, oy 3, oz 1.
               int ox = part % 3 - 1;
               int oy = part / 9;
               int oz = part / 3 % 3 - 1;
               VoxelShape shape = Shapes.empty();
               for (JsonElement element : boxes) {
                  JsonArray box = element.getAsJsonArray();
                  // Bounds start inverted, so the first rotated corner replaces them.
                  double x0 = 100;
                  double z0 = 100;
                  double x1 = -100;
                  double z1 = -100;
                  // Box entries are read as x0, y0, z0, x1, y1, z1. The four horizontal corners
                  // are rotated, and their min and max give an axis-aligned box around the rotated
                  // box.
                  for (int ix : new int[] {0, 3}) {
                     for (int iz : new int[] {2, 5}) {
                        double x = box.get(ix).getAsDouble();
                        double z = box.get(iz).getAsDouble();
                        double nx = x * cos + z * sin;
                        double nz = -x * sin + z * cos;
                        x0 = Math.min(x0, nx);
                        x1 = Math.max(x1, nx);
                        z0 = Math.min(z0, nz);
                        z1 = Math.max(z1, nz);
                     }
                  }
                  // Adding 0.5 moves root-centred model coordinates into the root cell's 0 to 1
                  // range, subtracting the offset moves them into this cell, and the result is
                  // clamped. For a box with x from -1.2 to 0.2 and ox -1, this gives x0 = max(0,
                  // 0.3) = 0.3 and x1 = min(1, 1.7) = 1.
                  x0 = Math.max(0, x0 + 0.5 - ox);
                  x1 = Math.min(1, x1 + 0.5 - ox);
                  z0 = Math.max(0, z0 + 0.5 - oz);
                  z1 = Math.min(1, z1 + 0.5 - oz);
                  // Height is not rotated and has no half-block shift: layer oy takes model y from
                  // oy to oy + 1.
                  double y0 = Math.max(0, box.get(1).getAsDouble() - oy);
                  double y1 = Math.min(1, box.get(4).getAsDouble() - oy);
                  // Boxes with no real volume inside this cell are skipped; the 1e-6 margin
                  // ignores slivers left by floating-point rounding.
                  if (x1 > x0 + 1.0E-6 && y1 > y0 + 1.0E-6 && z1 > z0 + 1.0E-6) {
                     shape = Shapes.or(shape, Shapes.box(x0, y0, z0, x1, y1, z1));
                  }
               }
               shapes[facing.get2DDataValue()][part] = shape.optimize();
            }
         }
         return shapes;
      } catch (IOException | RuntimeException ex) {
         throw new IllegalStateException("Unable to load cannon collision model", ex);
      }
   }
}
