/*
 * Builds and draws the Thor's Hammer pillar from a triangle mesh read once from a JSON resource
 * when the class initializes. Each triangle becomes 15 floats: corner coordinates at 0 to 8,
 * material RGB at 9 to 11, and a unit face normal at 12 to 14. The render method centers the mesh
 * on the block, turns it to the block's horizontal facing, and emits every triangle through a
 * quad-based buffer. It leaves the caller's pose stack as it found it.
 */
package com.welbelix.sgjourney_mobs.client.render;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Renders the Thor's Hammer pillar from a triangle mesh loaded out of a JSON resource. */
public final class ThorsHammerPillarRenderer {
    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath(
            "sgjourney_mobs", "textures/block/thors_hammer_white.png");
    /**
     * Loaded in the static initializer, so a load failure surfaces as an initialization error the
     * first time the class is used.
     */
    private static final float[][] TRIANGLES = load();

    private ThorsHammerPillarRenderer() {}

    private static float[][] load() {
        try (var stream = ThorsHammerPillarRenderer.class.getResourceAsStream(
                "/assets/sgjourney_mobs/models/mesh/thors_hammer_pillar.json")) {
            if (stream == null) throw new IOException("Missing Thor's Hammer mesh");
            var root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            var vertices = root.getAsJsonArray("vertices");
            var triangles = root.getAsJsonArray("triangles");
            var materials = root.getAsJsonArray("materials");
            var colors = root.getAsJsonObject("material_colors");
            var result = new float[triangles.size()][15];
            for (int index = 0; index < triangles.size(); index++) {
                var triangle = result[index];
                for (int corner = 0; corner < 3; corner++) {
                    // Each triangle entry holds three indices into the shared vertex list; the
                    // indexed vertex's first three numbers are copied as x, y, z.
                    var vertex = vertices.get(triangles.get(index).getAsJsonArray().get(corner).getAsInt()).getAsJsonArray();
                    for (int axis = 0; axis < 3; axis++) triangle[corner * 3 + axis] = vertex.get(axis).getAsFloat();
                }
                // The triangle's material name at the same index selects an RGB triple from
                // material_colors. The triple is stored as floats and cast back to int when drawn.
                var color = colors.getAsJsonArray(materials.get(index).getAsString());
                for (int channel = 0; channel < 3; channel++) triangle[9 + channel] = color.get(channel).getAsInt();
                // Edges from the first corner to the second and third; their cross product is the
                // face normal. Corners (0,0,0), (1,0,0), (0,1,0) give edges (1,0,0) and (0,1,0)
                // and normal (0,0,1).
                float ax = triangle[3] - triangle[0], ay = triangle[4] - triangle[1], az = triangle[5] - triangle[2];
                float bx = triangle[6] - triangle[0], by = triangle[7] - triangle[1], bz = triangle[8] - triangle[2];
                float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
                float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                // A zero-area triangle has a zero-length cross product; dividing would give NaN,
                // so its normal stays at the array's default zeros.
                if (length > 0) {
                    triangle[12] = nx / length; triangle[13] = ny / length; triangle[14] = nz / length;
                }
            }
            return result;
        } catch (IOException | RuntimeException exception) {
            throw new IllegalStateException("Unable to load Thor's Hammer pillar", exception);
        }
    }

    public static void render(BlockState state, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.pushPose();
        // Puts the mesh origin at the horizontal center of the block's bottom face, so the
        // rotation below spins the pillar about its own axis.
        pose.translate(.5, 0, .5);
        var facing = state.getValue(HorizontalDirectionalBlock.FACING);
        float rotation = switch (facing) {
            case NORTH -> 180f;
            case EAST -> 90f;
            case WEST -> -90f;
            default -> 0f;
        };
        pose.mulPose(Axis.YP.rotationDegrees(rotation));
        // Every vertex uses UV 0.5, 0.5, so each face samples one point of the texture and its
        // shade comes from the vertex color.
        var writer = buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE));
        var matrix = pose.last();
        for (var triangle : TRIANGLES) {
            // Quads are emitted with the last corner repeated to draw each triangle.
            for (int corner = 0; corner < 4; corner++) {
                // Corners 0 to 3 map to offsets 0, 3, 6, 6, so the third corner is sent twice and
                // the four-vertex quad collapses to the triangle.
                int actual = Math.min(corner, 2) * 3;
                writer.addVertex(matrix, triangle[actual], triangle[actual + 1], triangle[actual + 2])
                        .setColor((int) triangle[9], (int) triangle[10], (int) triangle[11], 255)
                        .setUv(.5f, .5f)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(matrix, triangle[12], triangle[13], triangle[14]);
            }
        }
        pose.popPose();
    }
}
