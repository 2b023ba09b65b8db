/*
 * Checks the basic generator's item sides, its burning and its energy output, with each test
 * building one generator on its own floor far from the others in the shared overworld. Fuel goes
 * in through the item-handler capability of the top face, the game is ticked, and the block's LIT
 * state and the block entity's stored energy are read. The second test first blocks the generator
 * with a redstone block on its west side.
 */
package com.welbelix.wayfarer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.capabilities.Capabilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The basic generator burns furnace fuel into energy and pushes it to its neighbours. */
class BasicGeneratorTest {
    @AfterEach
    void removeGates() {
        GateSite.removeGates();
    }

    @Test
    void coalFedFromAHopperSideBurnsIntoEnergyThatFlowsToANeighbour() {
        BlockPos pos = new BlockPos(23000, 100, 23000);
        var player = GateSite.floorAndPlayer("t1_generator", pos, 4);
        var level = TestGame.overworld();
        GateSite.place(player, Wayfarer.GENERATOR_ITEM.get(), pos);
        GateSite.use(player, pos, Direction.UP);
        assertInstanceOf(BasicGeneratorMenu.class, player.containerMenu);

        var fuelSide = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP);
        // Only fuel goes in, and nothing goes in from below, where remainders come out.
        assertEquals(1, fuelSide.insertItem(0, new ItemStack(Items.DIAMOND), false).getCount());
        // Coal offered through the bottom face comes back whole with a count of 1, even though the
        // same coal is accepted through the top face on the next line.
        assertEquals(1, level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.DOWN)
                .insertItem(0, new ItemStack(Items.COAL), false).getCount());
        assertTrue(fuelSide.insertItem(0, new ItemStack(Items.COAL), false).isEmpty());

        TestGame.tick(10);
        var generator = (BasicGeneratorBlockEntity) level.getBlockEntity(pos);
        assertTrue(level.getBlockState(pos).getValue(BlockStateProperties.LIT));
        // Ten ticks of burning at 40 per tick give 10 * 40 = 400 stored, and the single coal has
        // already left the slot.
        assertEquals(10 * 40, generator.getEnergyStored());
        assertTrue(fuelSide.getStackInSlot(0).isEmpty());
        // It gives energy out but takes none in.
        assertFalse(generator.canReceive());

        BlockPos dhd = pos.east();
        GateSite.place(player, Wayfarer.MILKY_WAY_DHD_ITEM.get(), dhd);
        // The DHD's energy capability is read from its west face, which is the side touching the
        // generator at pos.
        var dhdEnergy = level.getCapability(Capabilities.EnergyStorage.BLOCK, dhd, Direction.WEST);
        TestGame.tick(5);
        assertTrue(dhdEnergy.getEnergyStored() > 0);
        // Five more ticks at 40 would have brought the total to 15 * 40 = 600, so holding less
        // means energy went out to the DHD, as its positive reading confirms.
        assertTrue(generator.getEnergyStored() < 15 * 40);
    }

    @Test
    void aRedstoneSignalPausesTheGeneratorUntilItIsRemoved() {
        BlockPos pos = new BlockPos(23100, 100, 23000);
        var player = GateSite.floorAndPlayer("t1_generator_paused", pos, 4);
        var level = TestGame.overworld();
        GateSite.place(player, Wayfarer.GENERATOR_ITEM.get(), pos);
        // The redstone block powers the generator from the west before any fuel arrives.
        level.setBlock(pos.west(), net.minecraft.world.level.block.Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        var fuelSide = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP);
        assertTrue(fuelSide.insertItem(0, new ItemStack(Items.COAL), false).isEmpty());

        TestGame.tick(10);
        var generator = (BasicGeneratorBlockEntity) level.getBlockEntity(pos);
        assertFalse(level.getBlockState(pos).getValue(BlockStateProperties.LIT));
        assertEquals(0, generator.getEnergyStored());
        // The coal stays whole, so the pause stops fuel from being taken, not only energy from
        // being made.
        assertEquals(1, fuelSide.getStackInSlot(0).getCount(), "no fuel is taken while paused");

        level.removeBlock(pos.west(), false);
        TestGame.tick(10);
        assertTrue(level.getBlockState(pos).getValue(BlockStateProperties.LIT));
        // Once the signal is gone the generator behaves like an unpaused one: 10 ticks give 400
        // stored.
        assertEquals(10 * 40, generator.getEnergyStored());
    }
}
