package com.welbelix.sgjourney_mobs.blast_furnace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.BlockPlay;
import com.welbelix.sgjourney_mobs.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import org.junit.jupiter.api.Test;

/** The Goa'uld blast furnace smelts with the game's smelting recipes on FE instead of fuel. */
class GoauldBlastFurnaceTest {
    private final ServerLevel level = TestGame.overworld();

    @Test
    void rawGoldSmeltsIntoAnIngotForItsEnergyAndStallsWithout() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("smelter", base.north(2), Direction.SOUTH);
        BlockPlay.place(player, new ItemStack(GoauldBlastFurnaceRegistration.BLOCK), base.below());
        IEnergyStorage energy = level.getCapability(Capabilities.EnergyStorage.BLOCK, base, Direction.NORTH);
        IItemHandler side = level.getCapability(Capabilities.ItemHandler.BLOCK, base, Direction.NORTH);
        IItemHandler bottom = level.getCapability(Capabilities.ItemHandler.BLOCK, base, Direction.DOWN);

        // Only items with a smelting recipe go in.
        assertEquals(1, side.insertItem(0, new ItemStack(Items.DIAMOND), false).getCount());
        assertTrue(side.insertItem(0, new ItemStack(Items.RAW_GOLD, 2), false).isEmpty());

        // A smelt takes 100 ticks at 200 FE each; with half that energy it lights, then stalls halfway.
        assertEquals(10_000, energy.receiveEnergy(10_000, false));
        BlockPlay.tickOverworld(5);
        assertTrue(level.getBlockState(base).getValue(GoauldBlastFurnaceBlock.LIT));
        BlockPlay.tickOverworld(60);
        assertEquals(0, energy.getEnergyStored());
        assertFalse(level.getBlockState(base).getValue(GoauldBlastFurnaceBlock.LIT));
        assertTrue(bottom.getStackInSlot(0).isEmpty());

        // The stalled progress is kept: the other half of the energy finishes the ingot.
        energy.receiveEnergy(10_000, false);
        BlockPlay.tickOverworld(50);
        assertTrue(bottom.getStackInSlot(0).is(Items.GOLD_INGOT));
        assertEquals(1, side.getStackInSlot(0).getCount());
        assertEquals(1, bottom.extractItem(0, 64, false).getCount());

        // Another raw gold put in halfway through the next smelt does not start it over.
        energy.receiveEnergy(20_000, false);
        BlockPlay.tickOverworld(50);
        side.insertItem(0, new ItemStack(Items.RAW_GOLD), false);
        BlockPlay.tickOverworld(52);
        assertTrue(bottom.getStackInSlot(0).is(Items.GOLD_INGOT));
    }
}
