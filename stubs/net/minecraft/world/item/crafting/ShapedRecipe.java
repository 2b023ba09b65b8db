// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapedRecipe implements CraftingRecipe {
    public final ShapedRecipePattern pattern;
    final ItemStack result;
    final String group;
    final CraftingBookCategory category;
    final boolean showNotification;

    public ShapedRecipe(String group, CraftingBookCategory category, ShapedRecipePattern pattern, ItemStack result, boolean showNotification) {
        this.group = group;
        this.category = category;
        this.pattern = pattern;
        this.result = result;
        this.showNotification = showNotification;
    }

    public ShapedRecipe(String group, CraftingBookCategory category, ShapedRecipePattern pattern, ItemStack result) {
        this(group, category, pattern, result, true);
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return RecipeSerializer.SHAPED_RECIPE;
    }

    @Override
    public String getGroup() {
        return group;
    }

    @Override
    public CraftingBookCategory category() {
        return category;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return pattern.ingredients();
    }

    @Override
    public boolean showNotification() {
        return showNotification;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return width >= pattern.width() && height >= pattern.height();
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return pattern.matches(input);
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        return result.copy();
    }

    public int getWidth() {
        return pattern.width();
    }

    public int getHeight() {
        return pattern.height();
    }

    // Reads and writes the data-pack form (pattern, key, result, group, category, show_notification).
    public static class Serializer implements RecipeSerializer<ShapedRecipe> {
        private static final MapCodec<ShapedRecipe> CODEC = new MapCodec<>() {
            @Override
            public <T> DataResult<ShapedRecipe> decode(DynamicOps<T> ops, T map) {
                try {
                    List<String> rows = ops.get(map, "pattern").flatMap(ops::getStream).getOrThrow()
                            .map(row -> ops.getStringValue(row).getOrThrow()).toList();
                    T keys = ops.get(map, "key").getOrThrow();
                    Map<Character, Ingredient> key = new LinkedHashMap<>();
                    for (String row : rows) {
                        for (char c : row.toCharArray()) {
                            // Only characters that appear in the pattern are looked up, so extra
                            // key entries are silently dropped, while Minecraft rejects a key that
                            // defines symbols the pattern never uses.
                            if (c != ' ' && !key.containsKey(c)) key.put(c, Ingredient.CODEC.parse(ops, ops.get(keys, String.valueOf(c)).getOrThrow()).getOrThrow());
                        }
                    }
                    T result = ops.get(map, "result").getOrThrow();
                    // The result is read as id and count only, so result components are ignored
                    // and the count is not range-checked, while Minecraft reads components and
                    // needs a count from 1 to 99.
                    Item item = item(ops.get(result, "id").flatMap(ops::getStringValue).getOrThrow());
                    int count = ops.get(result, "count").flatMap(ops::getNumberValue).result().map(Number::intValue).orElse(1);
                    String group = ops.get(map, "group").flatMap(ops::getStringValue).result().orElse("");
                    String category = ops.get(map, "category").flatMap(ops::getStringValue).result().orElse("misc");
                    boolean notify = ops.get(map, "show_notification").flatMap(ops::getBooleanValue).result().orElse(true);
                    return DataResult.success(new ShapedRecipe(group, CraftingBookCategory.byName(category),
                            ShapedRecipePattern.of(key, rows), new ItemStack(item, count), notify));
                } catch (RuntimeException e) {
                    return DataResult.error(() -> "Invalid shaped recipe: " + e.getMessage());
                }
            }

            @Override
            public <T> DataResult<T> encode(ShapedRecipe recipe, DynamicOps<T> ops, T map) {
                T keys = ops.emptyMap();
                for (Map.Entry<Character, Ingredient> entry : recipe.pattern.key().entrySet()) {
                    keys = ops.mergeToMap(keys, String.valueOf(entry.getKey()), Ingredient.CODEC.encodeStart(ops, entry.getValue()).getOrThrow()).getOrThrow();
                }
                T result = ops.mergeToMap(ops.emptyMap(), "id", ops.createString(BuiltInRegistries.ITEM.getKey(recipe.result.getItem()).toString())).getOrThrow();
                result = ops.mergeToMap(result, "count", ops.createNumeric(recipe.result.getCount())).getOrThrow();
                T out = ops.mergeToMap(map, "group", ops.createString(recipe.group)).getOrThrow();
                out = ops.mergeToMap(out, "category", ops.createString(recipe.category.getSerializedName())).getOrThrow();
                out = ops.mergeToMap(out, "pattern", ops.createList(recipe.pattern.pattern().stream().map(ops::createString))).getOrThrow();
                out = ops.mergeToMap(out, "key", keys).getOrThrow();
                out = ops.mergeToMap(out, "result", result).getOrThrow();
                return ops.mergeToMap(out, "show_notification", ops.createBoolean(recipe.showNotification));
            }
        };
        private static final StreamCodec<RegistryFriendlyByteBuf, ShapedRecipe> STREAM_CODEC = StreamCodec.of(Serializer::write, Serializer::read);

        @Override
        public MapCodec<ShapedRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, ShapedRecipe> streamCodec() {
            return STREAM_CODEC;
        }

        private static Item item(String id) {
            return BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(id)).orElseThrow(() -> new IllegalArgumentException("Unknown item " + id));
        }

        /**
         * This wire layout (rows, then key by character, then result item and count) differs from
         * Minecraft, which sends width, height and one ingredient per cell, with full result
         * stacks.
         */
        private static void write(RegistryFriendlyByteBuf buf, ShapedRecipe recipe) {
            buf.writeUtf(recipe.group);
            buf.writeUtf(recipe.category.getSerializedName());
            buf.writeVarInt(recipe.pattern.pattern().size());
            recipe.pattern.pattern().forEach(buf::writeUtf);
            buf.writeVarInt(recipe.pattern.key().size());
            for (Map.Entry<Character, Ingredient> entry : recipe.pattern.key().entrySet()) {
                buf.writeChar(entry.getKey());
                buf.writeVarInt(entry.getValue().items().size());
                // Only an ingredient's listed items are sent, so a tag ingredient goes out with no
                // items and is read back empty, while Minecraft sends the items the tag resolves
                // to.
                entry.getValue().items().forEach(item -> buf.writeResourceLocation(BuiltInRegistries.ITEM.getKey(item)));
            }
            buf.writeResourceLocation(BuiltInRegistries.ITEM.getKey(recipe.result.getItem()));
            buf.writeVarInt(recipe.result.getCount());
            buf.writeBoolean(recipe.showNotification);
        }

        private static ShapedRecipe read(RegistryFriendlyByteBuf buf) {
            String group = buf.readUtf();
            CraftingBookCategory category = CraftingBookCategory.byName(buf.readUtf());
            List<String> rows = new ArrayList<>();
            for (int i = buf.readVarInt(); i > 0; i--) rows.add(buf.readUtf());
            Map<Character, Ingredient> key = new LinkedHashMap<>();
            for (int i = buf.readVarInt(); i > 0; i--) {
                char c = buf.readChar();
                List<Item> items = new ArrayList<>();
                for (int j = buf.readVarInt(); j > 0; j--) items.add(BuiltInRegistries.ITEM.get(buf.readResourceLocation()));
                key.put(c, Ingredient.of(items.toArray(Item[]::new)));
            }
            ItemStack result = new ItemStack(BuiltInRegistries.ITEM.get(buf.readResourceLocation()), buf.readVarInt());
            return new ShapedRecipe(group, category, ShapedRecipePattern.of(key, rows), result, buf.readBoolean());
        }
    }
}
