/*
 * Turns a shaped crafting recipe into one that matches only when the crafting input is a
 * GoauldCraftingInput whose sgmobs$isGoauldTable() returns true. The constructor copies the group,
 * category, pattern, result and notification flag from the wrapped shaped recipe. The serializer
 * reuses the vanilla shaped-recipe codecs and converts between the shaped recipe and this wrapper.
 */
package com.welbelix.sgjourney_mobs.recipe;

import com.mojang.serialization.MapCodec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;

public final class GoauldTableRecipe extends ShapedRecipe {
    /**
     * Both codecs encode this recipe by handing back the wrapped recipe, so the data and network
     * forms are exactly those of a plain shaped recipe.
     */
    private final ShapedRecipe original;

    public GoauldTableRecipe(ShapedRecipe original) {
        super(original.getGroup(), original.category(), original.pattern, original.getResultItem(null), original.showNotification());
        this.original = original;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // The checks run left to right, so any other input fails before the shaped pattern is
        // compared.
        return input instanceof GoauldCraftingInput table
                && table.sgmobs$isGoauldTable()
                && super.matches(input, level);
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return Serializer.INSTANCE;
    }

    public static final class Serializer implements RecipeSerializer<GoauldTableRecipe> {
        public static final Serializer INSTANCE = new Serializer();
        /**
         * On decode each parsed shaped recipe is wrapped; on encode the stored original is
         * returned, so a round trip keeps the same contents.
         */
        private static final MapCodec<GoauldTableRecipe> CODEC = RecipeSerializer.SHAPED_RECIPE.codec()
                .xmap(GoauldTableRecipe::new, recipe -> recipe.original);
        private static final StreamCodec<RegistryFriendlyByteBuf, GoauldTableRecipe> STREAM_CODEC =
                RecipeSerializer.SHAPED_RECIPE.streamCodec().map(GoauldTableRecipe::new, recipe -> recipe.original);

        private Serializer() {
        }

        @Override
        public MapCodec<GoauldTableRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, GoauldTableRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    }
}
