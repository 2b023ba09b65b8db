/*
 * Runs naquadah liquidizer recipes that match only the item in input slot 0 and need either no
 * input fluid or lava, while refusing all input fluid. Item access depends on side: the top and
 * unsided queries get the input handler, the bottom gets fluid-item output slot 0, and the other
 * sides get fluid-item input slot 1. Fluid is exposed only downward as a drain-only view of the
 * output tank. Capacities and rates are read from config on every call.
 */
package com.welbelix.sgjourney_mobs.liquidizer;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.RangedWrapper;
import net.povstalec.sgjourney.common.block_entities.tech.AbstractLiquidizerEntity;
import net.povstalec.sgjourney.common.config.CommonTechConfig;
import net.povstalec.sgjourney.common.config.SyncedConfig;
import net.povstalec.sgjourney.common.recipe.LiquidizingRecipe;

public final class AdvancedLiquidizerBlockEntity extends AbstractLiquidizerEntity<LiquidizingRecipe.NaquadahLiquidizer> {
    public AdvancedLiquidizerBlockEntity(BlockPos pos, BlockState state) {
        super(AdvancedLiquidizerRegistration.BLOCK_ENTITY, pos, state);
    }

    @Override protected RecipeType<LiquidizingRecipe.NaquadahLiquidizer> getRecipeType() { return LiquidizingRecipe.NaquadahLiquidizer.TYPE; }

    @Override protected Optional<RecipeHolder<LiquidizingRecipe.NaquadahLiquidizer>> getRecipe() {
        // Yields no recipe before the entity has a level or while slot 0 is empty.
        if (level == null || itemInputHandler.getStackInSlot(0).isEmpty()) return Optional.empty();
        // Takes the first match in recipe manager order. A recipe needing water is skipped, and
        // one with no input fluid or lava passes. Only the first ingredient is tested against slot
        // 0, and recipes with no ingredients are skipped.
        return level.getRecipeManager().getAllRecipesFor(getRecipeType()).stream()
                .filter(recipe -> recipe.value().getInputFluid().isEmpty() || recipe.value().getInputFluid().getFluid().isSame(Fluids.LAVA))
                .filter(recipe -> !recipe.value().getIngredients().isEmpty() && recipe.value().getIngredients().get(0).test(itemInputHandler.getStackInSlot(0))).findFirst();
    }

    /**
     * Takes exactly one item from slot 0 for every recipe, whatever its ingredient count.
     */
    @Override public void depleteIngredients(LiquidizingRecipe.NaquadahLiquidizer recipe) { itemInputHandler.extractItem(0, 1, false); }
    @Override public boolean isDesiredInputFluid(FluidStack fluidStack) { return false; }

    @Override public IItemHandler getItemHandler(Direction side) {
        // A null side, meaning an unsided query, gets the full item input handler.
        if (side == null || side == Direction.UP) return itemInputHandler;
        // The range 0 to 1 exposes only slot 0 of the fluid-item output handler.
        if (side == Direction.DOWN) return new RangedWrapper(fluidItemOutputHandler, 0, 1);
        // The range 1 to 2 exposes only slot 1 of the fluid-item input handler.
        return new RangedWrapper(fluidItemInputHandler, 1, 2);
    }

    /**
     * A drain-only view of outputFluidTank: it reports one tank, accepts no fluid and fills
     * nothing.
     */
    private final IFluidHandler fluidOutput = new IFluidHandler() {
        @Override public int getTanks() { return 1; }
        @Override public FluidStack getFluidInTank(int tank) { return outputFluidTank.getFluid().copy(); }
        @Override public int getTankCapacity(int tank) { return outputFluidTankCapacity(); }
        @Override public boolean isFluidValid(int tank, FluidStack stack) { return false; }
        @Override public int fill(FluidStack resource, FluidAction action) { return 0; }
        @Override public FluidStack drain(int maxDrain, FluidAction action) {
            // Caps each drain at maxFluidExtract. With a request of 5000 and a limit of 1000, 1000
            // is drained; a negative request is raised to 0.
            return outputFluidTank.drain(Math.max(0, Math.min(maxDrain, maxFluidExtract())), action);
        }
        @Override public FluidStack drain(FluidStack resource, FluidAction action) {
            // A request for a different fluid or different components drains nothing.
            if (!FluidStack.isSameFluidSameComponents(resource, outputFluidTank.getFluid())) return FluidStack.EMPTY;
            return drain(resource.getAmount(), action);
        }
    };

    @Override public IFluidHandler getFluidHandler(Direction side) {
        // All other sides get null, so pipes there see no fluid capability.
        return side == null || side == Direction.DOWN ? fluidOutput : null;
    }

    @Override public int inputFluidTankCapacity() { return CommonTechConfig.naquadah_liquidizer_fluid_input_capacity.get(); }
    @Override public int maxFluidReceive() { return CommonTechConfig.naquadah_liquidizer_max_fluid_receive.get(); }
    @Override public int outputFluidTankCapacity() { return CommonTechConfig.naquadah_liquidizer_fluid_output_capacity.get(); }
    @Override public int maxFluidExtract() { return CommonTechConfig.naquadah_liquidizer_max_fluid_extract.get(); }

    @Override public long getEnergyCapacity() {
        // The client reads the synced value so the GUI's energy figures match the server. A null
        // level is treated as the server side.
        return level != null && level.isClientSide()
                ? SyncedConfig.naquadah_liquidizer_energy_capacity.get()
                : CommonTechConfig.naquadah_liquidizer_energy_capacity.get();
    }

    @Override public long getMaxEnergyReceive() { return CommonTechConfig.naquadah_liquidizer_max_energy_receive.get(); }
    /**
     * Zero extraction means no energy can be pulled out of the machine.
     */
    @Override public long getMaxEnergyExtract() { return 0; }
    @Override public long energyPerProgressTick() { return CommonTechConfig.naquadah_liquidizer_energy_per_tick.get(); }
}
