/*
 * Draws the Atlantis shield mesh for a gate, fading it in as the iris closes and out as it opens.
 * Each render call first syncs the shield hum, then advances a per-gate State, and returns early
 * while the shield is effectively hidden. The mesh is read lazily from resources, falling back to
 * a built-in disc if reading fails, and a resource reload clears both the mesh and all fade
 * states. State drives the fade through an optional transition helper found by reflection, or
 * through its own linear fade once the helper is missing or has thrown.
 */
package com.welbelix.wayfarer.client;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.wayfarer.GateBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.povstalec.sgjourney.client.render.SGJourneyRenderTypes;

/** Renders the Atlantis shield mesh with the SGJ shield render type and a fade state per gate. */
@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AtlantisShieldRenderer {
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath(
            "sgjatlantis_dhd", "models/entity/stargate/shield/pegasus_upgraded_shield.obj");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "sgjatlantis_dhd", "textures/entity/stargate/shield/pegasus_upgraded_shield.jpg");
    /**
     * Weak keys let gate entities that are no longer referenced elsewhere drop out of the map
     * without explicit removal.
     */
    private static final WeakHashMap<GateBlockEntity, State> STATES = new WeakHashMap<>();

    private static ShieldObjMesh mesh;
    private static Api api;
    /**
     * Set after the first lookup so that a failed reflection attempt is not retried each time a
     * State is created.
     */
    private static boolean apiChecked;

    private AtlantisShieldRenderer() {}

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) resources -> {
            // Clearing the mesh makes the next render reread the model from the reloaded
            // resources.
            mesh = null;
            STATES.clear();
        });
    }

    public static void render(GateBlockEntity gate, PoseStack poses, MultiBufferSource buffers,
                              int light) {
        AtlantisShieldHum.sync(gate);
        // nanoTime supplies real elapsed time for the fallback fade, independent of game ticks.
        long now = System.nanoTime();
        boolean closed = gate.irisInfo().isIrisClosed();
        // A new State starts at its end value, so a gate first seen with the iris closed shows the
        // shield at once instead of fading in.
        State state = STATES.computeIfAbsent(gate, ignored -> new State(closed, now));
        state.update(closed, now);
        // Below this threshold the shield counts as invisible, and the mesh is not even loaded.
        if (state.reveal <= 0.001F) return;

        if (mesh == null) {
            try {
                mesh = ShieldObjMesh.read(new InputStreamReader(
                        Minecraft.getInstance().getResourceManager().open(MODEL), StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException exception) {
                SGJourneyMobs.LOGGER.warn("Cannot read Atlantis shield model; using an energy-disc fallback", exception);
                mesh = ShieldObjMesh.fallback();
            }
        }

        // Alpha is computed once per sample point; vertices then look up their sample through
        // alphaSlots instead of computing alpha per emitted vertex.
        for (int i = 0; i < mesh.samples.length; i++) mesh.alphas[i] = state.alpha(mesh.samples[i]);
        VertexConsumer out = buffers.getBuffer(SGJourneyRenderTypes.shield(TEXTURE));
        PoseStack.Pose pose = poses.last();
        // Vertices are taken three at a time as triangles. Each triangle is sent twice: once in
        // order with its normal, and once in reverse order with the normal negated, so the shield
        // shows from both sides.
        for (int i = 0; i < mesh.vertices.size(); i += 3) {
            for (int n = 0; n < 3; n++) emit(out, pose, i + n, light, 1);
            for (int n = 2; n >= 0; n--) emit(out, pose, i + n, light, -1);
        }
    }

    private static void emit(VertexConsumer out, PoseStack.Pose pose, int index, int light, int side) {
        ShieldObjMesh.Vertex vertex = mesh.vertices.get(index);
        float[] p = vertex.position();
        out.addVertex(pose.pose(), p[0], p[1], p[2])
                .setColor(1.0F, 1.0F, 1.0F, mesh.alphas[mesh.alphaSlots[index]])
                .setUv(vertex.u(), vertex.v())
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, side * vertex.nx(), side * vertex.ny(), side * vertex.nz());
    }

    /**
     * Handles for the helper's constructor, advance, reveal and vertexAlpha, retyped to take and
     * return Object so that the invokeExact calls below, with their Object and float casts, match
     * exactly.
     */
    private record Api(MethodHandle create, MethodHandle advance, MethodHandle reveal,
                       MethodHandle alpha) {}

    /** Looks up the optional shield transition helper by reflection once; null when it is unavailable. */
    private static Api api() {
        if (!apiChecked) {
            apiChecked = true;
            try {
                Class<?> type = Class.forName(
                        "com.mustangdoc.sgjpatch.client.render.PegasusShieldTransitionHelper$Transition");
                MethodHandles.Lookup access = MethodHandles.privateLookupIn(type, MethodHandles.lookup());
                api = new Api(
                        access.findConstructor(type, MethodType.methodType(void.class, boolean.class, long.class))
                                .asType(MethodType.methodType(Object.class, boolean.class, long.class)),
                        access.findVirtual(type, "advance", MethodType.methodType(void.class, boolean.class, long.class))
                                .asType(MethodType.methodType(void.class, Object.class, boolean.class, long.class)),
                        access.findVirtual(type, "reveal", MethodType.methodType(float.class))
                                .asType(MethodType.methodType(float.class, Object.class)),
                        access.findVirtual(type, "vertexAlpha", MethodType.methodType(float.class, float[].class))
                                .asType(MethodType.methodType(float.class, Object.class, float[].class)));
            } catch (ReflectiveOperationException | LinkageError exception) {
                SGJourneyMobs.LOGGER.warn("Atlantis shield transition API unavailable; using smooth shield fading",
                        exception);
            }
        }
        return api;
    }

    private static final class State {
        /**
         * The helper's own transition object. It is null when the helper is missing or any call on
         * it has thrown; after that, this State uses its own fade for good.
         */
        Object nativeState;
        /**
         * Visibility from 0 (hidden) to 1 (fully shown).
         */
        float reveal;
        long last;

        State(boolean closed, long now) {
            reveal = closed ? 1.0F : 0.0F;
            last = now;
            Api access = api();
            if (access != null) {
                try {
                    nativeState = (Object) access.create.invokeExact(closed, now);
                } catch (Throwable ignored) {
                    nativeState = null;
                }
            }
        }

        void update(boolean closed, long now) {
            // Seconds since the previous update, clamped at zero.
            double elapsed = Math.max(0.0, (now - last) * 1.0e-9);
            last = now;
            if (nativeState != null) {
                try {
                    api.advance.invokeExact(nativeState, closed, now);
                    reveal = (float) api.reveal.invokeExact(nativeState);
                    return;
                } catch (Throwable ignored) { nativeState = null; }
            }
            // Linear fade over 1.8 seconds when the helper is unavailable.
            float change = (float) (elapsed / 1.8);
            // For example, 0.9 s since the last frame changes reveal by 0.5, so with the iris
            // closed it moves from 0.2 to 0.7; the result is clamped to the 0..1 range.
            reveal = closed ? Math.min(1.0F, reveal + change) : Math.max(0.0F, reveal - change);
        }

        float alpha(float[] position) {
            if (nativeState != null) {
                try {
                    return (float) api.alpha.invokeExact(nativeState, position);
                } catch (Throwable ignored) { nativeState = null; }
            }
            // Without the helper every vertex gets the same alpha, at most 0.7 when fully
            // revealed.
            return 0.7F * reveal;
        }
    }
}
