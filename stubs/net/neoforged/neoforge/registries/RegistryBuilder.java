// Stand-in for NeoForge (not the real code): only what this mod uses.
package net.neoforged.neoforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class RegistryBuilder<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private ResourceLocation defaultKey;

    public RegistryBuilder(ResourceKey<? extends Registry<T>> registryKey) {
        this.registryKey = registryKey;
    }

    public RegistryBuilder<T> defaultKey(ResourceLocation key) {
        this.defaultKey = key;
        return this;
    }

    public RegistryBuilder<T> sync(boolean sync) {
        return this;
    }

    // The registry becomes known to the game (BuiltInRegistries.REGISTRY) when NewRegistryEvent.register gets it.
    public Registry<T> create() {
        return defaultKey == null ? new MappedRegistry<>(registryKey) : new MappedRegistry<>(registryKey, defaultKey);
    }
}
