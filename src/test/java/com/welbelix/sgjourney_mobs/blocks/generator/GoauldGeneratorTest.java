/*
 * Builds Goa'uld naquadah generators in the test world and checks them through the game's own
 * capabilities, menus and ticks. buildShell lays out the 5x5x5 frame at a given corner and leaves
 * the controller cell at (2,2,0) empty, so each test can fill it either by placement or directly.
 * Each test then ticks the overworld so the controller can check the frame and set FORMED. After
 * that, fuel goes in through a fluid port and energy is read from ports or from a neighbouring
 * block. The expected fuel and energy figures follow from the threshold rates given in the test
 * comments.
 */
package com.welbelix.sgjourney_mobs.blocks.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.BlockPlay;
import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.block_entities.generator.GoauldGeneratorControllerBlockEntity;
import com.welbelix.sgjourney_mobs.menu.GoauldGeneratorMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.povstalec.sgjourney.common.init.FluidInit;
import org.junit.jupiter.api.Test;

/** Goa'uld naquadah generator: 5x5x5 build, fuel in, FE out, controller buttons. */
class GoauldGeneratorTest {
    private final ServerLevel level = TestGame.overworld();

    /** Casing edges, glass faces, a plain port in the middle of the south face, the core column; the controller cell is left empty. */
    private void buildShell(BlockPos min) {
        // Each cell's kind comes from how many of its coordinates lie on the frame's outside
        // planes (0 or 4). Two or three means an edge or corner, one means a face, and none means
        // the interior. For example, (0,0,0) counts 3 and is casing, and (2,0,3) counts 1 and is
        // glass. (2,2,2) counts 0 and, with x and z at 2, is core, so the core is the column
        // (2,1..3,2).
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 5; y++) {
                for (int z = 0; z < 5; z++) {
                    int boundary = (x == 0 || x == 4 ? 1 : 0) + (y == 0 || y == 4 ? 1 : 0) + (z == 0 || z == 4 ? 1 : 0);
                    Block block = boundary >= 2 ? ModBlocks.GOAULD_GENERATOR_CASING.get()
                            : boundary == 1 ? ModBlocks.GOAULD_GENERATOR_GLASS.get()
                            : x == 2 && z == 2 ? ModBlocks.GOAULD_GENERATOR_CORE.get() : Blocks.AIR;
                    // Flag 3 makes each change notify neighbours and reach clients, like a normal
                    // placement.
                    level.setBlock(min.offset(x, y, z), block.defaultBlockState(), 3);
                }
            }
        }
        // Cleared after the loop, because the loop puts glass in this face cell; the controller
        // goes here.
        level.setBlock(min.offset(2, 2, 0), Blocks.AIR.defaultBlockState(), 3);
        // Replaces the glass in the middle of the opposite face with the fuel port.
        level.setBlock(min.offset(2, 2, 4), ModBlocks.GOAULD_GENERATOR_PORT.get().defaultBlockState(), 3);
    }

    /**
     * Fills for real (EXECUTE rather than SIMULATE) and returns the amount the handler accepted,
     * in mB.
     */
    private int fill(IFluidHandler port, FluidStack stack) {
        return port.fill(stack, IFluidHandler.FluidAction.EXECUTE);
    }

    @Test
    void formedGeneratorBurnsNaquadahAndPushesEnergyOut() {
        BlockPos min = BlockPlay.area();
        buildShell(min);
        BlockPos portPos = min.offset(2, 2, 4);
        // Looked up from the south, which is the outward side of the port's face.
        IFluidHandler port = level.getCapability(Capabilities.FluidHandler.BLOCK, portPos, Direction.SOUTH);
        ServerPlayer player = BlockPlay.player("reactor", min.offset(2, 2, -3), Direction.SOUTH);
        // The player stands north of the frame looking south and places against the casing below
        // the empty cell. The controller therefore lands at (2,2,0) and faces NORTH, back toward
        // the player.
        BlockPlay.place(player, new ItemStack(ModBlocks.GOAULD_GENERATOR_CONTROLLER.get()), min.offset(2, 1, 0));
        BlockPos controllerPos = min.offset(2, 2, 0);
        GoauldGeneratorControllerBlockEntity controller = assertInstanceOf(GoauldGeneratorControllerBlockEntity.class, level.getBlockEntity(controllerPos));
        assertEquals(Direction.NORTH, level.getBlockState(controllerPos).getValue(GoauldGeneratorControllerBlock.FACING));

        // One tick is enough for the first structure check to form the generator.
        BlockPlay.tickOverworld(1);
        assertTrue(controller.isFormed());
        assertTrue(level.getBlockState(min).getValue(GoauldGeneratorPartBlock.FORMED));
        // Only heavy liquid naquadah goes in, through the port.
        assertEquals(0, fill(port, new FluidStack(Fluids.WATER, 1000)));
        assertEquals(1000, fill(port, new FluidStack(FluidInit.HEAVY_LIQUID_NAQUADAH_SOURCE.get(), 1000)));

        // An anvil behind the port takes the energy: threshold 1 makes 100 000 FE for a quarter mB each tick.
        level.setBlock(portPos.south(), ModBlocks.GOAULD_ANVIL.get().defaultBlockState(), 3);
        IEnergyStorage anvil = level.getCapability(Capabilities.EnergyStorage.BLOCK, portPos.south(), Direction.NORTH);
        // Four ticks at a quarter mB each burn 1 mB of the 1000, leaving 999. They make 4 x 100
        // 000 = 400 000 FE, split between the controller's store and the anvil, and the anvil must
        // hold at least three ticks' worth.
        BlockPlay.tickOverworld(4);
        assertTrue(controller.isActive());
        assertTrue(level.getBlockState(controllerPos).getValue(GoauldGeneratorControllerBlock.LIT));
        assertEquals(999, controller.getFuelStack().getAmount());
        assertEquals(400_000, anvil.getEnergyStored() + controller.getEnergyStored());
        assertTrue(anvil.getEnergyStored() >= 300_000);

        // The controller's menu: 110 sets threshold 10 (1 000 000 FE, 2.5 mB a tick), 0 switches it off.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        BlockPlay.use(player, controllerPos, Direction.NORTH);
        GoauldGeneratorMenu menu = assertInstanceOf(GoauldGeneratorMenu.class, player.containerMenu);
        assertTrue(menu.clickMenuButton(player, 110));
        // An id outside the threshold buttons is refused and leaves the threshold at 10.
        assertFalse(menu.clickMenuButton(player, 200));
        assertEquals(10, controller.getReactionThreshold());
        // Two ticks at 2.5 mB burn 5 mB: 999 - 5 = 994.
        BlockPlay.tickOverworld(2);
        assertEquals(994, controller.getFuelStack().getAmount());
        menu.clickMenuButton(player, GoauldGeneratorMenu.TOGGLE_ENABLED_BUTTON);
        // Once switched off, the generator burns nothing more, so the fuel stays at 994.
        BlockPlay.tickOverworld(2);
        assertFalse(controller.isActive());
        assertEquals(994, controller.getFuelStack().getAmount());
        player.closeContainer();
    }

    @Test
    void brokenShellUnformsAndTakesNoFuel() {
        BlockPos min = BlockPlay.area();
        buildShell(min);
        // The controller is set straight into the empty cell, without a player placing it.
        level.setBlock(min.offset(2, 2, 0), ModBlocks.GOAULD_GENERATOR_CONTROLLER.get().defaultBlockState(), 3);
        GoauldGeneratorControllerBlockEntity controller = (GoauldGeneratorControllerBlockEntity) level.getBlockEntity(min.offset(2, 2, 0));
        IFluidHandler port = level.getCapability(Capabilities.FluidHandler.BLOCK, min.offset(2, 2, 4), Direction.SOUTH);
        BlockPlay.tickOverworld(1);
        assertTrue(controller.isFormed());

        // A glass face where an edge needs casing: the next check (21 ticks on) unforms it.
        level.setBlock(min.offset(0, 2, 0), ModBlocks.GOAULD_GENERATOR_GLASS.get().defaultBlockState(), 3);
        BlockPlay.tickOverworld(21);
        assertFalse(controller.isFormed());
        // The casing corner at min shows that the shell blocks lose their formed state as well as
        // the controller.
        assertFalse(level.getBlockState(min).getValue(GoauldGeneratorPartBlock.FORMED));
        // An unformed generator's port accepts nothing, even the right fuel.
        assertEquals(0, fill(port, new FluidStack(FluidInit.HEAVY_LIQUID_NAQUADAH_SOURCE.get(), 1000)));

        // Casing back, but the core column broken: still unformed. With the core back but no port, too.
        level.setBlock(min.offset(0, 2, 0), ModBlocks.GOAULD_GENERATOR_CASING.get().defaultBlockState(), 3);
        // Removes the top block of the core column, (2,3,2).
        level.setBlock(min.offset(2, 3, 2), Blocks.AIR.defaultBlockState(), 3);
        BlockPlay.tickOverworld(21);
        assertFalse(controller.isFormed());
        level.setBlock(min.offset(2, 3, 2), ModBlocks.GOAULD_GENERATOR_CORE.get().defaultBlockState(), 3);
        // Glass in the port's cell leaves the frame with no port at all.
        level.setBlock(min.offset(2, 2, 4), ModBlocks.GOAULD_GENERATOR_GLASS.get().defaultBlockState(), 3);
        BlockPlay.tickOverworld(21);
        assertFalse(controller.isFormed());
        // An energy port in that cell is enough for the frame to form again.
        level.setBlock(min.offset(2, 2, 4), ModBlocks.GOAULD_GENERATOR_ENERGY_PORT.get().defaultBlockState(), 3);
        BlockPlay.tickOverworld(21);
        assertTrue(controller.isFormed());
        // An energy-only port offers no fluid handler at all.
        assertNull(level.getCapability(Capabilities.FluidHandler.BLOCK, min.offset(2, 2, 4), Direction.SOUTH));
    }

    @Test
    void allPortsShareOneTicksWorthOfOutput() {
        BlockPos min = BlockPlay.area();
        buildShell(min);
        // Adds an energy-only port in the middle of the east face, so two ports draw on the same
        // output.
        level.setBlock(min.offset(4, 2, 2), ModBlocks.GOAULD_GENERATOR_ENERGY_PORT.get().defaultBlockState(), 3);
        level.setBlock(min.offset(2, 2, 0), ModBlocks.GOAULD_GENERATOR_CONTROLLER.get().defaultBlockState(), 3);
        BlockPlay.tickOverworld(1);
        IFluidHandler fuel = level.getCapability(Capabilities.FluidHandler.BLOCK, min.offset(2, 2, 4), Direction.SOUTH);
        // 100 mB is far more than five ticks burn at a quarter mB each (1.25 mB).
        fill(fuel, new FluidStack(FluidInit.HEAVY_LIQUID_NAQUADAH_SOURCE.get(), 100));
        BlockPlay.tickOverworld(5);

        // Threshold 1 allows 100 000 FE out per tick in all, however many ports ask.
        IEnergyStorage south = level.getCapability(Capabilities.EnergyStorage.BLOCK, min.offset(2, 2, 4), Direction.SOUTH);
        IEnergyStorage east = level.getCapability(Capabilities.EnergyStorage.BLOCK, min.offset(4, 2, 2), Direction.EAST);
        // South takes 80 000 of the tick's 100 000. East then gets only the 20 000 left, and after
        // that south gets nothing.
        assertEquals(80_000, south.extractEnergy(80_000, false));
        // Simulating (true) reports the same 20 000 without taking it, so the real extract that
        // follows still finds it.
        assertEquals(20_000, east.extractEnergy(80_000, true));
        assertEquals(20_000, east.extractEnergy(80_000, false));
        assertEquals(0, south.extractEnergy(1, false));
        // Ports never take energy in.
        assertEquals(0, east.receiveEnergy(1000, false));
        BlockPlay.tickOverworld(1);
        // A new tick gives a fresh 100 000, and the request for 200 000 is capped to that.
        assertEquals(100_000, east.extractEnergy(200_000, false));
    }
}
