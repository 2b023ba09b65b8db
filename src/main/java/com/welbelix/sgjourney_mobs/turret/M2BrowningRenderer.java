/*
 * Draws the M2 turret from a JSON quad mesh in the mod's resources, parsed once when the class
 * loads. Faces are split into base, yaw and pitch groups. The base turns with the block's facing,
 * the yaw group with the entity's yaw, and the pitch group additionally tilts about a fixed pivot
 * height. Every vertex samples one texture whose width is divided into eight material strips. All
 * transforms sit inside an outer pose push and pop, so nothing leaks to later renderers.
 */
package com.welbelix.sgjourney_mobs.turret;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.AABB;

public final class M2BrowningRenderer implements BlockEntityRenderer<StaffCannonEntity> {
    private static final ResourceLocation TEXTURE = TurretRegistration.id("textures/turret/m2_browning_turret.png");
    /**
     * List order is the strip order in the texture: index n covers u from n/8 to (n+1)/8. A name
     * missing from the list yields indexOf -1, which groupFaces rejects.
     */
    private static final List<String> MATERIALS = List.of("metal", "edge", "olive", "rubber", "brass", "copper", "black", "marking");
    /**
     * FACES must stay above GROUPS, because static initializers run in textual order and
     * groupFaces reads FACES.
     */
    private static final List<Face> FACES = load();
    private static final Map<String, List<Face>> GROUPS = groupFaces();

    /**
     * Buckets each face by group name in a LinkedHashMap, so render always walks base, yaw, then
     * pitch. A face with an unknown group or material fails class loading outright. Each bucket is
     * then replaced by an immutable copy.
     */
    private static Map<String, List<Face>> groupFaces() {
        Map<String, List<Face>> out = new LinkedHashMap<>();
        for (String name : List.of("base", "yaw", "pitch")) out.put(name, new ArrayList<>());
        for (Face face : FACES) {
            List<Face> group = out.get(face.group);
            if (group == null || face.material < 0) {
                throw new IllegalStateException("Invalid M2 model group/material");
            }
            group.add(face);
        }
        out.replaceAll((key, faces) -> List.copyOf(faces));
        return Collections.unmodifiableMap(out);
    }

    public M2BrowningRenderer(BlockEntityRendererProvider.Context ignored) {}

    /**
     * Reads the "quads" array. Each quad has four xyz vertices under "v", optional per-vertex
     * "uv", a material name and a group name. A missing key, a wrong JSON type or an I/O problem
     * is rethrown as IllegalStateException.
     */
    private static List<Face> load() {
        try (InputStream in = M2BrowningRenderer.class.getResourceAsStream(
                "/assets/sgjourney_mobs/models/mesh/m2_browning_turret.json")) {
            if (in == null) throw new IOException("Missing cannon mesh");
            JsonObject mesh = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            List<Face> faces = new ArrayList<>();
            for (JsonElement element : mesh.getAsJsonArray("quads")) {
                JsonObject q = element.getAsJsonObject();
                float[][] v = new float[4][3];
                for (int i = 0; i < 4; i++) for (int j = 0; j < 3; j++) {
                    v[i][j] = q.getAsJsonArray("v").get(i).getAsJsonArray().get(j).getAsFloat();
                }
                // Default UVs stretch the quad over its whole material strip, corner by corner in
                // vertex order.
                float[][] uv = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
                if (q.has("uv")) {
                    for (int i = 0; i < 4; i++) for (int j = 0; j < 2; j++) {
                        uv[i][j] = q.getAsJsonArray("uv").get(i).getAsJsonArray().get(j).getAsFloat();
                    }
                }
                // The normal is the cross product of edges v0→v1 and v0→v2, then normalised. For
                // example, v0=(0,0,0), v1=(1,0,0), v2=(1,1,0) give a=(1,0,0) and b=(1,1,0), so
                // n=(0,0,1) with len 1.
                float ax = v[1][0] - v[0][0], ay = v[1][1] - v[0][1], az = v[1][2] - v[0][2];
                float bx = v[2][0] - v[0][0], by = v[2][1] - v[0][1], bz = v[2][2] - v[0][2];
                float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
                float len = (float)Math.sqrt(nx * nx + ny * ny + nz * nz);
                // Skip degenerate quads with no usable normal.
                if (len < 1.0E-7) continue;
                faces.add(new Face(v, uv, MATERIALS.indexOf(q.get("material").getAsString()),
                        q.get("group").getAsString(), nx / len, ny / len, nz / len));
            }
            return List.copyOf(faces);
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Unable to load M2 Browning mesh", e);
        }
    }

    @Override public void render(
            StaffCannonEntity d, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        pose.pushPose();
        // Moves the origin to the block's horizontal centre so rotations turn the model about that
        // axis; mesh x and z are therefore centred on zero.
        pose.translate(0.5D, 0.0D, 0.5D);
        VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        for (Map.Entry<String, List<Face>> entry : GROUPS.entrySet()) {
            String group = entry.getKey();
            pose.pushPose();
            if (group.equals("base")) {
                Direction facing = d.getBlockState().getValue(HorizontalDirectionalBlock.FACING);
                pose.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
            } else {
                // The yaw and pitch groups ignore the block's facing, so d.yaw is applied as an
                // absolute angle, not relative to the base.
                pose.mulPose(Axis.YP.rotationDegrees(-d.yaw));
                if (group.equals("pitch")) {
                    // Pitch pivots around the barrel's trunnion height.
                    pose.translate(0.0D, StaffCannonEntity.PIVOT_Y, 0.0D);
                    // Translating up, rotating and translating back makes the tilt pivot at
                    // PIVOT_Y rather than at the block floor.
                    pose.mulPose(Axis.XP.rotationDegrees(d.pitch));
                    pose.translate(0.0D, -StaffCannonEntity.PIVOT_Y, 0.0D);
                }
            }
            for (Face f : entry.getValue()) for (int i = 0; i < 4; i++) {
                // Each material occupies one of eight horizontal atlas strips, inset slightly against bleeding.
                float u = (f.material + 0.015F + f.uv[i][0] * 0.970F) / 8.0F;
                float v = 0.015F + f.uv[i][1] * 0.970F;
                // The white vertex colour leaves the texture unchanged. The incoming light is
                // applied to every vertex, and the normal is transformed by the current pose.
                out.addVertex(pose.last(), f.v[i][0], f.v[i][1], f.v[i][2]).setColor(255, 255, 255, 255)
                        .setUv(u, v)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(pose.last(), f.nx, f.ny, f.nz);
            }
            // Popping here makes the next group's rotation start again from the block-centred
            // frame instead of stacking on this group's.
            pose.popPose();
        }
        pose.popPose();
    }

    /**
     * Culling is left to getRenderBoundingBox below.
     */
    @Override public boolean shouldRenderOffScreen(StaffCannonEntity device) { return false; }

    @Override public AABB getRenderBoundingBox(StaffCannonEntity d) {
        // AABB(pos) spans one cell; inflating by 2 gives -2..3 on every axis, and extending upward
        // by 1 makes y -2..4 relative to the block, which covers the 3×3, two-tall footprint.
        return new AABB(d.getBlockPos()).inflate(2.0D).expandTowards(0.0D, 1.0D, 0.0D);
    }

    /**
     * Holds per-vertex positions and UVs, the material strip index, the group name and the unit
     * normal.
     */
    private record Face(float[][] v, float[][] uv, int material, String group, float nx, float ny, float nz) {}
}
