/*
 * Loads dungeon definitions from JSON resources under the dungeon_director directory on every
 * resource reload and serves them to the rest of the mod. onResourceManagerReload clears the
 * blueprint caches, walks the matching .json resources in sorted id order and hands each to
 * loadOne, which parses it into the shared working map and error list. When the walk ends, both
 * are swapped in as immutable snapshots. The read methods only ever see a complete snapshot, and a
 * broken file becomes an error string rather than an exception, so the other files still load.
 */
package com.welbelix.sgjourney_mobs.dungeon.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.dungeon.DungeonBlueprintCatalog;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public final class DungeonDefinitionManager implements ResourceManagerReloadListener {
    public static final DungeonDefinitionManager INSTANCE = new DungeonDefinitionManager();
    /**
     * Used both to list resources and to strip the folder prefix when deriving a fallback id from
     * a file path.
     */
    private static final String DIRECTORY = "dungeon_director";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Replaced wholesale on each reload rather than mutated, so a reader on another thread sees
     * either the old map or the new one, never a half-filled map.
     */
    private volatile Map<ResourceLocation, DungeonDefinition> definitions = Map.of();
    private volatile List<String> loadErrors = List.of();

    private DungeonDefinitionManager() {}

    @Override
    public void onResourceManagerReload(ResourceManager resourceManager) {
        DungeonBlueprintCatalog.clearCaches();
        Map<ResourceLocation, DungeonDefinition> loaded = new LinkedHashMap<>();
        List<String> errors = new ArrayList<>();

        Map<ResourceLocation, Resource> resources = resourceManager.listResources(DIRECTORY, id -> id.getPath().endsWith(".json"));
        // Sorting by resource id fixes the load order, so when two files declare the same dungeon
        // id the winner is always the one whose resource id sorts later.
        resources.entrySet().stream()
                .sorted(Comparator.comparing(entry -> entry.getKey().toString()))
                .forEach(entry -> loadOne(entry.getKey(), entry.getValue(), loaded, errors));

        // Map.copyOf does not keep the LinkedHashMap order, which is why all() sorts again.
        this.definitions = Map.copyOf(loaded);
        this.loadErrors = List.copyOf(errors);

        long valid = this.definitions.values().stream().filter(DungeonDefinition::valid).count();
        SGJourneyMobs.LOGGER.info("Dungeon Director loaded {} definition(s), {} valid, {} load error(s)",
                this.definitions.size(), valid, errors.size());
        for (String error : errors) SGJourneyMobs.LOGGER.error("Dungeon Director: {}", error);
    }

    private static void loadOne(
            ResourceLocation resourceId,
            Resource resource,
            Map<ResourceLocation, DungeonDefinition> loaded,
            List<String> errors
    ) {
        // Derived from the file path, e.g. sgjourney_mobs:dungeon_director/caves/a.json becomes
        // sgjourney_mobs:caves/a, and passed to DungeonDefinition.parse.
        ResourceLocation fallbackId = definitionIdFromResource(resourceId);
        try (BufferedReader reader = resource.openAsReader()) {
            JsonElement element = JsonParser.parseReader(reader);
            if (!element.isJsonObject()) {
                errors.add(resourceId + " root must be a JSON object");
                return;
            }
            JsonObject object = element.getAsJsonObject();
            DungeonDefinition definition = DungeonDefinition.parse(fallbackId, object);
            // Keyed by the parsed id rather than the resource id, so two different files can
            // collide; the earlier entry is overwritten.
            DungeonDefinition previous = loaded.put(definition.id(), definition);
            if (previous != null) {
                errors.add("Duplicate dungeon id '" + definition.id() + "' (latest resource wins)");
            }
            // A definition with validation errors is still stored; only valid() distinguishes it,
            // which is what the valid count in the log reflects.
            for (String validationError : definition.validationErrors()) {
                errors.add(definition.id() + ": " + validationError);
            }
        } catch (RuntimeException | IOException ex) {
            errors.add("Failed to load " + resourceId + ": " + ex.getMessage());
        }
    }

    private static ResourceLocation definitionIdFromResource(ResourceLocation resourceId) {
        String path = resourceId.getPath();
        String prefix = DIRECTORY + "/";
        if (path.startsWith(prefix)) path = path.substring(prefix.length());
        // 5 is the length of ".json".
        if (path.endsWith(".json")) path = path.substring(0, path.length() - 5);
        return ResourceLocation.fromNamespaceAndPath(resourceId.getNamespace(), path);
    }

    public Optional<DungeonDefinition> get(ResourceLocation id) {
        return Optional.ofNullable(definitions.get(id));
    }

    /**
     * Builds a fresh list sorted by id string on every call, since the stored map has no defined
     * order.
     */
    public Collection<DungeonDefinition> all() {
        return definitions.values().stream()
                .sorted(Comparator.comparing(d -> d.id().toString()))
                .toList();
    }

    public List<String> loadErrors() {
        return loadErrors;
    }

    public int size() {
        return definitions.size();
    }

    public long validCount() {
        return definitions.values().stream().filter(DungeonDefinition::valid).count();
    }

    /**
     * Serializes the definition's source JSON with pretty printing.
     */
    public String prettyJson(DungeonDefinition definition) {
        return GSON.toJson(definition.source());
    }
}
