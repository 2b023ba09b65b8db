// Stand-in for Minecraft's client (not the real code): only what this mod uses.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Map<String, Integer> prefixRegister = new HashMap<>();

    public void register(ResourceLocation path, AbstractTexture texture) {
        AbstractTexture old = byPath.put(path, texture);
        if (old != null && old != texture) old.close();
    }

    public ResourceLocation register(String name, DynamicTexture texture) {
        int count = prefixRegister.merge(name, 1, Integer::sum);
        // Formats with the default locale, unlike the game, which passes Locale.ROOT.
        ResourceLocation path = ResourceLocation.withDefaultNamespace(String.format("dynamic/%s_%d", name, count));
        register(path, texture);
        return path;
    }

    public void release(ResourceLocation path) {
        AbstractTexture texture = byPath.remove(path);
        if (texture != null) texture.close();
    }
}
