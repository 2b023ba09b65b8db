/*
 * Keeps gate vertex arrays as uploaded GPU vertex buffers so that later frames draw them without
 * rebuilding. draw uploads an array on its first use and evicts least-recently-used buffers to
 * stay within a byte budget and an entry cap. It then draws with the gate shader, passing pose,
 * light and tint as uniforms. Any runtime failure disables the cache, and draw then returns false
 * so callers use their ordinary path until clear() releases every buffer and re-enables it. All
 * the state is static and is touched only on the render thread.
 */
package com.welbelix.wayfarer.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.slf4j.Logger;

/** Caches uploaded vertex buffers for gate meshes. */
final class GateGpuCache {
    /**
     * Byte budget for all cached buffers: 96 << 20 = 100,663,296 bytes (96 MiB).
     */
    private static final long LIMIT = 96L << 20;

    /**
     * Records the uploaded size so the running total can be reduced when the entry is evicted.
     */
    private record Entry(VertexBuffer buffer, long bytes) {}

    /** Keyed by array identity, in access order so the least recently used entry is evicted first. */
    private static final Map<float[], Entry> CACHE = new LinkedHashMap<>(128, .75F, true);

    /**
     * One render type per texture, built lazily and shared by every draw with that texture.
     */
    private static final Map<ResourceLocation, RenderType> LAYERS = new HashMap<>();
    /**
     * Sum of the byte sizes of the entries currently in CACHE.
     */
    private static long bytes;
    private static boolean disabled;
    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Sets up the state for an opaque, double-sided, lit entity-format quad layer with the given
     * texture and the gate shader.
     */
    private static RenderType layer(ResourceLocation texture) {
        return LAYERS.computeIfAbsent(texture, t -> RenderType.create("sgmobs_gate_cached",
        DefaultVertexFormat.NEW_ENTITY,
        VertexFormat.Mode.QUADS,
        256,
        false,
        false,
        RenderType.CompositeState.builder()
            .setShaderState(new RenderStateShard.ShaderStateShard(SG1Shaders::gateSolid))
            .setTextureState(new RenderStateShard.TextureStateShard(t, false, false))
            .setTransparencyState(RenderStateShard.NO_TRANSPARENCY)
            .setCullState(RenderStateShard.NO_CULL)
            .setLightmapState(RenderStateShard.LIGHTMAP)
            .setOverlayState(RenderStateShard.OVERLAY)
            .createCompositeState(false)));
    }

    /**
     * Draws the vertex array from a cached GPU buffer, uploading it on first use.
     * Returns false when the caller should fall back to the ordinary renderer.
     */
    static boolean draw(float[] vertices, ResourceLocation texture, PoseStack.Pose pose, int light,
        int r, int g, int b) {
        // An empty mesh counts as drawn, so the caller does not fall back for it.
        if (vertices == null || vertices.length == 0) return true;
        // Falls back without touching GPU state when the cache is disabled, the gate shader is not
        // loaded, or the call is off the render thread.
        if (disabled || SG1Shaders.gateSolid() == null || !RenderSystem.isOnRenderThread()) return false;
        RenderType layer = layer(texture);
        try {
            // In an access-ordered map, get also marks the entry as most recently used.
            Entry entry = CACHE.get(vertices);
            if (entry == null) {
                // Each vertex takes 8 floats (position, UV, normal), so a 3,200-float array holds
                // 400 vertices, and its size is 400 times the entity format's vertex size.
                long size = (long) (vertices.length / 8)
                    * DefaultVertexFormat.NEW_ENTITY.getVertexSize();
                // A mesh larger than the whole budget is never cached. Because of this check the
                // loop below always ends: an empty cache has 0 bytes and 0 entries, so next() is
                // never reached on an empty map.
                if (size > LIMIT) return false;
                // Evicts until the new buffer fits both the byte budget and the 512-entry cap. The
                // access-order iterator yields the least recently used entry first.
                while (bytes + size > LIMIT || CACHE.size() >= 512) {
                    Iterator<Map.Entry<float[], Entry>> oldest = CACHE.entrySet().iterator();
                    Map.Entry<float[], Entry> old = oldest.next();
                    old.getValue().buffer.close();
                    bytes -= old.getValue().bytes;
                    oldest.remove();
                }
                VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
                try (ByteBufferBuilder memory = new ByteBufferBuilder(Math.max(256, (int) size))) {
                    BufferBuilder out = new BufferBuilder(memory, VertexFormat.Mode.QUADS,
                        DefaultVertexFormat.NEW_ENTITY);
                    // Colour and light are baked in as constants; the real light and tint are
                    // supplied as uniforms at draw time, so one buffer serves any light and tint.
                    for (int i = 0; i < vertices.length; i += 8) {
                        out.addVertex(vertices[i], vertices[i + 1], vertices[i + 2])
                            .setColor(255, 255, 255, 255)
                            .setUv(vertices[i + 3], vertices[i + 4])
                            .setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(0)
                            .setNormal(vertices[i + 5], vertices[i + 6], vertices[i + 7]);
                    }
                    // The buffer must be bound before upload.
                    buffer.bind();
                    buffer.upload(out.buildOrThrow());
                } catch (RuntimeException error) {
                    // A buffer that fails to build or upload is closed so that it does not leak,
                    // and the error is rethrown to the outer handler, which disables the cache.
                    buffer.close();
                    throw error;
                }
                entry = new Entry(buffer, size);
                CACHE.put(vertices, entry);
                bytes += size;
            }
            layer.setupRenderState();
            ShaderInstance shader = SG1Shaders.gateSolid();
            shader.safeGetUniform("GatePose").set(pose.pose());
            shader.safeGetUniform("GateNormal").set(pose.normal());
            // The packed light value is split into its low and high 16-bit halves.
            shader.safeGetUniform("GateLight").set(light & 0xffff, (light >>> 16) & 0xffff);
            shader.safeGetUniform("GateTint").set(r / 255F, g / 255F, b / 255F, 1F);
            entry.buffer.bind();
            // The model-view matrix is copied before multiplying, so the global render-system
            // matrix is left unchanged.
            entry.buffer.drawWithShader(new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose.pose()),
                RenderSystem.getProjectionMatrix(), shader);
            return true;
        } catch (RuntimeException error) {
            disabled = true;
            // Stay disabled after a failure so it is not retried every frame.
            LOG.error("Gate GPU cache unavailable; using the ordinary gate renderer until resource reload",
                error);
            return false;
        } finally {
            // Runs on every path inside the try, leaving no buffer bound and the layer state
            // cleared.
            VertexBuffer.unbind();
            layer.clearRenderState();
        }
    }

    /** Releases all cached buffers on the render thread and re-enables the cache. */
    static void clear() {
        // GPU buffers must be closed on the render thread, so the release is queued when clear is
        // called from elsewhere.
        Runnable release = () -> {
            for (Entry entry : CACHE.values()) entry.buffer.close();
            CACHE.clear();
            LAYERS.clear();
            bytes = 0L;
            disabled = false;
        };
        if (RenderSystem.isOnRenderThread()) release.run();
        else RenderSystem.recordRenderCall(release::run);
    }

    private GateGpuCache() {}
}
