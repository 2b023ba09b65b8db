/*
 * Parses an OBJ resource into float arrays grouped by group and then by material, and draws them
 * as quads through a VertexConsumer under the current PoseStack pose. load and preload parse a
 * path once and keep the mesh in a static concurrent cache keyed by ResourceLocation until
 * clearCache empties it. Parsing fans each face into triangles, fills in missing normals from the
 * triangle's own geometry, and stores every triangle as a quad whose last vertex is repeated. The
 * render methods skip unknown group names; the double-sided variants emit each quad a second time
 * with reversed winding and negated normals.
 */
package com.welbelix.sgjourney_mobs.client.render.obj;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Vector3f;

/**
 * Parses a simple OBJ file into vertex data with per-material grouping and can render it
 * as quads into a VertexConsumer using the current PoseStack transform.
 *
 * Materials are extracted from usemtl directives during parsing and preserved in the mesh
 * structure, enabling per-material texture and render-type rendering.
 */
public final class ObjMesh {

    /**
     * Floats per vertex: position xyz at 0-2, UV at 3-4 and normal xyz at 5-7. Both append and
     * draw depend on this layout.
     */
    private static final int STRIDE = 8;
    /**
     * A stored quad is four vertices, or 32 floats, so the reverse pass steps by this to visit
     * each quad once.
     */
    private static final int QUAD_STRIDE = STRIDE * 4;
    /**
     * computeIfAbsent parses each path at most once while its entry is present. A parse that
     * throws leaves no entry, so the next request tries again.
     */
    private static final Map<ResourceLocation, ObjMesh> CACHE = new ConcurrentHashMap<>();

    // group name -> material name -> interleaved float buffer
    private final Map<String, Map<String, float[]>> groups;

    private ObjMesh(Map<String, Map<String, float[]>> groups) {
        this.groups = groups;
    }

    public static ObjMesh load(ResourceLocation path) {
        // Uses the client's resource manager. A missing or malformed file surfaces as the
        // RuntimeException from parse.
        return CACHE.computeIfAbsent(path, key -> parse(Minecraft.getInstance().getResourceManager(), key));
    }

    /**
     * Drops every cached mesh, so the next load or preload reads its file again.
     */
    public static void clearCache() {
        CACHE.clear();
    }

    /**
     * Same caching as load, but with a caller-supplied ResourceManager; a path that is already
     * cached is not parsed again.
     */
    public static void preload(ResourceManager resourceManager, ResourceLocation path) {
        CACHE.computeIfAbsent(path, key -> parse(resourceManager, key));
    }

    private static ObjMesh parse(ResourceManager resourceManager, ResourceLocation path) {
        Map<String, Map<String, FloatBuilder>> builders = new LinkedHashMap<>();
        List<V> positions = new ArrayList<>();
        List<VT> textureCoords = new ArrayList<>();
        List<VN> normals = new ArrayList<>();
        // Faces that appear before any o/g or usemtl line fall into a group and a material both
        // named "default".
        String currentGroup = "default";
        String currentMaterial = "default";

        try {
            Resource resource = resourceManager.getResourceOrThrow(path);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(resource.open(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // Lines that match none of the branches below, such as mtllib or s, are
                    // ignored.
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    if (line.startsWith("o ") || line.startsWith("g ")) {
                        // An o or g line switches the current group and registers it even if no
                        // faces follow. Such a group is listed by getGroupNames and reports no
                        // materials.
                        currentGroup = line.substring(2).trim();
                        if (currentGroup.isEmpty()) {
                            currentGroup = "default";
                        }
                        builders.computeIfAbsent(currentGroup, key -> new LinkedHashMap<>());
                    } else if (line.startsWith("usemtl ")) {
                        // The current material carries over across group changes; only another
                        // usemtl line replaces it.
                        currentMaterial = line.substring(7).trim();
                        if (currentMaterial.isEmpty()) {
                            currentMaterial = "default";
                        }
                    } else if (line.startsWith("v ")) {
                        String[] parts = line.split("\\s+");
                        positions.add(new V(
                                Float.parseFloat(parts[1]),
                                Float.parseFloat(parts[2]),
                                Float.parseFloat(parts[3])));
                    } else if (line.startsWith("vt ")) {
                        String[] parts = line.split("\\s+");
                        // V is flipped because OBJ puts the texture origin at the bottom while
                        // Minecraft samples from the top. For example, vt 0.2 0.25 is stored as u
                        // 0.2, v 0.75.
                        textureCoords.add(new VT(
                                Float.parseFloat(parts[1]),
                                1.0f - Float.parseFloat(parts[2])));
                    } else if (line.startsWith("vn ")) {
                        String[] parts = line.split("\\s+");
                        normals.add(new VN(
                                Float.parseFloat(parts[1]),
                                Float.parseFloat(parts[2]),
                                Float.parseFloat(parts[3])));
                    } else if (line.startsWith("f ")) {
                        String[] parts = line.split("\\s+");
                        FloatBuilder target = builders
                                .computeIfAbsent(currentGroup, key -> new LinkedHashMap<>())
                                .computeIfAbsent(currentMaterial, key -> new FloatBuilder());

                        // A face with n vertices yields n-2 triangles fanned from the first
                        // vertex: f 1 2 3 4 gives (1,2,3) and (1,3,4). A face with fewer than
                        // three vertices adds nothing.
                        Vert first = parseVert(parts[1], positions, textureCoords, normals);
                        for (int i = 2; i < parts.length - 1; i++) {
                            Vert second = first;
                            Vert third = parseVert(parts[i], positions, textureCoords, normals);
                            Vert fourth = parseVert(parts[i + 1], positions, textureCoords, normals);

                            // The face normal only replaces vertex normals that are missing or
                            // zero. Explicit vn normals are kept, so one triangle can mix supplied
                            // and generated normals.
                            VN generated = makeNormal(second.pos(), third.pos(), fourth.pos());
                            second = withNormal(second, generated);
                            third = withNormal(third, generated);
                            fourth = withNormal(fourth, generated);

                            // each fan triangle is stored as a quad with its last vertex repeated
                            append(target, second);
                            append(target, third);
                            append(target, fourth);
                            append(target, fourth);
                        }
                    }
                }
            }
        } catch (Exception exception) {
            // Any failure is wrapped with the path: a missing resource, a bad number, or an index
            // or field out of range.
            throw new RuntimeException("Failed to load OBJ model: " + path, exception);
        }

        // Each builder is trimmed to an exact-length array, and the maps are wrapped in
        // unmodifiable copies, so the cached mesh cannot be changed through the maps later.
        Map<String, Map<String, float[]>> packedGroups = new LinkedHashMap<>();
        for (var groupEntry : builders.entrySet()) {
            Map<String, float[]> materialMap = new LinkedHashMap<>();
            for (var matEntry : groupEntry.getValue().entrySet()) {
                materialMap.put(matEntry.getKey(), matEntry.getValue().toArray());
            }
            packedGroups.put(groupEntry.getKey(), Map.copyOf(materialMap));
        }

        return new ObjMesh(Map.copyOf(packedGroups));
    }

    public Set<String> getGroupNames() {
        return groups.keySet();
    }

    public Set<String> getMaterialsForGroup(String groupName) {
        Map<String, float[]> mats = groups.get(groupName);
        // Returns an empty set for unknown groups and for groups that have no faces.
        return (mats == null || mats.isEmpty()) ? Set.of() : mats.keySet();
    }

    public void renderGroupMaterialAsQuads(PoseStack poseStack, VertexConsumer buffer,
                                            String groupName, String materialName,
                                            int packedLight, int red, int green, int blue, int alpha) {
        Map<String, float[]> mats = groups.get(groupName);
        if (mats == null) return;
        // mats.get returns null when the group lacks that material, and renderPacked then draws
        // nothing. Only the front faces are drawn.
        renderPacked(poseStack.last(), buffer, mats.get(materialName), packedLight, red, green, blue, alpha, false);
    }

    public void renderAllAsQuads(PoseStack poseStack, VertexConsumer buffer, int packedLight,
                                 int red, int green, int blue, int alpha) {
        // The pose is read once because every group is drawn with the same transform.
        PoseStack.Pose pose = poseStack.last();
        for (Map<String, float[]> mats : groups.values()) {
            renderMaterials(pose, buffer, mats, packedLight, red, green, blue, alpha, false);
        }
    }

    public void renderGroupsAsQuads(PoseStack poseStack, VertexConsumer buffer,
                                    List<String> groupNames, int packedLight, int red, int green, int blue, int alpha) {
        for (String groupName : groupNames) {
            renderGroupAsQuads(poseStack, buffer, groupName, packedLight, red, green, blue, alpha);
        }
    }

    public void renderGroupAsQuads(PoseStack poseStack, VertexConsumer buffer, String groupName,
                                   int packedLight, int red, int green, int blue, int alpha) {
        Map<String, float[]> mats = groups.get(groupName);
        if (mats == null) return;
        renderMaterials(poseStack.last(), buffer, mats, packedLight, red, green, blue, alpha, false);
    }

    public void renderAllDoubleSidedAsQuads(PoseStack poseStack, VertexConsumer buffer, int packedLight,
                                             int red, int green, int blue, int alpha) {
        // Each group gets its front pass and then its back pass before the next group is drawn.
        for (String groupName : groups.keySet()) {
            renderGroupDoubleSidedAsQuads(poseStack, buffer, groupName, packedLight, red, green, blue, alpha);
        }
    }

    public void renderGroupsDoubleSidedAsQuads(PoseStack poseStack, VertexConsumer buffer,
                                               List<String> groupNames, int packedLight, int red, int green, int blue, int alpha) {
        for (String groupName : groupNames) {
            renderGroupDoubleSidedAsQuads(poseStack, buffer, groupName, packedLight, red, green, blue, alpha);
        }
    }

    public void renderGroupDoubleSidedAsQuads(PoseStack poseStack, VertexConsumer buffer, String groupName,
                                              int packedLight, int red, int green, int blue, int alpha) {
        Map<String, float[]> mats = groups.get(groupName);
        if (mats == null) return;
        PoseStack.Pose pose = poseStack.last();
        renderMaterials(pose, buffer, mats, packedLight, red, green, blue, alpha, false);
        // The second pass re-emits every quad mirrored, so the faces also show from behind when
        // back-face culling is on.
        renderMaterials(pose, buffer, mats, packedLight, red, green, blue, alpha, true);
    }

    private static void renderMaterials(PoseStack.Pose pose, VertexConsumer buffer,
                                         Map<String, float[]> materials, int packedLight,
                                         int red, int green, int blue, int alpha, boolean reverse) {
        for (float[] data : materials.values()) {
            renderPacked(pose, buffer, data, packedLight, red, green, blue, alpha, reverse);
        }
    }

    private static void renderPacked(PoseStack.Pose pose, VertexConsumer buffer, float[] data,
                                      int packedLight, int red, int green, int blue, int alpha, boolean reverse) {
        if (data == null || data.length == 0) return;

        if (!reverse) {
            // Vertices are emitted in stored order, and each triangle already takes four slots, so
            // the consumer always receives whole quads.
            for (int i = 0; i < data.length; i += STRIDE) {
                draw(buffer, pose, data, i, packedLight, red, green, blue, alpha, false);
            }
            return;
        }

        // back faces: reversed winding (third, second, first, first) with flipped normals
        for (int i = 0; i < data.length; i += QUAD_STRIDE) {
            // For a quad stored as (A,B,C,C), the offsets i+16, i+8, i, i produce (C,B,A,A). The
            // result is still a quad with a repeated vertex, now wound the other way.
            draw(buffer, pose, data, i + STRIDE * 2, packedLight, red, green, blue, alpha, true);
            draw(buffer, pose, data, i + STRIDE, packedLight, red, green, blue, alpha, true);
            draw(buffer, pose, data, i, packedLight, red, green, blue, alpha, true);
            draw(buffer, pose, data, i, packedLight, red, green, blue, alpha, true);
        }
    }

    private static void draw(VertexConsumer buffer, PoseStack.Pose pose, float[] data, int offset,
                             int packedLight, int red, int green, int blue, int alpha, boolean reverse) {
        // Negating the normal in the back pass makes the mirrored faces light as if they faced
        // away from the front.
        float nx = reverse ? -data[offset + 5] : data[offset + 5];
        float ny = reverse ? -data[offset + 6] : data[offset + 6];
        float nz = reverse ? -data[offset + 7] : data[offset + 7];
        // The pose overloads transform the position and normal. Colour, overlay and light are the
        // same for every vertex of the call.
        buffer.addVertex(pose, data[offset], data[offset + 1], data[offset + 2])
                .setColor(red, green, blue, alpha)
                .setUv(data[offset + 3], data[offset + 4])
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(pose, nx, ny, nz);
    }

    /**
     * The push order must match the STRIDE layout that draw reads back.
     */
    private static void append(FloatBuilder target, Vert vert) {
        target.add(vert.pos().x());
        target.add(vert.pos().y());
        target.add(vert.pos().z());
        target.add(vert.uv().u());
        target.add(vert.uv().v());
        target.add(vert.normal().x());
        target.add(vert.normal().y());
        target.add(vert.normal().z());
    }

    private static Vert withNormal(Vert vertex, VN generated) {
        return isZero(vertex.normal()) ? new Vert(vertex.pos(), vertex.uv(), generated) : vertex;
    }

    private static Vert parseVert(String token, List<V> positions, List<VT> textureCoords, List<VN> normals) {
        // The -1 limit keeps empty fields, so "3//5" splits into "3", "" and "5", and the empty UV
        // field is recognised.
        String[] parts = token.split("/", -1);
        int posIndex = resolveIndex(Integer.parseInt(parts[0]), positions.size());
        // A missing UV defaults to the texture centre (0.5, 0.5). A missing normal becomes the
        // zero vector, which withNormal later replaces.
        int uvIndex = parts.length > 1 && !parts[1].isEmpty() ? resolveIndex(Integer.parseInt(parts[1]), textureCoords.size()) : -1;
        int normalIndex = parts.length > 2 && !parts[2].isEmpty() ? resolveIndex(Integer.parseInt(parts[2]), normals.size()) : -1;
        return new Vert(
                positions.get(posIndex),
                uvIndex >= 0 ? textureCoords.get(uvIndex) : new VT(0.5f, 0.5f),
                normalIndex >= 0 ? normals.get(normalIndex) : new VN(0.0f, 0.0f, 0.0f));
    }

    private static int resolveIndex(int token, int size) {
        // OBJ indices start at 1, and negative indices count back from the end of the list read so
        // far. With 10 positions, 3 resolves to 2 and -1 resolves to 9. An index of 0 resolves to
        // size, so the following get throws and the load fails.
        return token > 0 ? token - 1 : size + token;
    }

    private static boolean isZero(VN normal) {
        return normal.x() == 0.0f && normal.y() == 0.0f && normal.z() == 0.0f;
    }

    /**
     * Computes the cross product (b-a)×(c-a): for a=(0,0,0), b=(1,0,0) and c=(0,1,0) it gives
     * (0,0,1), so counter-clockwise winding points toward the viewer. Collinear or coincident
     * points give a near-zero vector, with squared length at most 1e-6, and fall back to straight
     * up (0,1,0).
     */
    private static VN makeNormal(V a, V b, V c) {
        Vector3f ab = new Vector3f(b.x() - a.x(), b.y() - a.y(), b.z() - a.z());
        Vector3f ac = new Vector3f(c.x() - a.x(), c.y() - a.y(), c.z() - a.z());
        Vector3f normal = ab.cross(ac);
        if (normal.lengthSquared() > 1.0e-6f) {
            normal.normalize();
        } else {
            normal.set(0.0f, 1.0f, 0.0f);
        }
        return new VN(normal.x(), normal.y(), normal.z());
    }

    /**
     * A growable float list that starts at 256 slots and doubles when full. toArray returns an
     * exact-length copy of the filled part.
     */
    private static final class FloatBuilder {
        private float[] values = new float[256];
        private int size;

        void add(float value) {
            if (size == values.length) {
                float[] expanded = new float[values.length * 2];
                System.arraycopy(values, 0, expanded, 0, values.length);
                values = expanded;
            }
            values[size++] = value;
        }

        float[] toArray() {
            float[] result = new float[size];
            System.arraycopy(values, 0, result, 0, size);
            return result;
        }
    }

    private record V(float x, float y, float z) {}
    private record VT(float u, float v) {}
    private record VN(float x, float y, float z) {}
    private record Vert(V pos, VT uv, VN normal) {}
}
