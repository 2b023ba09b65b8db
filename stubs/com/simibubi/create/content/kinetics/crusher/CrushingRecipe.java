// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create.content.kinetics.crusher;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.Create;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

/** A crushing wheels recipe: one ingredient, results that each come out with a chance, and a processing time in ticks. */
public class CrushingRecipe implements Recipe<SingleRecipeInput> {
    private final Ingredient ingredient;
    private final List<ItemStack> results;
    private final List<Float> chances;
    private final int processingDuration;

    public CrushingRecipe(Ingredient ingredient, List<ItemStack> results, List<Float> chances, int processingDuration) {
        this.ingredient = ingredient;
        this.results = results;
        this.chances = chances;
        this.processingDuration = processingDuration;
    }

    public List<ItemStack> getRollableResultsAsItemStacks() {
        return results.stream().map(ItemStack::copy).toList();
    }

    /**
     * Each result is rolled once as a whole stack; Create rolls its chance once per item of the
     * count, so part of a stack can come out.
     */
    public List<ItemStack> rollResults(RandomSource random) {
        List<ItemStack> rolled = new ArrayList<>();
        for (int index = 0; index < results.size(); index++)
            if (random.nextFloat() < chances.get(index)) rolled.add(results.get(index).copy());
        return rolled;
    }

    public int getProcessingDuration() {
        return processingDuration;
    }

    @Override
    public boolean matches(SingleRecipeInput input, Level level) {
        return ingredient.test(input.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput input, HolderLookup.Provider registries) {
        return results.getFirst().copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return results.getFirst();
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return Create.CRUSHING_SERIALIZER.get();
    }

    @Override
    public RecipeType<?> getType() {
        return Create.CRUSHING.get();
    }

    /** The data-pack form: ingredients (the first is used), results ({id, count, chance}) and processing_time. */
    public static class Serializer implements RecipeSerializer<CrushingRecipe> {
        private static final MapCodec<CrushingRecipe> CODEC = new MapCodec<>() {
            @Override
            public <T> DataResult<CrushingRecipe> decode(DynamicOps<T> ops, T map) {
                try {
                    T ingredient = ops.getStream(ops.get(map, "ingredients").getOrThrow()).getOrThrow().findFirst().orElseThrow();
                    List<ItemStack> results = new ArrayList<>();
                    List<Float> chances = new ArrayList<>();
                    ops.getStream(ops.get(map, "results").getOrThrow()).getOrThrow().forEach(result -> {
                        String id = ops.get(result, "id").flatMap(ops::getStringValue).getOrThrow();
                        int count = ops.get(result, "count").flatMap(ops::getNumberValue).result().map(Number::intValue).orElse(1);
                        results.add(new ItemStack(BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(id)).orElseThrow(), count));
                        chances.add(ops.get(result, "chance").flatMap(ops::getNumberValue).result().map(Number::floatValue).orElse(1.0F));
                    });
                    int time = ops.get(map, "processing_time").flatMap(ops::getNumberValue).result().map(Number::intValue).orElse(100);
                    return DataResult.success(new CrushingRecipe(Ingredient.CODEC.parse(ops, ingredient).getOrThrow(), results, chances, time));
                } catch (RuntimeException e) {
                    return DataResult.error(() -> "Invalid crushing recipe: " + e.getMessage());
                }
            }

            @Override
            public <T> DataResult<T> encode(CrushingRecipe recipe, DynamicOps<T> ops, T map) {
                // Encoding always fails here; Create's serializer can write processing recipes
                // back out.
                return DataResult.error(() -> "Crushing recipes are only read");
            }
        };
        /**
         * Both directions throw, so these recipes cannot be synced to clients; Create sends them
         * over the network like other recipes.
         */
        private static final StreamCodec<RegistryFriendlyByteBuf, CrushingRecipe> STREAM_CODEC = StreamCodec.of(
                (buf, recipe) -> {
                    throw new UnsupportedOperationException("Crushing recipes are not sent");
                }, buf -> {
                    throw new UnsupportedOperationException("Crushing recipes are not sent");
                });

        @Override
        public MapCodec<CrushingRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, CrushingRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    }
}
