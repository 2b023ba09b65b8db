/*
 * Makes one block of a multiblock generator act as a fluid and energy port. The fluid and energy
 * handler calls it receives are forwarded to a linked controller block entity at a stored
 * position. Each server tick it pushes the controller's energy into adjacent energy receivers. The
 * port's block state decides whether it handles fluid, energy or both. The link is set by `link`
 * and `unlink` and saved to NBT, and neighbours' cached capabilities are invalidated whenever the
 * link changes or the entity loads or is removed.
 */
package com.welbelix.sgjourney_mobs.block_entities.generator;

import com.welbelix.sgjourney_mobs.ModBlockEntities;
import com.welbelix.sgjourney_mobs.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

public class GoauldGeneratorPortBlockEntity extends BlockEntity
        implements IFluidHandler, IEnergyStorage
{
    /**
     * NBT key under which the controller position is stored as a packed long.
     */
    private static final String CONTROLLER = "controller";

    /**
     * Null means unlinked; even when set, it only resolves to a controller that is formed and
     * counts this port as one of its parts.
     */
    @Nullable
    private BlockPos controllerPos;

    public GoauldGeneratorPortBlockEntity(BlockPos pos, BlockState state)
    {
        super(ModBlockEntities.GOAULD_GENERATOR_PORT.get(), pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, GoauldGeneratorPortBlockEntity port)
    {
        port.pushEnergy(level, pos);
    }

    /**
     * Tries all six neighbours in rotated order. For each loaded neighbour that can receive, it
     * simulates an extraction capped at the controller's max output, asks the target how much it
     * would take, then extracts exactly that and delivers it. The cap is requested again for each
     * neighbour.
     */
    private void pushEnergy(Level level, BlockPos pos)
    {
        if (!supportsEnergy())
        {
            return;
        }

        GoauldGeneratorControllerBlockEntity controller = controller();

        if (controller == null || controller.getEnergyStored() <= 0)
        {
            return;
        }

        // Start from a different side each tick so no neighbour is always served first
        Direction[] directions = Direction.values();
        // floorMod keeps the offset in 0..5 even when the packed position is negative: a sum of 13
        // gives 1 (UP first), and -1 gives 5 (EAST) where % would give -1 and an invalid index.
        int offset = Math.floorMod(level.getGameTime() + pos.asLong(), directions.length);

        for (int index = 0; index < directions.length; index++)
        {
            Direction direction = directions[(index + offset) % directions.length];
            BlockPos neighborPos = pos.relative(direction);

            // Neighbours in unloaded chunks are skipped rather than queried.
            if (!level.hasChunkAt(neighborPos))
            {
                continue;
            }

            // The capability is asked for on the neighbour's face that points back at this port.
            IEnergyStorage target = level.getCapability(Capabilities.EnergyStorage.BLOCK, neighborPos, direction.getOpposite());

            if (target == null || !target.canReceive())
            {
                continue;
            }

            int available = extractEnergy(controller.getMaxOutputPerTick(), true);

            // Returns rather than continues, since the remaining sides could get nothing either.
            if (available <= 0)
            {
                return;
            }

            int accepted = target.receiveEnergy(available, true);

            if (accepted > 0)
            {
                // Extraction is committed only for the amount the target said it would take; if
                // the real receive takes less, the difference goes back to the controller so no
                // energy is lost.
                int extracted = extractEnergy(accepted, false);
                int received = target.receiveEnergy(extracted, false);

                if (received < extracted)
                {
                    controller.refundPortEnergy(extracted - received);
                }
            }
        }
    }

    /**
     * Does nothing when already linked to this position, which avoids a needless save and
     * capability invalidation; the position is stored immutable.
     */
    public void link(BlockPos pos)
    {
        if (!pos.equals(controllerPos))
        {
            controllerPos = pos.immutable();
            setChanged();
            invalidateCapability();
        }
    }

    /**
     * Clears the link only if it points at the given controller, so a different controller cannot
     * unlink this port.
     */
    public void unlink(BlockPos expectedController)
    {
        if (expectedController.equals(controllerPos))
        {
            controllerPos = null;
            setChanged();
            invalidateCapability();
        }
    }

    /**
     * Returns null when there is no level, no link, no controller block entity at the position, an
     * unformed controller, or one that does not list this port; every handler method then answers
     * empty or zero.
     */
    @Nullable
    private GoauldGeneratorControllerBlockEntity controller()
    {
        if (level == null || controllerPos == null)
        {
            return null;
        }

        if (level.getBlockEntity(controllerPos) instanceof GoauldGeneratorControllerBlockEntity controller
                && controller.isFormed()
                && controller.isPartPosition(worldPosition))
        {
            return controller;
        }

        return null;
    }

    /**
     * Makes neighbours re-query the capabilities at this position, since what the port offers
     * depends on the link.
     */
    private void invalidateCapability()
    {
        if (level != null)
        {
            level.invalidateCapabilities(worldPosition);
        }
    }

    @Override
    public void onLoad()
    {
        super.onLoad();
        invalidateCapability();
    }

    @Override
    public void setRemoved()
    {
        invalidateCapability();
        super.setRemoved();
    }

    @Override
    public int getTanks()
    {
        return 1;
    }

    @Override
    public FluidStack getFluidInTank(int tank)
    {
        GoauldGeneratorControllerBlockEntity controller = controller();
        return tank == 0 && controller != null ? controller.getFuelStack() : FluidStack.EMPTY;
    }

    @Override
    public int getTankCapacity(int tank)
    {
        // Fixed at 64000 for tank 0 and not read from the controller.
        return tank == 0 ? 64000 : 0;
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack)
    {
        return tank == 0 && GoauldGeneratorControllerBlockEntity.isHeavyLiquidNaquadah(stack);
    }

    /**
     * Passes the fill to the controller's fuel store; returns 0 when this port type has no fluid
     * support or no controller resolves.
     */
    @Override
    public int fill(FluidStack resource, FluidAction action)
    {
        if (!supportsFluid())
        {
            return 0;
        }

        GoauldGeneratorControllerBlockEntity controller = controller();
        return controller == null ? 0 : controller.fillFuel(resource, action);
    }

    /**
     * Both drain overloads return empty, so fluid can only be inserted through the port.
     */
    @Override
    public FluidStack drain(FluidStack resource, FluidAction action)
    {
        return FluidStack.EMPTY;
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action)
    {
        return FluidStack.EMPTY;
    }

    /**
     * Energy is never accepted here; `canReceive` reports false to match.
     */
    @Override
    public int receiveEnergy(int maxReceive, boolean simulate)
    {
        return 0;
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate)
    {
        if (!supportsEnergy())
        {
            return 0;
        }

        GoauldGeneratorControllerBlockEntity controller = controller();
        return controller == null ? 0 : controller.extractEnergyForPort(maxExtract, simulate);
    }

    @Override
    public int getEnergyStored()
    {
        GoauldGeneratorControllerBlockEntity controller = controller();
        return controller == null ? 0 : controller.getEnergyStored();
    }

    /**
     * Reports a fixed maximum regardless of the controller.
     */
    @Override
    public int getMaxEnergyStored()
    {
        return 1000000000;
    }

    @Override
    public boolean canExtract()
    {
        return supportsEnergy();
    }

    @Override
    public boolean canReceive()
    {
        return false;
    }

    /**
     * The plain port supports both fluid and energy; the fluid and energy variants each support
     * only one.
     */
    public boolean supportsFluid()
    {
        return getBlockState().is(ModBlocks.GOAULD_GENERATOR_PORT.get())
                || getBlockState().is(ModBlocks.GOAULD_GENERATOR_FLUID_PORT.get());
    }

    public boolean supportsEnergy()
    {
        return getBlockState().is(ModBlocks.GOAULD_GENERATOR_PORT.get())
                || getBlockState().is(ModBlocks.GOAULD_GENERATOR_ENERGY_PORT.get());
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries)
    {
        // Nothing is written when unlinked; `loadAdditional` maps a missing key back to null.
        if (controllerPos != null)
        {
            tag.putLong(CONTROLLER, controllerPos.asLong());
        }

        super.saveAdditional(tag, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries)
    {
        super.loadAdditional(tag, registries);
        controllerPos = tag.contains(CONTROLLER) ? BlockPos.of(tag.getLong(CONTROLLER)) : null;
    }
}
