// Stand-in for Mekanism (not the real code): only what this mod uses.
package mekanism.api.recipes;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import mekanism.MekanismStandIn;
import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/**
 * A recipe of type mekanism:activating: an amount of one chemical becomes an amount of another. The data-pack
 * form: "input" and "output", each {"chemical", "amount"}.
 */
public class ActivatingRecipe implements Recipe<RecipeInput> {
    public static final RecipeType<ActivatingRecipe> TYPE = RecipeType.simple(ResourceLocation.fromNamespaceAndPath("mekanism", "activating"));
    public static final RecipeSerializer<ActivatingRecipe> SERIALIZER = new Serializer();
    private final Input input;
    private final ChemicalStack output;

    public ActivatingRecipe(Input input, ChemicalStack output) {
        this.input = input;
        this.output = output;
    }

    public Input getInput() {
        return input;
    }

    /** What the needed amount of the given input gives. */
    public ChemicalStack getOutput(ChemicalStack stack) {
        // Returns the recipe's own stack rather than a copy, unlike Mekanism, so a caller that
        // changes the returned stack changes the recipe.
        return input.testType(stack) ? output : ChemicalStack.EMPTY;
    }

    /** Takes no items. */
    @Override
    public boolean matches(RecipeInput items, Level level) {
        return false;
    }

    @Override
    public ItemStack assemble(RecipeInput items, HolderLookup.Provider registries) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return ItemStack.EMPTY;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return SERIALIZER;
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }

    /** An amount of one chemical. */
    public record Input(Chemical chemical, long amount) {
        /**
         * Matches one chemical by identity; Mekanism's chemical ingredients can also match a tag
         * or several chemicals.
         */
        public boolean testType(ChemicalStack stack) {
            return !stack.isEmpty() && stack.getChemical() == chemical;
        }

        public long getNeededAmount(ChemicalStack stack) {
            return testType(stack) ? amount : 0;
        }
    }

    private static final class Serializer implements RecipeSerializer<ActivatingRecipe> {
        private final MapCodec<ActivatingRecipe> codec = new MapCodec<>() {
            @Override
            public <T> DataResult<ActivatingRecipe> decode(DynamicOps<T> ops, T map) {
                try {
                    ChemicalStack in = stack(ops, ops.get(map, "input").getOrThrow());
                    return DataResult.success(new ActivatingRecipe(new Input(in.getChemical(), in.getAmount()), stack(ops, ops.get(map, "output").getOrThrow())));
                } catch (RuntimeException e) {
                    return DataResult.error(() -> "Invalid activating recipe: " + e.getMessage());
                }
            }

            @Override
            public <T> DataResult<T> encode(ActivatingRecipe recipe, DynamicOps<T> ops, T map) {
                T out = ops.mergeToMap(map, "input", stack(ops, recipe.input.chemical(), recipe.input.amount())).getOrThrow();
                return ops.mergeToMap(out, "output", stack(ops, recipe.output.getChemical(), recipe.output.getAmount()));
            }
        };
        private final StreamCodec<RegistryFriendlyByteBuf, ActivatingRecipe> streamCodec = StreamCodec.of((buf, recipe) -> {
            buf.writeResourceLocation(MekanismStandIn.CHEMICALS.getKey(recipe.input.chemical()));
            buf.writeLong(recipe.input.amount());
            buf.writeResourceLocation(MekanismStandIn.CHEMICALS.getKey(recipe.output.getChemical()));
            buf.writeLong(recipe.output.getAmount());
        }, buf -> {
            Input in = new Input(MekanismStandIn.CHEMICALS.get(buf.readResourceLocation()), buf.readLong());
            return new ActivatingRecipe(in, new ChemicalStack(MekanismStandIn.CHEMICALS.get(buf.readResourceLocation()), buf.readLong()));
        });

        @Override
        public MapCodec<ActivatingRecipe> codec() {
            return codec;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, ActivatingRecipe> streamCodec() {
            return streamCodec;
        }

        private static <T> ChemicalStack stack(DynamicOps<T> ops, T value) {
            ResourceLocation id = ResourceLocation.parse(ops.get(value, "chemical").flatMap(ops::getStringValue).getOrThrow());
            Chemical chemical = MekanismStandIn.CHEMICALS.getOptional(id).orElseThrow(() -> new IllegalArgumentException("Unknown chemical " + id));
            return new ChemicalStack(chemical, ops.get(value, "amount").flatMap(ops::getNumberValue).getOrThrow().longValue());
        }

        private static <T> T stack(DynamicOps<T> ops, Chemical chemical, long amount) {
            T out = ops.mergeToMap(ops.emptyMap(), "chemical", ops.createString(MekanismStandIn.CHEMICALS.getKey(chemical).toString())).getOrThrow();
            return ops.mergeToMap(out, "amount", ops.createNumeric(amount)).getOrThrow();
        }
    }
}
