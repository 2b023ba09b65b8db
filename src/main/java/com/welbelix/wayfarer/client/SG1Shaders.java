/*
 * Loads the gate shaders whenever the client registers shaders. Each registration empties
 * GateGpuCache and invalidates GateMesh, then queues three shader programs from the "wayfarer"
 * namespace, all in the NEW_ENTITY vertex format. Each program is stored in a static field by its
 * callback. The package-level accessors give other renderers those programs. water and surge fall
 * back to the vanilla translucent emissive entity shader while their own program is absent, but
 * gateSolid has no fallback and returns whatever is stored.
 */
package com.welbelix.wayfarer.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SG1Shaders {
    private static ShaderInstance water;
    private static ShaderInstance surge;
    private static ShaderInstance gateSolid;

    private SG1Shaders() {}

    @SubscribeEvent
    public static void register(final RegisterShadersEvent event) throws IOException {
        // Both caches are emptied on every shader registration, before any new program has loaded.
        GateGpuCache.clear();
        GateMesh.invalidate();
        // The constructor may throw IOException, which this method passes on; the callback stores
        // the program once it is registered.
        event.registerShader(
                new ShaderInstance(
                        event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("wayfarer", "gate_solid"),
                        DefaultVertexFormat.NEW_ENTITY),
                shader -> gateSolid = shader);
        event.registerShader(
                new ShaderInstance(
                        event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("wayfarer", "sg1_water"),
                        DefaultVertexFormat.NEW_ENTITY),
                shader -> water = shader);
        event.registerShader(
                new ShaderInstance(
                        event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("wayfarer", "sg1_surge"),
                        DefaultVertexFormat.NEW_ENTITY),
                shader -> surge = shader);
    }

    /**
     * Null until the registration callback has run; callers get no fallback here.
     */
    static ShaderInstance gateSolid() { return gateSolid; }

    static ShaderInstance water() {
        // While water is null, the vanilla translucent emissive entity shader is used instead.
        return water != null ? water : GameRenderer.getRendertypeEntityTranslucentEmissiveShader();
    }

    static ShaderInstance surge() {
        return surge != null ? surge : GameRenderer.getRendertypeEntityTranslucentEmissiveShader();
    }
}
