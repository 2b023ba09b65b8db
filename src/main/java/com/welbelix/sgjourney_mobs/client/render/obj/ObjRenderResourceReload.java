/*
 * On every client resource reload, three steps run in order: empty the OBJ mesh cache, reinstall
 * every opaque runtime texture from the new resources, then preload each mesh in the fixed list.
 */
package com.welbelix.sgjourney_mobs.client.render.obj;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

/**
 * Clears the OBJ mesh cache when resources reload, rebuilds the runtime
 * textures and preloads a fixed list of OBJ meshes.
 */
@EventBusSubscriber(modid = "sgjourney_mobs", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ObjRenderResourceReload {
    /**
     * Every path is in the sgjourney_mobs namespace. Adding an entry here makes that mesh load on
     * each reload.
     */
    private static final List<ResourceLocation> HOT_MESHES = List.of(
            id("models/entity/replicator.obj"),
            id("models/entity/replicator_medium.obj"),
            id("models/entity/replicator_far.obj"),
            id("models/obj/weapons/zat_optimized.obj"),
            id("models/obj/weapons/p90.obj"),
            id("models/obj/armor/bird/bird_helmet_optimized.obj"),
            id("models/obj/armor/vanir_mekasuit/vanir_mekasuit.obj")
    );

    private ObjRenderResourceReload() {
    }

    @SubscribeEvent
    public static void registerReloadListener(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) resourceManager -> {
            // The cache is cleared first so the preloads below start from the new resource set
            // rather than entries kept from the previous one.
            ObjMesh.clearCache();
            // This reinstalls only the opaque textures already requested, under their existing
            // runtime ids. A missing source texture throws a RuntimeException out of the listener.
            ObjRuntimeTexture.reload(resourceManager);
            for (ResourceLocation mesh : HOT_MESHES) {
                ObjMesh.preload(resourceManager, mesh);
            }
        });
    }

    /**
     * For example, id("models/obj/weapons/p90.obj") gives
     * sgjourney_mobs:models/obj/weapons/p90.obj.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", path);
    }
}
