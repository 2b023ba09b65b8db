// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import org.slf4j.Logger;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

// Reads data/<namespace>/advancement/**.json on reload, keeping each id and its criterion names.
public class ServerAdvancementManager implements ResourceManagerReloadListener {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String DIRECTORY = "advancement";
    private Map<ResourceLocation, AdvancementHolder> advancements = Map.of();

    public AdvancementHolder get(ResourceLocation id) {
        return advancements.get(id);
    }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        Map<ResourceLocation, AdvancementHolder> loaded = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Resource> entry : manager.listResources(DIRECTORY, id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = entry.getKey().getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(entry.getKey().getNamespace(),
                    path.substring(DIRECTORY.length() + 1, path.length() - ".json".length()));
            try (Reader reader = entry.getValue().openAsReader()) {
                JsonElement json = JsonParser.parseReader(reader);
                // A file whose JSON is not an object still loads here, as an advancement with no
                // criteria. The game's parser rejects such a file and skips it.
                JsonObject criteria = json.isJsonObject() && json.getAsJsonObject().has("criteria")
                        ? json.getAsJsonObject().getAsJsonObject("criteria") : new JsonObject();
                loaded.put(id, new AdvancementHolder(id, criteria.keySet()));
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Parsing error loading custom advancement {}: {}", id, e.getMessage());
            }
        }
        advancements = loaded;
        LOGGER.info("Loaded {} advancements", loaded.size());
    }
}
