/*
 * Checks that the mod's machines offer energy, fluid and item handlers through the level lookup,
 * that Vanir armour keeps its charge on the stack, and that shared block-entity types accept the
 * mod's blocks. Each block is placed in a fixed row far from other tests.
 */
package com.welbelix.sgjourney_mobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.povstalec.sgjourney.common.init.BlockEntityInit;
import org.junit.jupiter.api.Test;

/** Energy, fluid and item capabilities on the mod's machines and armour, and the shared block-entity types. */
class CapabilitiesTest {
    /**
     * Offsets along x keep each block apart; flag 3 updates neighbours and sends the change to
     * clients.
     */
    private static BlockPos put(Block block, int x) {
        BlockPos pos = new BlockPos(21000 + x, 100, 21000);
        TestGame.overworld().setBlock(pos, block.defaultBlockState(), 3);
        return pos;
    }

    @Test
    void machinesAndArmourOfferTheirHandlers() {
        var level = TestGame.overworld();
        // The energy lookup is asked from a side first and then, for the anvil, with a null side.
        var tauri = level.getCapability(Capabilities.EnergyStorage.BLOCK, put(ModBlocks.TAURI_CRYSTAL_INTERFACE.get(), 0), Direction.NORTH);
        assertNotNull(tauri);
        assertNotNull(level.getCapability(Capabilities.EnergyStorage.BLOCK, put(ModBlocks.GOAULD_ANVIL.get(), 4), null));
        assertNotNull(level.getCapability(Capabilities.FluidHandler.BLOCK, put(ModBlocks.SMALL_NAQUADAH_FLUID_TANK.get(), 8), null));

        // The container's item handler writes into the container itself.
        BlockPos container = put(ModBlocks.GOAULD_CONTAINER.get(), 12);
        var items = level.getCapability(Capabilities.ItemHandler.BLOCK, container, Direction.UP);
        // With simulate false, insertItem really stores the item and returns what is left; empty
        // means it all fit.
        assertTrue(items.insertItem(0, new ItemStack(ModItems.RF_IRIS.get()), false).isEmpty());
        // Reading slot 0 of the block entity as a Container shows the insert reached the container
        // itself.
        assertTrue(((Container) level.getBlockEntity(container)).getItem(0).is(ModItems.RF_IRIS.get()));

        // Vanir armour keeps its charge on the stack, so a fresh lookup sees it.
        ItemStack helmet = new ItemStack(ModItems.VANIR_HELMET.get());
        // receiveEnergy returns the amount accepted, so stored is what the helmet actually took.
        int stored = helmet.getCapability(Capabilities.EnergyStorage.ITEM).receiveEnergy(1000, false);
        assertTrue(stored > 0);
        assertEquals(stored, helmet.getCapability(Capabilities.EnergyStorage.ITEM).getEnergyStored());
        // An item without an energy handler answers null.
        assertEquals(null, new ItemStack(ModItems.RF_IRIS.get()).getCapability(Capabilities.EnergyStorage.ITEM));

        // Shared block-entity types accept the mod's blocks.
        assertTrue(BlockEntityType.LECTERN.isValid(ModBlocks.GOAULD_LECTERN.get().defaultBlockState()));
        // The mod's spawner block must be valid for sgjourney's transport-ring block-entity type.
        assertTrue(BlockEntityInit.GOAULD_TRANSPORT_RINGS.get().isValid(ModBlocks.TRANSPORT_RING_SPAWNER.get().defaultBlockState()));
    }
}
