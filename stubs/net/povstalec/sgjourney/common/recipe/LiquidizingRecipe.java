// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.recipe;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

// Turns an item (and optionally an input fluid) into an output fluid.
public abstract class LiquidizingRecipe implements Recipe<RecipeInput> {
    protected final FluidStack inputFluid;
    protected final NonNullList<Ingredient> ingredients;
    protected final FluidStack outputFluid;

    protected LiquidizingRecipe(FluidStack inputFluid, Ingredient ingredient, FluidStack outputFluid) {
        this.inputFluid = inputFluid;
        this.ingredients = NonNullList.of(Ingredient.EMPTY, ingredient);
        this.outputFluid = outputFluid;
    }

    public FluidStack getInputFluid() {
        return inputFluid;
    }

    public FluidStack getOutputFluid() {
        return outputFluid.copy();
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return ingredients;
    }

    @Override
    public boolean matches(RecipeInput input, Level level) {
        return input.size() > 0 && ingredients.get(0).test(input.getItem(0));
    }

    @Override
    public ItemStack assemble(RecipeInput input, HolderLookup.Provider provider) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider provider) {
        return ItemStack.EMPTY;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return null;
    }

    public static class NaquadahLiquidizer extends LiquidizingRecipe {
        public static final RecipeType<NaquadahLiquidizer> TYPE =
                RecipeType.simple(ResourceLocation.fromNamespaceAndPath("sgjourney", "naquadah_liquidizing"));

        public NaquadahLiquidizer(FluidStack inputFluid, Ingredient ingredient, FluidStack outputFluid) {
            super(inputFluid, ingredient, outputFluid);
        }

        public static final RecipeSerializer<NaquadahLiquidizer> SERIALIZER = new Serializer<>(NaquadahLiquidizer::new);

        @Override
        public RecipeType<?> getType() {
            return TYPE;
        }

        @Override
        public RecipeSerializer<?> getSerializer() {
            return SERIALIZER;
        }
    }

    public interface Factory<R extends LiquidizingRecipe> {
        R create(FluidStack inputFluid, Ingredient ingredient, FluidStack outputFluid);
    }

    // The data-pack form: "ingredient" ({"item"} or {"tag"}), optional "fluid_input" and "fluid_output" ({"id", "amount"}).
    public static class Serializer<R extends LiquidizingRecipe> implements RecipeSerializer<R> {
        private final MapCodec<R> codec;
        private final StreamCodec<RegistryFriendlyByteBuf, R> streamCodec;

        public Serializer(Factory<R> factory) {
            this.codec = new MapCodec<>() {
                @Override
                public <T> DataResult<R> decode(DynamicOps<T> ops, T map) {
                    try {
                        Ingredient input = Ingredient.CODEC.parse(ops, ops.get(map, "ingredient").getOrThrow()).getOrThrow();
                        FluidStack inputFluid = ops.get(map, "fluid_input").result().map(value -> fluid(ops, value)).orElse(FluidStack.EMPTY);
                        return DataResult.success(factory.create(inputFluid, input, fluid(ops, ops.get(map, "fluid_output").getOrThrow())));
                    } catch (RuntimeException e) {
                        return DataResult.error(() -> "Invalid liquidizing recipe: " + e.getMessage());
                    }
                }

                @Override
                public <T> DataResult<T> encode(R recipe, DynamicOps<T> ops, T map) {
                    T out = ops.mergeToMap(map, "ingredient", Ingredient.CODEC.encodeStart(ops, recipe.ingredients.get(0)).getOrThrow()).getOrThrow();
                    if (!recipe.inputFluid.isEmpty()) out = ops.mergeToMap(out, "fluid_input", fluid(ops, recipe.inputFluid)).getOrThrow();
                    return ops.mergeToMap(out, "fluid_output", fluid(ops, recipe.outputFluid));
                }
            };
            this.streamCodec = StreamCodec.of((buf, recipe) -> {
                buf.writeResourceLocation(BuiltInRegistries.ITEM.getKey(recipe.ingredients.get(0).items().getFirst()));
                writeFluid(buf, recipe.inputFluid);
                writeFluid(buf, recipe.outputFluid);
            }, buf -> {
                Ingredient ingredient = Ingredient.of(BuiltInRegistries.ITEM.get(buf.readResourceLocation()));
                FluidStack inputFluid = readFluid(buf);
                return factory.create(inputFluid, ingredient, readFluid(buf));
            });
        }

        @Override
        public MapCodec<R> codec() {
            return codec;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, R> streamCodec() {
            return streamCodec;
        }

        private static <T> FluidStack fluid(DynamicOps<T> ops, T value) {
            Fluid fluid = BuiltInRegistries.FLUID.getOptional(ResourceLocation.parse(ops.get(value, "id").flatMap(ops::getStringValue).getOrThrow()))
                    .orElseThrow(() -> new IllegalArgumentException("Unknown fluid"));
            return new FluidStack(fluid, ops.get(value, "amount").flatMap(ops::getNumberValue).getOrThrow().intValue());
        }

        private static <T> T fluid(DynamicOps<T> ops, FluidStack stack) {
            T out = ops.mergeToMap(ops.emptyMap(), "id", ops.createString(BuiltInRegistries.FLUID.getKey(stack.getFluid()).toString())).getOrThrow();
            return ops.mergeToMap(out, "amount", ops.createNumeric(stack.getAmount())).getOrThrow();
        }

        private static void writeFluid(RegistryFriendlyByteBuf buf, FluidStack stack) {
            buf.writeBoolean(!stack.isEmpty());
            if (!stack.isEmpty()) {
                buf.writeResourceLocation(BuiltInRegistries.FLUID.getKey(stack.getFluid()));
                buf.writeVarInt(stack.getAmount());
            }
        }

        private static FluidStack readFluid(RegistryFriendlyByteBuf buf) {
            return buf.readBoolean() ? new FluidStack(BuiltInRegistries.FLUID.get(buf.readResourceLocation()), buf.readVarInt()) : FluidStack.EMPTY;
        }
    }
}
