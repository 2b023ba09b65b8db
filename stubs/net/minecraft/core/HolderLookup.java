// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.core;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> extends HolderGetter<T> {
    Stream<Holder.Reference<T>> listElements();

    interface RegistryLookup<T> extends HolderLookup<T> {
        ResourceKey<? extends Registry<? extends T>> key();
    }

    interface Provider {
        <T> Optional<RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey);

        Stream<ResourceKey<? extends Registry<?>>> listRegistries();

        default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registryKey) {
            return this.<T>lookup(registryKey).orElseThrow(() -> new IllegalStateException("Registry " + registryKey.location() + " not found"));
        }

        @SuppressWarnings("unchecked")
        static Provider create(Stream<RegistryLookup<?>> lookups) {
            List<RegistryLookup<?>> list = lookups.toList();
            return new Provider() {
                @Override
                public <T> Optional<RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey) {
                    // When two lookups share a key, this takes the first and the second is never
                    // found; the game's provider throws on duplicate keys when it is built.
                    return list.stream().filter(l -> l.key() == registryKey).findFirst().map(l -> (RegistryLookup<T>) l);
                }

                @Override
                public Stream<ResourceKey<? extends Registry<?>>> listRegistries() {
                    return list.stream().map(RegistryLookup::key);
                }
            };
        }
    }
}
