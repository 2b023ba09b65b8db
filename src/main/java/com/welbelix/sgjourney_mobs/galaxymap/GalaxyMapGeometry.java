/*
 * Builds once, at class load, an immutable list of coloured quads that form a rectangular frame. A
 * 48 by 32 back plate at z 8 steps through an outer bevel, an inner bevel and a lip around z 4.6
 * to 5.3, with rear walls closing the back and four small corner studs. Each Surface carries 32
 * floats, four vertices of position, UV and normal, plus a colour.
 */
package com.welbelix.sgjourney_mobs.galaxymap;

import java.util.ArrayList;
import java.util.List;

public final class GalaxyMapGeometry {
   public static final List<GalaxyMapGeometry.Surface> SURFACES = build();

   private GalaxyMapGeometry() {
   }

   /**
    * Corners in order: bottom-left, bottom-right, top-right, top-left, all at depth z.
    */
   private static double[][] ring(double half, double low, double high, double z) {
      return new double[][]{{-half, low, z}, {half, low, z}, {half, high, z}, {-half, high, z}};
   }

   private static List<GalaxyMapGeometry.Surface> build() {
      List<GalaxyMapGeometry.Surface> out = new ArrayList();
      double[][] rear = ring(24.0D, 0.0D, 32.0D, 8.0D);
      double[][] outer = ring(23.7D, 0.18D, 31.82D, 4.6D);
      double[][] inner = ring(22.6D, 0.84D, 31.16D, 4.6D);
      double[][] lip = ring(22.3D, 1.02D, 30.98D, 5.3D);

      // For each edge from corner i to the next corner j, three strips join rear to outer, outer
      // to inner, and inner to lip, which makes 12 quads.
      for(int i = 0; i < 4; ++i) {
         int j = (i + 1) % 4;
         out.add(quad(new double[][]{rear[i], rear[j], outer[j], outer[i]}, -11378323));
         out.add(quad(new double[][]{outer[i], outer[j], inner[j], inner[i]}, -6640970));
         out.add(quad(new double[][]{inner[i], inner[j], lip[j], lip[i]}, -12956582));
      }

      double[][] rearInner = ring(22.3D, 1.02D, 30.98D, 8.0D);

      // Eight more quads close the back: rear to rearInner in the z 8 plane, and lip back to
      // rearInner. Their corner order runs the other way from the front strips.
      for(int i = 0; i < 4; ++i) {
         int j = (i + 1) % 4;
         out.add(quad(new double[][]{rear[j], rear[i], rearInner[i], rearInner[j]}, -13024436));
         out.add(quad(new double[][]{lip[i], lip[j], rearInner[j], rearInner[i]}, -12956582));
      }

      // Four 0.36-unit squares at z 4.58 near the frame corners, just off the 4.6 plane of the
      // outer and inner rings.
      for(double x : new double[]{-23.12D, 23.12D}) {
         for(double y : new double[]{0.52D, 31.48D}) {
            out.add(quad(new double[][]{{x - 0.18D, y - 0.18D, 4.58D}, {x + 0.18D, y - 0.18D, 4.58D}, {x + 0.18D, y + 0.18D, 4.58D}, {x - 0.18D, y + 0.18D, 4.58D}}, -14735055));
         }
      }

      // Gives 12 + 8 + 4 = 24 surfaces, in an unmodifiable list.
      return List.copyOf(out);
   }

   // Reverses the winding, then packs position, UV and unit normal per vertex (8 floats each)
   private static GalaxyMapGeometry.Surface quad(double[][] points, int color) {
      points = new double[][]{points[3], points[2], points[1], points[0]};
      double ax = points[1][0] - points[0][0];
      double ay = points[1][1] - points[0][1];
      double az = points[1][2] - points[0][2];
      double bx = points[2][0] - points[0][0];
      double by = points[2][1] - points[0][1];
      double bz = points[2][2] - points[0][2];
      // The normal is the cross product of the first two edges from vertex 0 of the reversed quad,
      // normalised below.
      double nx = ay * bz - az * by;
      double ny = az * bx - ax * bz;
      double nz = ax * by - ay * bx;
      double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
      float[] out = new float[32];

      for(int i = 0; i < 4; ++i) {
         int offset = i * 8;
         out[offset] = (float)points[i][0];
         out[offset + 1] = (float)points[i][1];
         out[offset + 2] = (float)points[i][2];
         // UVs are inset from the texture edges: vertex 0 gets (0.08, 0.08), vertex 1 (0.92,
         // 0.08), vertex 2 (0.92, 0.92) and vertex 3 (0.08, 0.92).
         out[offset + 3] = i != 1 && i != 2 ? 0.08F : 0.92F;
         out[offset + 4] = i < 2 ? 0.08F : 0.92F;
         out[offset + 5] = (float)(nx / length);
         out[offset + 6] = (float)(ny / length);
         out[offset + 7] = (float)(nz / length);
      }

      return new GalaxyMapGeometry.Surface(out, color);
   }

   /**
    * Thirty-two floats, four vertices of eight values each, plus one colour for the whole quad.
    */
   public static record Surface(float[] vertices, int color) {
   }
}
