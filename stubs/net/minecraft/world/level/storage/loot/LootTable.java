// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

// Reads data/<namespace>/loot_table/<path>.json and rolls the parts the game's block tables use:
// pools with constant or uniform rolls, weighted item entries, the survives_explosion and
// block_state_property conditions, and the set_count and copy_components functions.
public class LootTable {
    /**
     * The cache is static, keyed by id alone and never cleared, so the ResourceManager given on
     * the first call for an id decides the result for every later call.
     */
    private static final Map<ResourceLocation, Optional<LootTable>> CACHE = new ConcurrentHashMap<>();
    private final JsonArray pools;

    private LootTable(JsonArray pools) {
        this.pools = pools;
    }

    public static Optional<LootTable> get(ResourceManager resources, ResourceLocation id) {
        return CACHE.computeIfAbsent(id, key -> {
            Optional<Resource> resource = resources.getResource(ResourceLocation.fromNamespaceAndPath(key.getNamespace(), "loot_table/" + key.getPath() + ".json"));
            if (resource.isEmpty()) {
                return Optional.empty();
            }
            try (Reader reader = resource.get().openAsReader()) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                return Optional.of(new LootTable(root.has("pools") ? root.getAsJsonArray("pools") : new JsonArray()));
            } catch (IOException | RuntimeException e) {
                return Optional.empty();
            }
        });
    }

    public List<ItemStack> getRandomItems(LootParams.Builder params) {
        return getRandomItems(params, params.getLevel().getRandom());
    }

    public List<ItemStack> getRandomItems(LootParams.Builder params, RandomSource random) {
        List<ItemStack> out = new ArrayList<>();
        for (JsonElement p : pools) {
            JsonObject pool = p.getAsJsonObject();
            if (!conditionsHold(pool, params)) {
                continue;
            }
            // Unlike Minecraft, this stub ignores a pool's bonus_rolls and pool-level functions.
            int rolls = number(pool.get("rolls"), random);
            for (int i = 0; i < rolls; i++) {
                JsonObject entry = pick(pool.getAsJsonArray("entries"), params, random);
                // Other entry types, such as alternatives or tag, still take part in the weighted
                // pick but add nothing here. Minecraft expands them into their children or items.
                if (entry != null && "minecraft:item".equals(entry.get("type").getAsString())) {
                    Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry.get("name").getAsString()));
                    ItemStack stack = new ItemStack(item);
                    applyFunctions(entry, stack, params, random);
                    if (!stack.isEmpty()) {
                        out.add(stack);
                    }
                }
            }
        }
        return out;
    }

    private static JsonObject pick(JsonArray entries, LootParams.Builder params, RandomSource random) {
        List<JsonObject> candidates = new ArrayList<>();
        int total = 0;
        for (JsonElement e : entries) {
            JsonObject entry = e.getAsJsonObject();
            if (conditionsHold(entry, params)) {
                candidates.add(entry);
                total += weight(entry);
            }
        }
        if (total <= 0) {
            return null;
        }
        int r = random.nextInt(total);
        for (JsonObject entry : candidates) {
            r -= weight(entry);
            if (r < 0) {
                return entry;
            }
        }
        return null;
    }

    private static int weight(JsonObject entry) {
        return entry.has("weight") ? entry.get("weight").getAsInt() : 1;
    }

    // Unknown conditions count as met; no explosion is ever passed, so survives_explosion holds.
    private static boolean conditionsHold(JsonObject owner, LootParams.Builder params) {
        if (!owner.has("conditions")) {
            return true;
        }
        for (JsonElement c : owner.getAsJsonArray("conditions")) {
            JsonObject condition = c.getAsJsonObject();
            if ("minecraft:block_state_property".equals(condition.get("condition").getAsString()) && !stateMatches(condition, params)) {
                return false;
            }
        }
        return true;
    }

    private static boolean stateMatches(JsonObject condition, LootParams.Builder params) {
        BlockState state = params.getOptionalParameter(LootContextParams.BLOCK_STATE);
        if (state == null || !BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString().equals(condition.get("block").getAsString())) {
            return false;
        }
        if (condition.has("properties")) {
            for (Map.Entry<String, JsonElement> e : condition.getAsJsonObject("properties").entrySet()) {
                Property<?> property = state.getBlock().getStateDefinition().getProperty(e.getKey());
                if (property == null || !valueName(state, property).equals(e.getValue().getAsString())) {
                    return false;
                }
            }
        }
        return true;
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    private static void applyFunctions(JsonObject entry, ItemStack stack, LootParams.Builder params, RandomSource random) {
        if (!entry.has("functions")) {
            return;
        }
        for (JsonElement f : entry.getAsJsonArray("functions")) {
            JsonObject function = f.getAsJsonObject();
            switch (function.get("function").getAsString()) {
                // The add flag and any conditions on a function are ignored, so set_count always
                // replaces the count.
                case "minecraft:set_count" -> stack.setCount(number(function.get("count"), random));
                case "minecraft:copy_components" -> {
                    BlockEntity be = params.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
                    // The source and exclude fields are ignored here, and a missing include copies
                    // nothing. Minecraft copies every component that is not excluded.
                    if (be != null && function.has("include")) {
                        DataComponentMap components = be.collectComponents();
                        for (JsonElement id : function.getAsJsonArray("include")) {
                            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(id.getAsString()));
                            if (type != null) {
                                copy(stack, components, type);
                            }
                        }
                    }
                }
                default -> {
                }
            }
        }
    }

    private static <T> void copy(ItemStack stack, DataComponentMap components, DataComponentType<T> type) {
        T value = components.get(type);
        if (value != null) {
            stack.set(type, value);
        }
    }

    private static int number(JsonElement e, RandomSource random) {
        if (e == null) {
            return 1;
        }
        if (e.isJsonPrimitive()) {
            return (int) e.getAsFloat();
        }
        JsonObject o = e.getAsJsonObject();
        if (o.has("value")) {
            return (int) o.get("value").getAsFloat();
        }
        // An object with neither value nor min and max, such as a binomial provider, throws here,
        // while Minecraft samples it.
        int min = (int) o.get("min").getAsFloat();
        int max = (int) o.get("max").getAsFloat();
        return max <= min ? min : min + random.nextInt(max - min + 1);
    }
}
