// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.client.resourcepack.symbols;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.povstalec.sgjourney.common.sgjourney.PointOfOrigin;

public class ClientPointOfOrigin {
    private static final Map<ResourceKey<PointOfOrigin>, ClientPointOfOrigin> POINTS = new HashMap<>();

    static {
        register(ResourceKey.create(PointOfOrigin.REGISTRY_KEY, PointOfOrigin.UNIVERSAL_LOCATION),
                new ClientPointOfOrigin(ResourceLocation.fromNamespaceAndPath("sgjourney", "textures/symbols/point_of_origin/universal.png")));
    }

    private final ResourceLocation texture;

    public ClientPointOfOrigin(ResourceLocation texture) {
        this.texture = texture;
    }

    public static void register(ResourceKey<PointOfOrigin> key, ClientPointOfOrigin point) {
        POINTS.put(key, point);
    }

    public static ClientPointOfOrigin getPointOfOrigin(ResourceKey<PointOfOrigin> key) {
        return key == null ? null : POINTS.get(key);
    }

    public ResourceLocation getExtendedTexture() {
        return texture;
    }
}
