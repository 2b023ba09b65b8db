/*
 * Describes how each of six player-model parts maps onto a custom skin texture. The fixed source
 * rectangles are the faces of the vanilla 64x64 skin boxes, and the target rectangles are read
 * from JSON in pixels and normalised to the texture's size. Part.face picks the source face that a
 * quad's UV bounds match, and the atlas consumer then maps it onto the target with the same index.
 */
package com.welbelix.sgjourney_mobs.sg30;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public final class SG30SkinLayout {
    /**
     * Rectangle in normalised 0..1 texture coordinates: (u0, v0) is the top-left corner and (u1,
     * v1) the bottom-right.
     */
    public record Rect(float u0, float v0, float u1, float v1) {
    }

    public record Part(Rect[] source, Rect[] target) {
        /**
         * Scores each source face by the sum of the four absolute corner differences and keeps the
         * lowest; on a tie the earlier face wins.
         */
        public int face(float u0, float v0, float u1, float v1) {
            int result = -1;
            float distance = Float.MAX_VALUE;
            for (int i = 0; i < source.length; i++) {
                Rect r = source[i];
                float d = Math.abs(u0 - r.u0) + Math.abs(v0 - r.v0)
                        + Math.abs(u1 - r.u1) + Math.abs(v1 - r.v1);
                if (d < distance) {
                    distance = d;
                    result = i;
                }
            }
            // Only an almost exact match counts, below 0.0001 in total; otherwise -1 is returned.
            return distance < 1.0e-4f ? result : -1;
        }
    }

    /**
     * Index order shared by sourceBox, the JSON face arrays and the target array.
     */
    private static final String[] FACE_NAMES = {"front", "back", "right", "left", "top", "bottom"};
    private final Map<String, Part> parts;

    private SG30SkinLayout(Map<String, Part> parts) {
        // Immutable copy; part returns null for a name that is not in the map.
        this.parts = Map.copyOf(parts);
    }

    public Part part(String name) {
        return parts.get(name);
    }

    private static Rect source(float x, float y, float w, float h) {
        return new Rect(x / 64f, y / 64f, (x + w) / 64f, (y + h) / 64f);
    }

    private static Rect[] sourceBox(int x, int y, int w, int h, int d) {
        // Cube net of a skin box. For the head (0, 0, 8, 8, 8): front at (8,8), back at (24,8),
        // right at (0,8), left at (16,8), top at (8,0) and bottom at (16,0), each 8x8 pixels.
        return new Rect[]{
                source(x + d, y + d, w, h),
                source(x + d * 2 + w, y + d, w, h),
                source(x, y + d, d, h),
                source(x + d + w, y + d, d, h),
                source(x + d, y, w, d),
                source(x + d + w, y, w, d),
        };
    }

    public static SG30SkinLayout read(Reader reader) {
        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
        // Texture size in pixels; every target rectangle is divided by these values.
        float width = json.get("width").getAsFloat();
        float height = json.get("height").getAsFloat();
        if (!Float.isFinite(width) || !Float.isFinite(height) || width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid SG-30 skin dimensions");
        }

        String[] names = {"head", "body", "right_arm", "left_arm", "right_leg", "left_leg"};
        // Per part: x, y, width, height and depth of its box on the vanilla 64x64 skin.
        int[][] boxes = {
                {0, 0, 8, 8, 8}, {16, 16, 8, 12, 4}, {40, 16, 4, 12, 4},
                {32, 48, 4, 12, 4}, {0, 16, 4, 12, 4}, {16, 48, 4, 12, 4}
        };
        HashMap<String, Part> parts = new HashMap<>();
        JsonObject object = json.getAsJsonObject("parts");
        for (int i = 0; i < names.length; i++) {
            JsonElement faces = object.get(names[i]);
            // A part can be an object keyed by face name or an array of exactly six faces in
            // FACE_NAMES order; missing keys in an object are caught per face below.
            if (faces == null || !faces.isJsonObject() && !faces.isJsonArray()
                    || faces.isJsonArray() && faces.getAsJsonArray().size() != 6) {
                throw new IllegalArgumentException("Incomplete SG-30 part " + names[i]);
            }
            Rect[] target = new Rect[6];
            for (int f = 0; f < 6; f++) {
                JsonElement face = faces.isJsonObject()
                        ? faces.getAsJsonObject().get(FACE_NAMES[f])
                        : faces.getAsJsonArray().get(f);
                if (face == null || !face.isJsonArray() || face.getAsJsonArray().size() != 4) {
                    throw new IllegalArgumentException("Missing SG-30 face " + names[i] + "." + FACE_NAMES[f]);
                }
                JsonArray a = face.getAsJsonArray();
                float x0 = a.get(0).getAsFloat();
                float y0 = a.get(1).getAsFloat();
                float x1 = a.get(2).getAsFloat();
                float y1 = a.get(3).getAsFloat();
                // A region must be finite, lie within the texture and be at least one pixel wide
                // and tall.
                if (!Float.isFinite(x0) || !Float.isFinite(y0) || !Float.isFinite(x1) || !Float.isFinite(y1)
                        || x0 < 0 || y0 < 0 || x1 > width || y1 > height || x1 - x0 < 1 || y1 - y0 < 1) {
                    throw new IllegalArgumentException("Invalid SG-30 UV region " + names[i] + "." + FACE_NAMES[f]);
                }
                // Each edge moves half a pixel inward so sampling stays inside the region. With
                // width 128, [0, 0, 16, 16] gives u from 0.5/128 to 15.5/128.
                target[f] = new Rect((x0 + 0.5f) / width, (y0 + 0.5f) / height,
                        (x1 - 0.5f) / width, (y1 - 0.5f) / height);
            }
            int[] b = boxes[i];
            parts.put(names[i], new Part(sourceBox(b[0], b[1], b[2], b[3], b[4]), target));
        }
        return new SG30SkinLayout(parts);
    }
}
