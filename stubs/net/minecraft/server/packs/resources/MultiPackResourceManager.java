// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

// Reduced form: each pack is a folder laid out as <namespace>/<path> (a "data" or "assets" folder);
// later packs win, as in the game.
public class MultiPackResourceManager implements ResourceManager {
    private final List<Path> packs;

    /**
     * Each path is read as a plain folder, while the game's manager also reads zipped packs.
     */
    public MultiPackResourceManager(List<Path> packs) {
        this.packs = List.copyOf(packs);
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            Path file = packs.get(i).resolve(location.getNamespace()).resolve(location.getPath());
            if (Files.isRegularFile(file)) return Optional.of(new Resource(packs.get(i).toString(), () -> Files.newInputStream(file)));
        }
        return Optional.empty();
    }

    @Override
    public Set<String> getNamespaces() {
        Set<String> namespaces = new LinkedHashSet<>();
        for (Path pack : packs) {
            if (!Files.isDirectory(pack)) continue;
            try (Stream<Path> children = Files.list(pack)) {
                children.filter(Files::isDirectory).forEach(p -> namespaces.add(p.getFileName().toString()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return namespaces;
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        for (Path pack : packs) {
            for (String namespace : getNamespaces()) {
                Path root = pack.resolve(namespace);
                Path dir = root.resolve(path);
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> files = Files.walk(dir)) {
                    files.filter(Files::isRegularFile).forEach(file -> {
                        String relative = root.relativize(file).toString().replace('\\', '/');
                        ResourceLocation id = ResourceLocation.tryBuild(namespace, relative);
                        if (id != null && filter.test(id)) found.put(id, new Resource(pack.toString(), () -> Files.newInputStream(file)));
                    });
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return found;
    }
}
