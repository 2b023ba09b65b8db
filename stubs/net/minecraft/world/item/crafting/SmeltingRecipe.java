// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

// A furnace recipe: one ingredient cooks into the result (reduced form: AbstractCookingRecipe's state folded in).
public class SmeltingRecipe implements Recipe<SingleRecipeInput> {
    /**
     * Minecraft's cooking recipes also hold a recipe-book category. There is none here, so neither
     * the codec nor the network form reads or writes a category field.
     */
    protected final String group;
    protected final Ingredient ingredient;
    protected final ItemStack result;
    protected final float experience;
    protected final int cookingTime;

    public SmeltingRecipe(String group, Ingredient ingredient, ItemStack result, float experience, int cookingTime) {
        this.group = group;
        this.ingredient = ingredient;
        this.result = result;
        this.experience = experience;
        this.cookingTime = cookingTime;
    }

    @Override
    public boolean matches(SingleRecipeInput input, Level level) {
        return ingredient.test(input.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput input, HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return NonNullList.of(Ingredient.EMPTY, ingredient);
    }

    @Override
    public String getGroup() {
        return group;
    }

    public float getExperience() {
        return experience;
    }

    public int getCookingTime() {
        return cookingTime;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return RecipeSerializer.SMELTING_RECIPE;
    }

    @Override
    public RecipeType<?> getType() {
        return RecipeType.SMELTING;
    }

    // Reads and writes the data-pack form (group, ingredient, result, experience, cookingtime).
    public static class Serializer implements RecipeSerializer<SmeltingRecipe> {
        private static final MapCodec<SmeltingRecipe> CODEC = new MapCodec<>() {
            @Override
            public <T> DataResult<SmeltingRecipe> decode(DynamicOps<T> ops, T map) {
                try {
                    Ingredient input = Ingredient.CODEC.parse(ops, ops.get(map, "ingredient").getOrThrow()).getOrThrow();
                    T result = ops.get(map, "result").getOrThrow();
                    Item item = item(ops.get(result, "id").flatMap(ops::getStringValue).getOrThrow());
                    // Only the result's id and count are read, with count defaulting to 1, and
                    // encode writes back only those two. Data components on a result stack, which
                    // Minecraft's item stack codec keeps, are dropped.
                    int count = ops.get(result, "count").flatMap(ops::getNumberValue).result().map(Number::intValue).orElse(1);
                    String group = ops.get(map, "group").flatMap(ops::getStringValue).result().orElse("");
                    float experience = ops.get(map, "experience").flatMap(ops::getNumberValue).result().map(Number::floatValue).orElse(0.0F);
                    int time = ops.get(map, "cookingtime").flatMap(ops::getNumberValue).result().map(Number::intValue).orElse(200);
                    return DataResult.success(new SmeltingRecipe(group, input, new ItemStack(item, count), experience, time));
                } catch (RuntimeException e) {
                    return DataResult.error(() -> "Invalid smelting recipe: " + e.getMessage());
                }
            }

            @Override
            public <T> DataResult<T> encode(SmeltingRecipe recipe, DynamicOps<T> ops, T map) {
                T ingredient = Ingredient.CODEC.encodeStart(ops, recipe.ingredient).getOrThrow();
                T result = ops.mergeToMap(ops.emptyMap(), "id", ops.createString(BuiltInRegistries.ITEM.getKey(recipe.result.getItem()).toString())).getOrThrow();
                result = ops.mergeToMap(result, "count", ops.createNumeric(recipe.result.getCount())).getOrThrow();
                T out = ops.mergeToMap(map, "group", ops.createString(recipe.group)).getOrThrow();
                out = ops.mergeToMap(out, "ingredient", ingredient).getOrThrow();
                out = ops.mergeToMap(out, "result", result).getOrThrow();
                out = ops.mergeToMap(out, "experience", ops.createNumeric(recipe.experience)).getOrThrow();
                return ops.mergeToMap(out, "cookingtime", ops.createNumeric(recipe.cookingTime));
            }
        };
        private static final StreamCodec<RegistryFriendlyByteBuf, SmeltingRecipe> STREAM_CODEC = StreamCodec.of(Serializer::write, Serializer::read);

        @Override
        public MapCodec<SmeltingRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, SmeltingRecipe> streamCodec() {
            return STREAM_CODEC;
        }

        private static Item item(String id) {
            return BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(id)).orElseThrow(() -> new IllegalArgumentException("Unknown item " + id));
        }

        private static void write(RegistryFriendlyByteBuf buf, SmeltingRecipe recipe) {
            buf.writeUtf(recipe.group);
            buf.writeVarInt(recipe.ingredient.items().size());
            recipe.ingredient.items().forEach(item -> buf.writeResourceLocation(BuiltInRegistries.ITEM.getKey(item)));
            // The result crosses the network as item id and count only, so its components are
            // lost. Minecraft's stream codec sends the whole item stack.
            buf.writeResourceLocation(BuiltInRegistries.ITEM.getKey(recipe.result.getItem()));
            buf.writeVarInt(recipe.result.getCount());
            buf.writeFloat(recipe.experience);
            buf.writeVarInt(recipe.cookingTime);
        }

        private static SmeltingRecipe read(RegistryFriendlyByteBuf buf) {
            String group = buf.readUtf();
            Item[] items = new Item[buf.readVarInt()];
            for (int i = 0; i < items.length; i++) items[i] = BuiltInRegistries.ITEM.get(buf.readResourceLocation());
            ItemStack result = new ItemStack(BuiltInRegistries.ITEM.get(buf.readResourceLocation()), buf.readVarInt());
            return new SmeltingRecipe(group, Ingredient.of(items), result, buf.readFloat(), buf.readVarInt());
        }
    }
}
