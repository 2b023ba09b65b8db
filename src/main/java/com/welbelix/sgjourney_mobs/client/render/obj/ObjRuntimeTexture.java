package com.welbelix.sgjourney_mobs.client.render.obj;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Utility to create runtime textures with opaque pixels (alpha=255).
 */
public class ObjRuntimeTexture {

    /**
     * Maps each source texture to its opaque runtime copy. Entries are never removed, so reload
     * can rebuild every texture handed out so far.
     */
    private static final Map<ResourceLocation, ResourceLocation> OPAQUE_TEXTURE_CACHE = new HashMap<>();

    /**
     * Get a runtime texture with all pixels set to opaque (alpha=255).
     *
     * @param sourceTexture The source texture to convert
     * @return ResourceLocation of the runtime opaque texture
     */
    public static ResourceLocation getOpaque(ResourceLocation sourceTexture) {
        // Each source is converted once; later calls return the same runtime location.
        ResourceLocation cached = OPAQUE_TEXTURE_CACHE.get(sourceTexture);
        if (cached != null) return cached;

        ResourceLocation runtimeTexture = runtimeLocation(sourceTexture);
        // Installing before caching means a failed read throws without caching anything, so the
        // next call tries again.
        installOpaque(Minecraft.getInstance().getResourceManager(), sourceTexture, runtimeTexture);
        OPAQUE_TEXTURE_CACHE.put(sourceTexture, runtimeTexture);
        return runtimeTexture;
    }

    /**
     * Recreate every runtime texture from the supplied resource manager. Existing
     * runtime resource locations are reused.
     */
    public static void reload(ResourceManager resourceManager) {
        // A source that is missing after a reload throws here and ends the loop, so the entries
        // after it are not rebuilt.
        for (Map.Entry<ResourceLocation, ResourceLocation> entry : Map.copyOf(OPAQUE_TEXTURE_CACHE).entrySet()) {
            installOpaque(resourceManager, entry.getKey(), entry.getValue());
        }
    }

    private static ResourceLocation runtimeLocation(ResourceLocation sourceTexture) {
        String path = sourceTexture.getNamespace() + "/" + sourceTexture.getPath();
        // The source namespace goes into the path, and any character outside lowercase letters,
        // digits and "/._-" becomes "_". For example,
        // sgjourney_mobs:textures/models/weapons/p90.png maps to
        // sgjourney_mobs:runtime/opaque/sgjourney_mobs/textures/models/weapons/p90.png.
        return ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "runtime/opaque/" + path.replaceAll("[^a-z0-9/._-]", "_"));
    }

    private static void installOpaque(ResourceManager resourceManager, ResourceLocation sourceTexture, ResourceLocation runtimeTexture) {
        try {
            Resource resource = resourceManager.getResourceOrThrow(sourceTexture);
            try (InputStream stream = resource.open()) {
                NativeImage image = NativeImage.read(stream);

                // Convert all pixels to opaque
                for (int y = 0; y < image.getHeight(); y++) {
                    // The packed pixel keeps alpha in its top byte, so OR-ing with 0xFF000000
                    // forces alpha to 255 and leaves the colour bytes alone. For example,
                    // 0x80336699 becomes 0xFF336699.
                    for (int x = 0; x < image.getWidth(); x++) {
                        int pixel = image.getPixelRGBA(x, y);
                        // Set alpha to 255 (opaque)
                        image.setPixelRGBA(x, y, pixel | 0xFF000000);
                    }
                }

                // Registering under a location that is already in use replaces the texture there,
                // which is how reload updates a texture in place.
                DynamicTexture dynamicTexture = new DynamicTexture(image);
                Minecraft.getInstance().getTextureManager().register(runtimeTexture, dynamicTexture);
            }
        } catch (Exception e) {
            // Any read or decode failure is rethrown unchecked, together with the source location.
            throw new RuntimeException("Failed to create opaque runtime texture for: " + sourceTexture, e);
        }
    }
}
