/*
 * Places a Goa'uld neutron activator facing north and reaches it through Mekanism's chemical
 * capability on its east input face and west output face. It feeds 100 lithium and shows the
 * machine reports no fuel until liquid naquadah is added to its fuel tank. With fuel, two ticks
 * turn all the lithium into tritium. The first tick is capped at 64 operations, and the tank ends
 * two units lower.
 */
package com.welbelix.sgjourney_mobs.neutron;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.BlockPlay;
import com.welbelix.sgjourney_mobs.TestGame;
import mekanism.MekanismStandIn;
import mekanism.api.Action;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalHandler;
import mekanism.common.capabilities.Capabilities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.povstalec.sgjourney.common.init.FluidInit;
import org.junit.jupiter.api.Test;

/** The Goa'uld neutron activator runs Mekanism's activating recipes on naquadah, fed and drained on its two faces. */
class NeutronActivatorTest {
    @Test
    void lithiumFedToTheInputFaceBecomesTritiumAtTheOutputFace() {
        ServerLevel level = TestGame.overworld();
        BlockPos base = BlockPlay.area();
        // Facing north: the input face is east, the output face west.
        level.setBlock(base, NeutronRegistration.BLOCK.defaultBlockState(), 3);
        // The instance check also returns the block entity, already cast, for reading its status
        // and fuel tank.
        NeutronBlockEntity machine = assertInstanceOf(NeutronBlockEntity.class, level.getBlockEntity(base));
        IChemicalHandler input = level.getCapability(Capabilities.CHEMICAL.block(), base, Direction.EAST);
        IChemicalHandler output = level.getCapability(Capabilities.CHEMICAL.block(), base, Direction.WEST);
        // All 100 lithium fits in the input tank, so nothing is handed back.
        assertTrue(input.insertChemical(new ChemicalStack(MekanismStandIn.LITHIUM.get(), 100), Action.EXECUTE).isEmpty());

        TestGame.tick(2);
        // Status 2 is the no-fuel state; the lithium waits while the fuel tank is empty.
        assertEquals(2, machine.status, "no fuel");
        machine.fuel.fill(new FluidStack(FluidInit.LIQUID_NAQUADAH_SOURCE.get(), 100), IFluidHandler.FluidAction.EXECUTE);
        // At most 64 operations a tick, one lithium to one tritium each, one naquadah a working tick.
        TestGame.tick(1);
        // Tank 1 on the output face holds the tritium; one tick processed only 64 of the 100
        // lithium.
        assertEquals(64, output.getChemicalInTank(1).getAmount());
        TestGame.tick(1);
        // The second tick handles the remaining 36, emptying the input tank.
        assertEquals(0, input.getChemicalInTank(0).getAmount());
        ChemicalStack drained = output.extractChemical(1, 1000, Action.EXECUTE);
        assertEquals(MekanismStandIn.TRITIUM.get(), drained.getChemical());
        // All 64 plus 36 tritium is drained in one extract, up to 1000.
        assertEquals(100, drained.getAmount());
        // Each of the two working ticks burned one naquadah, so 100 becomes 98.
        assertEquals(98, machine.fuel.getFluidAmount());
    }
}
