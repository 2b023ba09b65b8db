/*
 * Draws an open gate's event horizon on the client. render uses the iris state and the connection
 * timeline to decide whether anything shows, picks a mesh resolution from camera distance, then
 * emits a rippling disc, a glint copy of it and, while the surge lasts, a plume, its glints and
 * spray quads. Vertices are written into a Grid's flat float array by fillSurface or
 * KawooshMesh.build and streamed out by Grid.draw, so each fill must be drawn before the same Grid
 * is filled again. The Quality tiers and the gradient scratch array are static and shared by every
 * gate, so rendering relies on calls never overlapping.
 */
package com.welbelix.wayfarer.client;

import com.welbelix.wayfarer.GateBlock;
import com.welbelix.wayfarer.GateBlockEntity;
import com.welbelix.wayfarer.GateIris;
import com.welbelix.wayfarer.core.GateTransitMath;
import com.welbelix.wayfarer.core.KawooshMesh;
import com.welbelix.wayfarer.core.WormholeMath;
import com.welbelix.wayfarer.core.WormholeTimeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

final class WormholeRenderer {
    private static final ResourceLocation BODY =
            texture("sg1_water_normals");
    private static final ResourceLocation CAUSTICS =
            texture("wormhole_caustics");
    private static final ResourceLocation SPRAY =
            texture("wormhole_spray");
    /**
     * The plume and its glints sample the body's texture; only their layers' shaders and depth
     * writes differ.
     */
    private static final ResourceLocation PLUME = BODY;
    private static final ResourceLocation PLUME_GLINTS = BODY;
    private static final double TAU = Math.PI * 2;

    /**
     * Keeping the render types in a nested class delays their creation until Layers is first read,
     * which is the first render call that gets past both early returns.
     */
    private static final class Layers {
        static final RenderType BODY_LAYER = filtered("wayfarer_water", BODY, true);
        static final RenderType CAUSTIC_LAYER = filtered("wayfarer_caustics", CAUSTICS, false);
        static final RenderType SPRAY_LAYER = filtered("wayfarer_spray", SPRAY, false);
        static final RenderType PLUME_LAYER = filtered("wayfarer_kawoosh", PLUME, true);
        static final RenderType PLUME_GLINT_LAYER = filtered("wayfarer_kawoosh_glints", PLUME_GLINTS, false);
    }

    private static RenderType filtered(String name, ResourceLocation texture, boolean depth) {
        // The shader is picked by name: the body layer gets the water shader, both kawoosh layers
        // get the surge shader, and the others use the translucent emissive one. Only layers built
        // with depth true (body and plume) write depth, and culling is off so both faces of the
        // disc show.
        return RenderType.create(name, DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 1536, true, true,
                RenderType.CompositeState.builder()
                        .setShaderState(name.equals("wayfarer_water") ? new RenderStateShard.ShaderStateShard(SG1Shaders::water) : name.startsWith("wayfarer_kawoosh") ? new RenderStateShard.ShaderStateShard(SG1Shaders::surge) : RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(texture, true, false))
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setWriteMaskState(depth ? RenderStateShard.COLOR_DEPTH_WRITE : RenderStateShard.COLOR_WRITE)
                        .setOverlayState(RenderStateShard.OVERLAY)
                        .createCompositeState(false));
    }
    /**
     * Scratch output for surfaceSample, whose two entries are read right after each call as the
     * surface slope.
     */
    private static final double[] SURFACE_GRADIENT = new double[2];

    /**
     * Arguments are angular sectors and radial rows of the surface, then rows and sectors of the
     * plume; NEAR's surface has 73 by 21 vertices.
     */
    private static final Quality NEAR = new Quality(72, 20, 64, 128);
    private static final Quality MID = new Quality(48, 12, 24, 48);
    private static final Quality FAR = new Quality(32, 8, 16, 32);

    private WormholeRenderer() {
    }

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath(
                "wayfarer", "textures/effect/" + name + ".png");
    }

    static void render(GateBlockEntity gate, float partial, PoseStack stack,
                       MultiBufferSource buffers) {
        GateIris iris = gate.irisInfo();
        // A closed iris hides the horizon unless it is an energy shield, which still lets the
        // surface render.
        if (iris.hasIris() && iris.isIrisClosed() && !iris.energyShield()) return;

        double age = gate.connectionAge(partial);
        double closing = gate.closingAge(partial);
        if (WormholeTimeline.phase(age, closing) == WormholeTimeline.Phase.OFF) return;

        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        BlockPos pos = gate.getBlockPos();
        // Multiplying by (RADIUS / portalRadius)^2 measures distance in units of a standard-size
        // gate, so a larger gate keeps its detail from farther away.
        double distSq = camera.distanceToSqr(gate.portalCenter())
                * Math.pow(GateTransitMath.RADIUS / gate.portalRadius(), 2);
        // For example, a scaled distance of 30 gives 900, which is not below 576 but is below
        // 2304, so MID is used.
        Quality q = distSq < 24 * 24 ? NEAR : distSq < 48 * 48 ? MID : FAR;

        double scale = WormholeTimeline.radiusScale(age, closing);
        double opacity = WormholeTimeline.opacity(age, closing);
        // The iris can still be closed here when it is a shield, and then the plume and spray are
        // suppressed while the surface still draws.
        double amount = gate.irisInfo().isIrisClosed() ? 0
                : WormholeTimeline.kawoosh(age, closing);
        Direction facing = gate.getBlockState().getValue(GateBlock.FACING);
        // Dot product of the camera's offset from the block centre with the facing direction; its
        // sign tells which side of the gate the camera is on, which flips the glint layer's z
        // shift.
        double side = (camera.x - pos.getX() - 0.5) * facing.getStepX()
                + (camera.z - pos.getZ() - 0.5) * facing.getStepZ();
        double highlightOffset = side >= 0 ? -0.16 : 0.16;

        VertexConsumer body = buffers.getBuffer(Layers.BODY_LAYER);
        // The same grid serves both passes, so it is drawn after the body fill and before the
        // glint fill overwrites it.
        fillSurface(q.surface, age, scale, opacity, false, highlightOffset);
        q.surface.draw(body, stack.last());
        fillSurface(q.surface, age, scale, opacity, true, highlightOffset);
        q.surface.draw(buffers.getBuffer(Layers.CAUSTIC_LAYER), stack.last());
        if (amount > 0.001) {
            fillPlume(q.plume, age, amount, opacity, false);
            q.plume.draw(buffers.getBuffer(Layers.PLUME_LAYER), stack.last());
        }
        // The plume glints and the spray use the same amount threshold as the plume, so all three
        // start and stop together.
        if (amount > 0.001) {
            fillPlume(q.plume, age, amount, opacity, true);
            q.plume.draw(buffers.getBuffer(Layers.PLUME_GLINT_LAYER), stack.last());
            spray(buffers.getBuffer(Layers.SPRAY_LAYER), stack.last(), age, amount, opacity);
        }
    }

    private static void fillSurface(Grid grid, double age, double scale,
                                    double opacity, boolean glint, double offset) {
        double time = age;
        double settling = WormholeTimeline.settling(age);
        for (int i = 0; i <= grid.rows; i++) {
            for (int j = 0; j <= grid.cols; j++) {
                // r runs from 0 at the centre to 1 at the rim, so row 0 collapses to one point and
                // its cells are degenerate.
                double r = (double) i / grid.rows;
                double angle = grid.angle[j];
                // The disc radius is 42 units times scale, centred 58 units up through the y
                // offset passed to set.
                double x = grid.cos[j] * r * 42 * scale;
                double y = grid.sin[j] * r * 42 * scale;
                double z = WormholeMath.surfaceSample(r, angle, time, settling, SURFACE_GRADIENT)
                        + (glint ? offset : 0);
                double warpX = 0.035 * Math.sin(y * 0.08)
                        + 0.018 * Math.sin(x * 0.13 + y * 0.09);
                double warpY = 0.034 * Math.cos(x * 0.075)
                        + 0.016 * Math.sin(y * 0.15 - x * 0.06);
                double tiling = glint ? 1.35 : 0.75;
                // At the rim with scale 1 and angle 0, x is 42, so u is 0.5 + 42/78*0.75, about
                // 0.904 before warp; the glint tiling of 1.35 pushes it to about 1.227.
                double u = 0.5 + x / 78 * tiling + warpX;
                double v = 0.5 + y / 78 * tiling + warpY;
                double spec = 0;
                // The argument is 0 at the rim and reaches 1 over the outer 0.025 of the radius,
                // so only the glint layer fades out at the edge.
                double edge = WormholeTimeline.smooth((1 - r) / 0.025);
                int red = glint ? 225 + (int) (30 * spec) : 180 + (int) (60 * spec);
                int green = glint ? 245 : 218 + (int) (32 * spec);
                int alpha = (int) (opacity * (glint
                        ? edge * (150 + 90 * spec) : 255));
                // Clamping scale to at least 0.1 keeps a collapsed portal from dividing by zero.
                double nx = SURFACE_GRADIENT[0] / Math.max(0.1, scale);
                double ny = SURFACE_GRADIENT[1] / Math.max(0.1, scale);
                // For a gradient of (0.3, 0.4) at scale 1, norm is sqrt(1.25), about 1.118, giving
                // a normal near (0.268, 0.358, -0.894).
                double norm = Math.sqrt(1 + nx * nx + ny * ny);
                grid.set(i, j, x, 58.0 + y, z, u, v,
                        red, green, 255, alpha, nx / norm, ny / norm, -1 / norm);
            }
        }
    }

    private static void fillPlume(Grid grid, double age, double amount,
                                  double opacity, boolean glint) {
        // The plume Grid's data array is the mesh's own array, so build fills what Grid.draw later
        // emits.
        grid.plumeMesh.build(age, amount, opacity, glint);
    }

    private static double fract(double v) {
        return v - Math.floor(v);
    }

    private static void spray(VertexConsumer out, PoseStack.Pose pose, double age,
                              double amount, double opacity) {
        double formation = WormholeTimeline.radiusScale(age, -1);
        for (int i = 0; i < 24; i++) {
            // Adding i times the golden ratio's fraction staggers the 24 particles' phases evenly;
            // life cycles from 0 to 1 as age grows.
            double life = fract(age * 0.035 + i * 0.61803398875);
            // fade is 0 at the start and end of each life and 1 halfway, so particles appear and
            // vanish smoothly.
            double fade = Math.pow(Math.sin(Math.PI * life), 2);
            double t = 0.6 + 0.38 * life;
            // Stepping by the golden angle in radians spreads particles around the plume without
            // lining up.
            double angle = i * 2.39996323 + age * 0.045;
            double spread = (1 + life * 3) * amount;
            double x = WormholeMath.plumeX(t, angle, age, amount)
                    + Math.cos(angle) * spread;
            double y = WormholeMath.plumeY(t, angle, age, amount)
                    + Math.sin(angle) * spread;
            double z = WormholeMath.plumeZ(t, angle, age, amount) - life * 3.8 * amount;
            // The particle is pulled toward the point (0, 58, -0.12) by formation, so spray
            // shrinks with the forming horizon.
            x *= formation;
            y = 58.0
                    + (y - 58.0) * formation;
            z = -0.12 + (z + 0.12) * formation;
            // fract(i * 0.371) gives each particle a fixed size factor between 0.3 and 1.0 of
            // amount times formation.
            double size = (0.3 + 0.7 * fract(i * 0.371)) * amount * formation;
            int alpha = (int) (opacity * amount * fade * 180 * formation);
            // Near-invisible particles are skipped; at age 0, particle 0 has life 0, fade 0 and so
            // alpha 0.
            if (alpha < 2) continue;
            // Each particle is two crossed quads 1.7 times taller than wide, one in the xy plane
            // and one in the yz plane, so it reads from several angles.
            direct(out, pose, x - size, y - size * 1.7, z, 0, 1, alpha, 0, 0, -1);
            direct(out, pose, x + size, y - size * 1.7, z, 1, 1, alpha, 0, 0, -1);
            direct(out, pose, x + size, y + size * 1.7, z, 1, 0, alpha, 0, 0, -1);
            direct(out, pose, x - size, y + size * 1.7, z, 0, 0, alpha, 0, 0, -1);
            direct(out, pose, x, y - size * 1.7, z - size, 0, 1, alpha, -1, 0, 0);
            direct(out, pose, x, y - size * 1.7, z + size, 1, 1, alpha, -1, 0, 0);
            direct(out, pose, x, y + size * 1.7, z + size, 1, 0, alpha, -1, 0, 0);
            direct(out, pose, x, y + size * 1.7, z - size, 0, 0, alpha, -1, 0, 0);
        }
    }

    private static void direct(VertexConsumer out, PoseStack.Pose pose, double x,
                               double y, double z, float u, float v, int alpha,
                               float nx, float ny, float nz) {
        // Spray vertices use one fixed tint and full brightness, so only alpha varies per
        // particle.
        out.addVertex(pose, (float) x, (float) y, (float) z)
                .setColor(210, 239, 255, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose, nx, ny, nz);
    }

    private static final class Quality {
        final Grid surface;
        final Grid plume;

        Quality(int sectors, int radial, int rings, int plumeSectors) {
            // The surface grid has radial rows and sector columns; the plume grid gets its own
            // KawooshMesh.
            surface = new Grid(radial, sectors, false);
            plume = new Grid(rings, plumeSectors, true);
        }
    }

    private static final class Grid {
        /**
         * Per vertex: position, uv, red, green, blue, alpha, normal.
         */
        static final int STRIDE = 12;
        final int rows;
        final int cols;
        final double[] angle;
        final double[] sin;
        final double[] cos;
        final float[] data;
        final KawooshMesh plumeMesh;

        Grid(int rows, int cols) {
            this(rows, cols, true);
        }

        Grid(int rows, int cols, boolean plume) {
            this.rows = rows;
            this.cols = cols;
            // There are cols + 1 columns because the last repeats angle TAU at the same position
            // as column 0, closing the ring with its own vertex.
            angle = new double[cols + 1];
            sin = new double[cols + 1];
            cos = new double[cols + 1];
            for (int j = 0; j <= cols; j++) {
                angle[j] = TAU * j / cols;
                sin[j] = Math.sin(angle[j]);
                cos[j] = Math.cos(angle[j]);
            }
            // A plume grid stores no array of its own and uses the mesh's, so its layout is fixed
            // by KawooshMesh.
            plumeMesh = plume ? new KawooshMesh(rows, cols) : null;
            data = plume
                    ? plumeMesh.data()
                    : new float[(rows + 1) * (cols + 1) * STRIDE];
        }

        void set(int i, int j, double x, double y, double z, double u, double v,
                 int r, int g, int b, int alpha, double nx, double ny,
                 double nz) {
            // Vertices are stored row by row; with cols 72, vertex (1, 0) starts at float 73 * 12
            // = 876.
            int k = (i * (cols + 1) + j) * STRIDE;
            data[k] = (float) x;
            data[k + 1] = (float) y;
            data[k + 2] = (float) z;
            data[k + 3] = (float) u;
            data[k + 4] = (float) v;
            data[k + 5] = r;
            data[k + 6] = g;
            data[k + 7] = b;
            // Alpha is clamped here because callers pass opacity-scaled values that are not
            // range-checked.
            data[k + 8] = Math.max(0, Math.min(255, alpha));
            data[k + 9] = (float) nx;
            data[k + 10] = (float) ny;
            data[k + 11] = (float) nz;
        }

        void draw(VertexConsumer out, PoseStack.Pose pose) {
            // Each cell is emitted as one quad in order (i,j), (i,j+1), (i+1,j+1), (i+1,j),
            // matching the QUADS mode of every layer.
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    emit(out, pose, i, j);
                    emit(out, pose, i, j + 1);
                    emit(out, pose, i + 1, j + 1);
                    emit(out, pose, i + 1, j);
                }
            }
        }

        private static int localCoordinate(float v) {
            // Maps -64..64 onto 0..255 and clamps outside it; 0 gives round(127.5) = 128 and 42
            // gives 211.
            return Math.max(0, Math.min(255,
                    Math.round((v + 64) * 255 / 128)));
        }

        void emit(VertexConsumer out, PoseStack.Pose pose, int i, int j) {
            int k = (i * (cols + 1) + j) * STRIDE;
            // Subtracting 58 removes the vertical offset added in fillSurface before encoding, so
            // the portal centre maps to the middle of the range.
            out.addVertex(pose, data[k], data[k + 1], data[k + 2])
                    // Green and blue carry the portal-local x and y.
                    .setColor((int) data[k + 5], localCoordinate(data[k]),
                            localCoordinate(data[k + 1]
                                    - 58.0F),
                            (int) data[k + 8])
                    .setUv(data[k + 3], data[k + 4])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(LightTexture.FULL_BRIGHT)
                    .setNormal(pose, data[k + 9], data[k + 10], data[k + 11]);
        }
    }
}
