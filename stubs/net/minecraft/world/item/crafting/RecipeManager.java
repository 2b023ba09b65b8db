// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.Level;
import org.slf4j.Logger;

// Holds the recipes read on reload from data/<namespace>/recipe/**.json (each decoded by the serializer its "type" names).
public class RecipeManager implements ResourceManagerReloadListener {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String DIRECTORY = "recipe";
    private final Map<ResourceLocation, RecipeHolder<?>> byName = new LinkedHashMap<>();

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        List<RecipeHolder<?>> loaded = new ArrayList<>();
        // This stub reads and decodes every recipe file synchronously here, unlike Minecraft,
        // whose recipe manager parses the JSON in a separate prepare step off the main thread and
        // applies the result afterwards.
        for (Map.Entry<ResourceLocation, Resource> entry : manager.listResources(DIRECTORY, id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = entry.getKey().getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(entry.getKey().getNamespace(),
                    path.substring(DIRECTORY.length() + 1, path.length() - ".json".length()));
            try (Reader reader = entry.getValue().openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.getOptional(ResourceLocation.parse(json.get("type").getAsString()))
                        .orElseThrow(() -> new IllegalArgumentException("Unknown recipe type " + json.get("type")));
                loaded.add(new RecipeHolder<>(id, serializer.codec().decode(JsonOps.INSTANCE, json).getOrThrow()));
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Parsing error loading recipe {}: {}", id, e.getMessage());
            }
        }
        replaceRecipes(loaded);
        LOGGER.info("Loaded {} recipes", loaded.size());
    }

    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        byName.clear();
        for (RecipeHolder<?> recipe : recipes) byName.put(recipe.id(), recipe);
    }

    public void addRecipe(RecipeHolder<?> recipe) {
        byName.put(recipe.id(), recipe);
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        return Optional.ofNullable(byName.get(id));
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return byName.values();
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> result = new ArrayList<>();
        for (RecipeHolder<?> recipe : byName.values()) {
            if (recipe.value().getType() == type) result.add((RecipeHolder<T>) recipe);
        }
        return result;
    }

    // The type parameter is looser than vanilla's RecipeType<T>: a caller passes a RecipeType<?> looked up by id.
    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<?> type, I input, Level level) {
        if (input.isEmpty()) return Optional.empty();
        for (RecipeHolder<?> recipe : byName.values()) {
            if (recipe.value().getType() == type && ((Recipe<I>) recipe.value()).matches(input, level)) return Optional.of((RecipeHolder<T>) recipe);
        }
        return Optional.empty();
    }
}
