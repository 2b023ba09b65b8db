// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.block_entities.tech;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.povstalec.sgjourney.common.recipe.LiquidizingRecipe;

// Runs a liquidizing recipe: spends energy per progress tick and fills the output tank when done.
public abstract class AbstractLiquidizerEntity<R extends LiquidizingRecipe> extends EnergyBlockEntity {
    public static final int MAX_PROGRESS = 100;

    public ItemStackHandler itemInputHandler = handler(1);
    public ItemStackHandler fluidItemInputHandler = handler(2);
    public ItemStackHandler fluidItemOutputHandler = handler(2);
    public ItemStackHandler energyItemHandler = handler(1);
    public FluidTank outputFluidTank;
    protected int progress;

    public AbstractLiquidizerEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        outputFluidTank = new FluidTank(outputFluidTankCapacity()) {
            @Override
            protected void onContentsChanged() {
                AbstractLiquidizerEntity.this.setChanged();
            }
        };
    }

    private ItemStackHandler handler(int slots) {
        return new ItemStackHandler(slots) {
            @Override
            protected void onContentsChanged(int slot) {
                AbstractLiquidizerEntity.this.setChanged();
            }
        };
    }

    protected abstract RecipeType<R> getRecipeType();

    protected abstract Optional<RecipeHolder<R>> getRecipe();

    public abstract void depleteIngredients(R recipe);

    public abstract boolean isDesiredInputFluid(FluidStack fluidStack);

    public abstract IFluidHandler getFluidHandler(Direction side);

    public abstract int inputFluidTankCapacity();

    public abstract int maxFluidReceive();

    public abstract int outputFluidTankCapacity();

    public abstract int maxFluidExtract();

    public abstract long energyPerProgressTick();

    public FluidStack getOutputFluidStack() {
        return outputFluidTank.getFluid();
    }

    public int getProgress() {
        return progress;
    }

    public int getMaxProgress() {
        return MAX_PROGRESS;
    }

    public void dumpOutput() {
        outputFluidTank.setFluid(FluidStack.EMPTY);
        setChanged();
    }

    public static void tick(Level level, BlockPos pos, BlockState state, AbstractLiquidizerEntity<?> liquidizer) {
        if (!level.isClientSide())
            liquidizer.process();
    }

    private void process() {
        Optional<RecipeHolder<R>> recipe = getRecipe();
        if (recipe.isEmpty()) {
            progress = 0;
            return;
        }
        FluidStack output = recipe.get().value().getOutputFluid();
        if (outputFluidTank.fill(output, IFluidHandler.FluidAction.SIMULATE) < output.getAmount())
            return;
        if (energyStorage.depleteEnergy(energyPerProgressTick(), true) < energyPerProgressTick())
            return;
        energyStorage.depleteEnergy(energyPerProgressTick(), false);
        if (++progress >= MAX_PROGRESS) {
            progress = 0;
            outputFluidTank.fill(output, IFluidHandler.FluidAction.EXECUTE);
            depleteIngredients(recipe.get().value());
        }
        setChanged();
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        itemInputHandler.deserializeNBT(provider, tag.getCompound("input_inventory"));
        fluidItemInputHandler.deserializeNBT(provider, tag.getCompound("fluid_input_inventory"));
        fluidItemOutputHandler.deserializeNBT(provider, tag.getCompound("fluid_output_inventory"));
        energyItemHandler.deserializeNBT(provider, tag.getCompound("energy_inventory"));
        outputFluidTank.readFromNBT(provider, tag.getCompound("output_tank"));
        progress = tag.getInt("progress");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.put("input_inventory", itemInputHandler.serializeNBT(provider));
        tag.put("fluid_input_inventory", fluidItemInputHandler.serializeNBT(provider));
        tag.put("fluid_output_inventory", fluidItemOutputHandler.serializeNBT(provider));
        tag.put("energy_inventory", energyItemHandler.serializeNBT(provider));
        tag.put("output_tank", outputFluidTank.writeToNBT(provider, new CompoundTag()));
        tag.putInt("progress", progress);
    }
}
