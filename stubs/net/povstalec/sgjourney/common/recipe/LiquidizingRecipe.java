// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.recipe;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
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

        @Override
        public RecipeType<?> getType() {
            return TYPE;
        }
    }
}
