package com.welbelix.sgjourney_mobs.turret;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.povstalec.sgjourney.common.items.StaffWeaponItem;

/**
 * Shaped recipe for the staff cannon turret that carries a naquadah vial over into the result: a
 * vial lying in the grid, or else the vial loaded in a staff weapon used as an ingredient. The
 * data and network forms are those of a plain shaped recipe.
 */
public final class StaffCannonRecipe extends ShapedRecipe {
    public static final RecipeSerializer<StaffCannonRecipe> SERIALIZER = new Serializer();

    private final ShapedRecipe original;

    public StaffCannonRecipe(final ShapedRecipe original) {
        super(original.getGroup(), original.category(), original.pattern, original.getResultItem(null), original.showNotification());
        this.original = original;
    }

    @Override
    public ItemStack assemble(final CraftingInput input, final HolderLookup.Provider registries) {
        final ItemStack turret = super.assemble(input, registries);
        final ItemStack vial = vial(input);
        if (!vial.isEmpty()) {
            StaffCannonFuel.install(turret, vial);
        }
        return turret;
    }

    /**
     * A vial in the grid wins over one loaded in a staff weapon. EMPTY when there is neither.
     */
    private static ItemStack vial(final CraftingInput input) {
        for (int slot = 0; slot < input.size(); slot++) {
            if (StaffCannonFuel.isVial(input.getItem(slot))) {
                return input.getItem(slot);
            }
        }
        for (int slot = 0; slot < input.size(); slot++) {
            final ItemStack stack = input.getItem(slot);
            if (stack.getItem() instanceof final StaffWeaponItem weapon && StaffCannonFuel.isVial(weapon.getHeldItem(stack))) {
                return weapon.getHeldItem(stack);
            }
        }
        return ItemStack.EMPTY;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return SERIALIZER;
    }

    private static final class Serializer implements RecipeSerializer<StaffCannonRecipe> {
        /**
         * Decoding wraps a shaped recipe and encoding unwraps it again.
         */
        private static final MapCodec<StaffCannonRecipe> CODEC = RecipeSerializer.SHAPED_RECIPE.codec()
                .xmap(StaffCannonRecipe::new, recipe -> recipe.original);
        private static final StreamCodec<RegistryFriendlyByteBuf, StaffCannonRecipe> STREAM_CODEC =
                RecipeSerializer.SHAPED_RECIPE.streamCodec().map(StaffCannonRecipe::new, recipe -> recipe.original);

        @Override
        public MapCodec<StaffCannonRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, StaffCannonRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    }
}
