// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

// Keeps one instance per name; with a data folder, loads <name>.dat on first use and writes dirty data on save().
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage() {
        this(null, null);
    }

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            set(name, data);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null && !cache.containsKey(name)) {
            data = read(factory, name);
            cache.put(name, data);
        }
        return (T) data;
    }

    private <T extends SavedData> T read(SavedData.Factory<T> factory, String name) {
        if (dataFolder == null) {
            return null;
        }
        Path file = dataFolder.resolve(name + ".dat");
        if (!Files.exists(file)) {
            return null;
        }
        try {
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            return factory.deserializer().apply(root.getCompound("data"), registries);
        } catch (IOException e) {
            // Minecraft logs a load failure and yields null, while this stub throws. The factory's
            // DataFixTypes is ignored, so saved data gets no version upgrade.
            throw new java.io.UncheckedIOException("Error loading saved data: " + name, e);
        }
    }

    public void set(String name, SavedData data) {
        cache.put(name, data);
    }

    public void save() {
        if (dataFolder == null) {
            return;
        }
        cache.forEach((name, data) -> {
            if (data != null) {
                try {
                    Files.createDirectories(dataFolder);
                } catch (IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
                data.save(dataFolder.resolve(name + ".dat"), registries);
            }
        });
    }
}
