/*
 * Parses Wavefront OBJ text into a flat triangle list, scaling it to a radius of 2.5 around the z
 * axis and lifting it just off z = 0, or builds a flat 64-segment disc with fallback(). Both paths
 * end in the private constructor, which groups vertices that share the same position array into
 * distinct sample points. It also gives each vertex a slot into the parallel samples and alphas
 * arrays, so one alpha value per source point covers every triangle corner that uses it.
 */
package com.welbelix.wayfarer.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

final class ShieldObjMesh {
    /**
     * The position array is shared by identity between all vertices built from the same source
     * point, and the constructor relies on that sharing.
     */
    record Vertex(float[] position, float u, float v, float nx, float ny, float nz) {}
    record Ref(int p, int uv, int normal) {}

    final List<Vertex> vertices;
    final float[][] samples; // distinct source points
    /**
     * Each entry is an index into samples and alphas.
     */
    final int[] alphaSlots; // indexed parallel to vertices
    /**
     * One value per sample, starting at zero; nothing in this class writes to it afterwards.
     */
    final float[] alphas;

    private ShieldObjMesh(List<Vertex> vertices) {
        this.vertices = List.copyOf(vertices);
        alphaSlots = new int[vertices.size()];
        // Matching by identity rather than by contents means only vertices holding the same array
        // instance merge. Two separate arrays with equal coordinates stay two samples.
        IdentityHashMap<float[], Integer> ids = new IdentityHashMap<>();
        ArrayList<float[]> points = new ArrayList<>();
        for (int i = 0; i < vertices.size(); i++) {
            float[] p = vertices.get(i).position();
            Integer id = ids.get(p);
            if (id == null) {
                id = points.size();
                points.add(p);
                ids.put(p, id);
            }
            alphaSlots[i] = id;
        }
        samples = points.toArray(float[][]::new);
        alphas = new float[samples.length];
    }

    static ShieldObjMesh read(Reader source) throws IOException {
        ArrayList<float[]> positions = new ArrayList<>();
        ArrayList<float[]> uvs = new ArrayList<>();
        ArrayList<float[]> normals = new ArrayList<>();
        ArrayList<List<Ref>> faces = new ArrayList<>();
        // Slot 0 of each list is a placeholder so OBJ's 1-based indices can be used directly; the
        // uv and normal placeholders are the defaults for face references that omit them.
        positions.add(new float[3]);
        uvs.add(new float[] { .5f, .5f });
        normals.add(new float[] { 0, 0, 1 });

        try (BufferedReader reader = new BufferedReader(source)) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Everything after '#' is a comment and is dropped before splitting.
                int hash = line.indexOf('#');
                if (hash >= 0) line = line.substring(0, hash);
                line = line.trim();
                if (line.isEmpty()) continue;
                String[] parts = line.split("\\s+");
                switch (parts[0]) {
                    case "v" -> positions.add(new float[] { Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3]) });
                    // V is flipped, so a file value of 0.25 is stored as 0.75.
                    case "vt" -> uvs.add(new float[] { Float.parseFloat(parts[1]), 1 - Float.parseFloat(parts[2]) });
                    case "vn" -> {
                        float x = Float.parseFloat(parts[1]), y = Float.parseFloat(parts[2]), z = Float.parseFloat(parts[3]);
                        float len = (float) Math.sqrt(x * x + y * y + z * z);
                        // Normals are stored at unit length, and a zero-length normal becomes +z
                        // instead of dividing by zero.
                        normals.add(len == 0 ? new float[] { 0, 0, 1 } : new float[] { x / len, y / len, z / len });
                    }
                    case "f" -> {
                        ArrayList<Ref> face = new ArrayList<>();
                        for (int i = 1; i < parts.length; i++) {
                            // The -1 limit keeps empty fields, so "3//2" gives ["3", "", "2"] and
                            // its uv falls back to slot 0.
                            String[] refs = parts[i].split("/", -1);
                            face.add(new Ref(
                                    index(refs[0], positions.size()),
                                    refs.length > 1 && !refs[1].isEmpty() ? index(refs[1], uvs.size()) : 0,
                                    refs.length > 2 && !refs[2].isEmpty() ? index(refs[2], normals.size()) : 0));
                        }
                        // Faces with fewer than three references cannot form a triangle and are
                        // rejected.
                        if (face.size() < 3) throw new IOException("Shield face has fewer than three vertices");
                        faces.add(face);
                    }
                }
            }
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            // Short lines such as "v 1 2" and unparsable numbers, including those passed to
            // index(), surface here as IOException.
            throw new IOException("Invalid shield OBJ data", e);
        }
        // A size of 1 means only the placeholder position exists.
        if (positions.size() < 2 || faces.isEmpty()) throw new IOException("Empty shield OBJ");
        double radius = 0;
        float minZ = Float.POSITIVE_INFINITY;
        // The loop starts at 1 to skip the placeholder; the radius is the largest distance from
        // the z axis in the XY plane.
        for (int i = 1; i < positions.size(); i++) {
            float[] p = positions.get(i);
            for (float c : p) if (!Float.isFinite(c)) throw new IOException("Non-finite shield vertex");
            radius = Math.max(radius, Math.hypot(p[0], p[1]));
            minZ = Math.min(minZ, p[2]);
        }
        // Zero here means every vertex lies on the z axis.
        if (radius <= 0) throw new IOException("Shield OBJ has no radius");
        // Normalize to a radius of 2.5 and rest the back face slightly in front of z = 0.
        float scale = (float) (2.5 / radius);
        for (int i = 1; i < positions.size(); i++) {
            float[] p = positions.get(i);
            p[0] *= scale; p[1] *= scale;
            // For example, with radius 10 the scale is 0.25, and a vertex (10, 0, 4) with minZ 2
            // becomes (2.5, 0, 0.53125). The arrays are changed in place.
            p[2] = (p[2] - minZ) * scale + .5f / 16;
        }
        ArrayList<Vertex> out = new ArrayList<>();
        try {
            // Each face is fan-triangulated from its first corner, so a quad a,b,c,d becomes a,b,c
            // and a,c,d.
            for (List<Ref> f : faces)
                for (int i = 1; i + 1 < f.size(); i++)
                    for (Ref r : List.of(f.getFirst(), f.get(i), f.get(i + 1))) {
                        // Passing the stored position array rather than a copy is what lets the
                        // constructor merge shared corners.
                        float[] n = normals.get(r.normal), t = uvs.get(r.uv);
                        out.add(new Vertex(positions.get(r.p), t[0], t[1], n[0], n[1], n[2]));
                    }
        } catch (IndexOutOfBoundsException e) {
            throw new IOException("Invalid shield OBJ index", e);
        }
        return new ShieldObjMesh(out);
    }

    /**
     * The size includes the placeholder, so with four positions read (size 5) a reference of -1
     * resolves to 4; 0 and anything past the end are rejected.
     */
    private static int index(String raw, int size) throws IOException {
        int index = Integer.parseInt(raw);
        index = index < 0 ? size + index : index;
        if (index <= 0 || index >= size) throw new IOException("Invalid OBJ reference");
        return index;
    }

    /**
     * The fan is built from 64 triangles of π/32 each around one shared center array, giving 1
     * center sample plus a fresh array, and so a separate sample, for each rim corner. The UV maps
     * x and y from [-2.5, 2.5] onto [0, 1].
     */
    static ShieldObjMesh fallback() {
        ArrayList<Vertex> v = new ArrayList<>();
        float[] center = { 0, 0, .5f / 16 };
        for (int i = 0; i < 64; i++) {
            v.add(new Vertex(center, .5f, .5f, 0, 0, 1));
            for (int j = 0; j < 2; j++) {
                double a = (i + j) * Math.PI / 32;
                float x = (float) (2.5 * Math.cos(a)), y = (float) (2.5 * Math.sin(a));
                v.add(new Vertex(new float[] { x, y, .5f / 16f }, .5f + x / 5, .5f - y / 5, 0, 0, 1));
            }
        }
        return new ShieldObjMesh(v);
    }
}
