/*
 * Places an advanced liquidizer and reaches it only through its NeoForge capabilities: energy on
 * the north face, items on the top and fluid on the bottom. It feeds two naquadah and half a
 * recipe's energy, and checks that the machine stalls with no output. It then tops the energy up
 * and checks that exactly one item became 100 of liquid naquadah.
 */
package com.welbelix.sgjourney_mobs.liquidizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.BlockPlay;
import com.welbelix.sgjourney_mobs.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.povstalec.sgjourney.common.init.FluidInit;
import net.povstalec.sgjourney.common.init.ItemInit;
import org.junit.jupiter.api.Test;

/** The advanced naquadah liquidizer runs Stargate Journey's liquidizing recipes on FE. */
class AdvancedLiquidizerTest {
    /**
     * The overworld is shared with the other tests, which is why each test takes its own clear
     * spot from BlockPlay.area().
     */
    private final ServerLevel level = TestGame.overworld();

    @Test
    void naquadahBecomesLiquidNaquadahForItsEnergyOfferedOnlyBelow() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("liquidizer_tech", base.north(2), Direction.SOUTH);
        // Placing the item against the block below puts the machine at base, the position every
        // capability lookup uses.
        BlockPlay.place(player, new ItemStack(AdvancedLiquidizerRegistration.BLOCK), base.below());
        IEnergyStorage energy = level.getCapability(Capabilities.EnergyStorage.BLOCK, base, Direction.NORTH);
        IItemHandler top = level.getCapability(Capabilities.ItemHandler.BLOCK, base, Direction.UP);
        IFluidHandler bottom = level.getCapability(Capabilities.FluidHandler.BLOCK, base, Direction.DOWN);
        // Fluid is offered on the bottom face only; asking through a side face yields no handler
        // at all.
        assertNull(level.getCapability(Capabilities.FluidHandler.BLOCK, base, Direction.NORTH));

        // Both items fit into the single top slot, so nothing is handed back.
        assertTrue(top.insertItem(0, new ItemStack(ItemInit.NAQUADAH.get(), 2), false).isEmpty());
        // A recipe takes 100 progress ticks at 10 FE each; with half that energy it stalls halfway.
        assertEquals(500, energy.receiveEnergy(500, false));
        // Sixty ticks exceed the 50 that 500 FE pays for, so the energy is spent while progress
        // sits at 50 of 100.
        BlockPlay.tickOverworld(60);
        assertEquals(0, energy.getEnergyStored());
        // A half-finished recipe has produced no fluid yet.
        assertTrue(bottom.getFluidInTank(0).isEmpty());

        // Another 500 FE pays for the remaining 50 progress ticks, which is why fifty ticks are
        // enough below.
        energy.receiveEnergy(500, false);
        BlockPlay.tickOverworld(50);
        FluidStack drained = bottom.drain(1000, IFluidHandler.FluidAction.EXECUTE);
        assertTrue(drained.is(FluidInit.LIQUID_NAQUADAH_SOURCE.get()));
        // One recipe yields 100 of liquid naquadah; draining up to 1000 takes all of it.
        assertEquals(100, drained.getAmount());
        // The recipe consumed one of the two items, leaving one in the slot.
        assertEquals(1, top.getStackInSlot(0).getCount());
    }
}
