/*
 * Loads named gate meshes from JSON resources into groups of flat float arrays, eight floats per
 * vertex and 32 per quad. Each name's geometry is cached once in SHARED, together with mid and far
 * reductions that are built by GateLod the first time they are requested. An instance's select
 * points its groups field at the shared map for a level. invalidate empties the cache and bumps
 * the revision, so the next select reloads from resources.
 */
package com.welbelix.wayfarer.client;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/** Gate geometry loaded from JSON, shared per mesh name with lazily reduced levels of detail. */
final class GateMesh {

    /** Bumped on invalidation so renderers can detect replaced geometry. */
    private static int revision;
    static int revision() { return revision; }
    private final String name;
    private static final Map<String, Variants> SHARED = new HashMap<>();
    /**
     * Replaced wholesale by select; it refers to a shared unmodifiable map and is not copied.
     */
    Map<String, float[]> groups;

    private static final class Variants {
        final Map<String, float[]> full;
        Map<String, float[]> mid, far;
        Variants(Map<String, float[]> full) { this.full = full; }
        /**
         * Level 0 returns the loaded geometry. Level 1 snaps to 0.5 and any other level snaps to
         * 1.0, each reduction built once and then reused.
         */
        Map<String, float[]> select(int lod) {
            if (lod == 0) return full;
            if (lod == 1) return mid == null ? mid = reduce(full, .5F) : mid;
            return far == null ? far = reduce(full, 1F) : far;
        }
    }

    GateMesh() { this("wayfarer"); }

    GateMesh(String name) {
        this.name = name;
        // Loads eagerly, so a missing or malformed mesh fails as the instance is created.
        select(0);
    }

    void select(int lod) {
        // Meshes are loaded on first use per name. Instances created before an invalidate keep
        // their old map until they call select again.
        groups = SHARED.computeIfAbsent(name, n -> new Variants(load(n))).select(lod);
    }

    /** Drops the shared meshes so they are loaded again on next use. */
    static void invalidate() {
        SHARED.clear();
        revision++;
    }

    private static Map<String, float[]> reduce(Map<String, float[]> full, float step) {
        Map<String, float[]> reduced = new LinkedHashMap<>();
        // Detail groups keep the very same array, so GateGpuCache, which keys by array identity,
        // reuses one buffer for them at every level.
        full.forEach((key, vertices) -> reduced.put(key,
            GateLod.detail(key) ? vertices : GateLod.simplify(vertices, step)));
        return Collections.unmodifiableMap(reduced);
    }

    private static Map<String, float[]> load(String name) {
        try (InputStream stream = Minecraft.getInstance().getResourceManager()
            .getResourceOrThrow(ResourceLocation.fromNamespaceAndPath("wayfarer",
                "models/gate/" + name + ".mesh.json")).open();
             InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return read(reader, name);
        } catch (Exception error) {
            // Any read or parse failure, including a missing resource, is wrapped with the mesh
            // name.
            throw new IllegalStateException("Cannot load gate mesh " + name, error);
        }
    }

    /** Reads each group into a flat float array without boxing every component. */
    static Map<String, float[]> read(Reader source, String name) throws IOException {
        // Expects an object that maps group names to arrays of numbers. nextString also accepts
        // numeric tokens, so each number is parsed directly into a float.
        JsonReader reader = new JsonReader(source);
        Map<String, float[]> result = new LinkedHashMap<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String group = reader.nextName();
            int count = 0;
            float[] vertices = new float[256];
            reader.beginArray();
            while (reader.hasNext()) {
                // The array doubles when full, from 256 floats to 512 and so on, and is trimmed to
                // its exact length after the group ends.
                if (count == vertices.length) vertices = Arrays.copyOf(vertices, vertices.length * 2);
                vertices[count++] = Float.parseFloat(reader.nextString());
            }
            reader.endArray();
            // Rejects a group that does not hold whole quads, since simplification and uploading
            // both step through 32-float quads.
            if (count % 32 != 0) throw new IllegalStateException(
                "Incomplete quad in " + group + " of " + name);
            result.put(group, Arrays.copyOf(vertices, count));
        }
        reader.endObject();
        return Collections.unmodifiableMap(result);
    }
}
