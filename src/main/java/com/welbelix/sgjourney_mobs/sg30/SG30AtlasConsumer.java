/*
 * Sits between a model part and the real vertex buffer and moves each quad's texture coordinates
 * from the vanilla 64x64 skin layout into a custom atlas. Vertex attributes are buffered, and
 * setNormal ends a vertex; on the fourth vertex the quad is flushed. Flushing finds which face of
 * the bound Part the quad's UV bounds match, remaps the UVs and forwards all four vertices to the
 * target. bind must be called before a part renders and only between whole quads.
 */
package com.welbelix.sgjourney_mobs.sg30;

import com.mojang.blaze3d.vertex.VertexConsumer;

public final class SG30AtlasConsumer implements VertexConsumer {
    /**
     * Four vertices of 16 floats each: 0-2 position, 3-6 colour, 7-8 texture UV, 9-10 overlay UV,
     * 11-12 light UV, 13-15 normal; the int attributes are stored as floats and cast back on
     * flush.
     */
    private final float[][] vertices = new float[4][16];
    private VertexConsumer target;
    private SG30SkinLayout.Part part;
    private int index;
    /**
     * Counts quads whose UV bounds matched no source face; those quads are forwarded with their
     * UVs unchanged.
     */
    public int unmatchedFaces;

    public SG30AtlasConsumer bind(VertexConsumer target, SG30SkinLayout.Part part) {
        // A non-zero index means a quad is half collected, and switching the target or part then
        // would mix two parts in one quad.
        if (index != 0) throw new IllegalStateException("Incomplete SG-30 skin quad");
        this.target = target;
        this.part = part;
        return this;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // The slot does not advance here, so every vertex must end with setNormal, or later
        // vertices overwrite this one.
        float[] a = vertices[index];
        a[0] = x; a[1] = y; a[2] = z;
        return this;
    }

    @Override public VertexConsumer setColor(int r, int g, int b, int a) {
        float[] v = vertices[index];
        v[3] = r; v[4] = g; v[5] = b; v[6] = a;
        return this;
    }

    @Override public VertexConsumer setUv(float u, float v) {
        vertices[index][7] = u; vertices[index][8] = v;
        return this;
    }

    @Override public VertexConsumer setUv1(int u, int v) {
        vertices[index][9] = u; vertices[index][10] = v;
        return this;
    }

    @Override public VertexConsumer setUv2(int u, int v) {
        vertices[index][11] = u; vertices[index][12] = v;
        return this;
    }

    @Override public VertexConsumer setNormal(float x, float y, float z) {
        float[] a = vertices[index];
        a[13] = x; a[14] = y; a[15] = z;
        // The fourth normal completes the quad; index goes back to 0 so bind accepts the next
        // part.
        if (++index == 4) {
            flush();
            index = 0;
        }
        return this;
    }

    private void flush() {
        // The loop below fills in the quad's UV bounding box, which is compared with the source
        // faces.
        float u0 = Float.MAX_VALUE;
        float v0 = Float.MAX_VALUE;
        float u1 = -Float.MAX_VALUE;
        float v1 = -Float.MAX_VALUE;
        for (float[] a : vertices) {
            u0 = Math.min(u0, a[7]);
            v0 = Math.min(v0, a[8]);
            u1 = Math.max(u1, a[7]);
            v1 = Math.max(v1, a[8]);
        }
        int face = part.face(u0, v0, u1, v1);
        if (face < 0) unmatchedFaces++;
        for (float[] a : vertices) {
            float u = a[7];
            float v = a[8];
            if (face >= 0) {
                // Remap the UV from the vanilla skin face onto the layout's region
                SG30SkinLayout.Rect from = part.source()[face];
                SG30SkinLayout.Rect to = part.target()[face];
                // Linear map between rectangles, for example from u 0.125..0.25 to 0.5..0.6: u =
                // 0.25 gives 0.5 + (0.125 / 0.125) * 0.1 = 0.6, so corners land on corners and a
                // mirrored face stays mirrored.
                u = to.u0() + (u - from.u0()) / (from.u1() - from.u0()) * (to.u1() - to.u0());
                v = to.v0() + (v - from.v0()) / (from.v1() - from.v0()) * (to.v1() - to.v0());
            }
            // The vertices are replayed in their original order, and setNormal is called last as
            // the target expects.
            target.addVertex(a[0], a[1], a[2])
                    .setColor((int) a[3], (int) a[4], (int) a[5], (int) a[6])
                    .setUv(u, v)
                    .setUv1((int) a[9], (int) a[10])
                    .setUv2((int) a[11], (int) a[12])
                    .setNormal(a[13], a[14], a[15]);
        }
    }
}
