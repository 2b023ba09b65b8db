// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

// Templates come from <generated>/<namespace>/structures/<path>.nbt first, then from the
// resources at <namespace>:structure/<path>.nbt; loaded and created templates are kept by id.
public class StructureTemplateManager {
    private final Map<ResourceLocation, Optional<StructureTemplate>> structureRepository = new HashMap<>();
    private final ResourceManager resourceManager;
    private final Path generatedDir;

    public StructureTemplateManager(ResourceManager resourceManager, Path generatedDir) {
        this.resourceManager = resourceManager;
        this.generatedDir = generatedDir;
    }

    public StructureTemplate getOrCreate(ResourceLocation id) {
        Optional<StructureTemplate> existing = get(id);
        if (existing.isPresent()) {
            return existing.get();
        }
        StructureTemplate template = new StructureTemplate();
        structureRepository.put(id, Optional.of(template));
        return template;
    }

    public Optional<StructureTemplate> get(ResourceLocation id) {
        return structureRepository.computeIfAbsent(id, this::tryLoad);
    }

    public Stream<ResourceLocation> listTemplates() {
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        if (resourceManager != null) {
            for (ResourceLocation file : resourceManager.listResources("structure", p -> p.getPath().endsWith(".nbt")).keySet()) {
                String path = file.getPath();
                ids.add(ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path.substring("structure/".length(), path.length() - 4)));
            }
        }
        if (generatedDir != null && Files.isDirectory(generatedDir)) {
            try (Stream<Path> namespaces = Files.list(generatedDir)) {
                for (Path ns : namespaces.toList()) {
                    Path root = ns.resolve("structures");
                    if (!Files.isDirectory(root)) {
                        continue;
                    }
                    try (Stream<Path> files = Files.walk(root)) {
                        files.filter(f -> f.toString().endsWith(".nbt")).forEach(f -> {
                            String rel = root.relativize(f).toString().replace('\\', '/');
                            ids.add(ResourceLocation.fromNamespaceAndPath(ns.getFileName().toString(), rel.substring(0, rel.length() - 4)));
                        });
                    }
                }
            } catch (IOException ignored) {
            }
        }
        return ids.stream();
    }

    private Optional<StructureTemplate> tryLoad(ResourceLocation id) {
        try {
            if (generatedDir != null) {
                Path file = createAndValidatePathToGeneratedStructure(id, ".nbt");
                if (Files.isRegularFile(file)) {
                    try (InputStream in = Files.newInputStream(file)) {
                        return Optional.of(read(in));
                    }
                }
            }
            if (resourceManager != null) {
                var resource = resourceManager.getResource(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "structure/" + id.getPath() + ".nbt"));
                if (resource.isPresent()) {
                    try (InputStream in = resource.get().open()) {
                        return Optional.of(read(in));
                    }
                }
            }
        } catch (IOException e) {
            return Optional.empty();
        }
        return Optional.empty();
    }

    private StructureTemplate read(InputStream in) throws IOException {
        // No data fixing is applied to the tag here. Minecraft first upgrades structures saved by
        // older game versions according to their DataVersion.
        CompoundTag tag = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
        StructureTemplate template = new StructureTemplate();
        template.load(BuiltInRegistries.BLOCK.asLookup(), tag);
        return template;
    }

    public boolean save(ResourceLocation id) {
        Optional<StructureTemplate> template = structureRepository.get(id);
        if (template == null || template.isEmpty() || generatedDir == null) {
            return false;
        }
        Path file = createAndValidatePathToGeneratedStructure(id, ".nbt");
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(template.get().save(new CompoundTag()), file);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public Path createAndValidatePathToGeneratedStructure(ResourceLocation id, String extension) {
        // This stub rejects ".." in the path and throws IllegalArgumentException. Minecraft
        // rejects "//" and throws ResourceLocationException.
        if (id.getPath().contains("..")) {
            throw new IllegalArgumentException("Invalid resource path: " + id);
        }
        Path base = generatedDir.resolve(id.getNamespace()).resolve("structures");
        Path file = base.resolve(id.getPath() + extension).normalize();
        if (!file.startsWith(base)) {
            throw new IllegalArgumentException("Invalid resource path: " + file);
        }
        return file;
    }

}
