// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

// Map-backed registry; a registry made with a default key answers unknown ids with that entry, as the game's DefaultedRegistry.
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        // There is no frozen check, so entries can be added at any time; the game's registry
        // throws once it is frozen.
        if (byLocation.containsKey(entryKey.location())) throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry");
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key);
        Holder.Reference<T> holder = new Holder.Reference<>((ResourceKey<T>) ResourceKey.create((ResourceKey<Registry<T>>) key, entryKey.location()), value);
        byLocation.put(entryKey.location(), holder);
        byValue.put(value, holder);
        toId.put(value, byId.size());
        byId.add(holder);
        return holder;
    }

    @Override
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder.key().location() : defaultKey;
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public int getId(T value) {
        // A registry made with a default key still gives -1 for an unknown value here, while the
        // game's defaulted registry gives the default entry's id.
        Integer id = toId.get(value);
        return id != null ? id : -1;
    }

    @Override
    public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id).value() : getDefault();
    }

    @Override
    public int size() {
        return byId.size();
    }

    private T getDefault() {
        Holder.Reference<T> holder = defaultKey == null ? null : byLocation.get(defaultKey);
        return holder != null ? holder.value() : null;
    }

    @Override
    public T get(ResourceLocation id) {
        Holder.Reference<T> holder = id == null ? null : byLocation.get(id);
        return holder != null ? holder.value() : getDefault();
    }

    @Override
    public T get(ResourceKey<T> entryKey) {
        return entryKey == null ? getDefault() : get(entryKey.location());
    }

    @Override
    public Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(id == null ? null : byLocation.get(id)).map(Holder.Reference::value);
    }

    @Override
    public Optional<T> getOptional(ResourceKey<T> entryKey) {
        return entryKey == null ? Optional.empty() : getOptional(entryKey.location());
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return Collections.unmodifiableSet(byLocation.keySet());
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        // Builds a snapshot, so entries registered afterwards don't show in the returned set; the
        // game's set is a live view over the registry.
        Map<ResourceKey<T>, T> map = new LinkedHashMap<>();
        for (Holder.Reference<T> holder : byId) map.put(holder.key(), holder.value());
        return Collections.unmodifiableSet(map.entrySet());
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return byLocation.containsKey(id);
    }

    @Override
    public boolean containsKey(ResourceKey<T> entryKey) {
        return byLocation.containsKey(entryKey.location());
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entryKey) {
        // Looks up by location alone, so a key from another registry with the same location finds
        // this entry; the game looks up the whole key.
        return Optional.ofNullable(byLocation.get(entryKey.location()));
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    @Override
    public Stream<Holder.Reference<T>> holders() {
        return List.copyOf(byId).stream();
    }

    @Override
    public Stream<T> stream() {
        return holders().map(Holder.Reference::value);
    }

    @Override
    public Iterator<T> iterator() {
        return stream().iterator();
    }

    @Override
    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        return tags.getOrDefault(tag, List.of());
    }

    @Override
    public synchronized void bindTags(Map<TagKey<T>, List<Holder<T>>> newTags) {
        tags.clear();
        tags.putAll(newTags);
        Map<Holder.Reference<T>, List<TagKey<T>>> byHolder = new IdentityHashMap<>();
        for (Map.Entry<TagKey<T>, List<Holder<T>>> e : newTags.entrySet()) {
            for (Holder<T> h : e.getValue()) {
                // Direct holders and references from other registries stay in the tag list without
                // error here; the game throws when a tag holds either.
                if (h instanceof Holder.Reference<T> ref) byHolder.computeIfAbsent(ref, r -> new ArrayList<>()).add(e.getKey());
            }
        }
        for (Holder.Reference<T> holder : byId) holder.bindTags(byHolder.getOrDefault(holder, List.of()));
    }

    @Override
    public HolderLookup.RegistryLookup<T> asLookup() {
        return new HolderLookup.RegistryLookup<>() {
            @Override
            public ResourceKey<? extends Registry<? extends T>> key() {
                return key;
            }

            @Override
            public Stream<Holder.Reference<T>> listElements() {
                return holders();
            }

            @Override
            public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
                return getHolder(entryKey);
            }
        };
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
