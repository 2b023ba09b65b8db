/*
 * Tests the Goa'uld crusher through NeoForge capabilities. The north face exposes an energy store
 * and an input item handler, and the bottom face exposes the output handler. Items go in either by
 * inserting into the side handler or by dropping item entities onto the block. FE is pushed in,
 * and BlockPlay.tickOverworld moves time forward before the output slots are read. One test shows
 * the crusher using its own recipe table, another a Create crushing recipe loaded from data.
 */
package com.welbelix.sgjourney_mobs.crusher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.BlockPlay;
import com.welbelix.sgjourney_mobs.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import org.junit.jupiter.api.Test;

/** The Goa'uld crusher takes items dropped on it and crushes them with FE. */
class GoauldCrusherTest {
    /**
     * Every test and both handler helpers work in the same overworld.
     */
    private final ServerLevel level = TestGame.overworld();

    @Test
    void droppedCobblestoneBecomesGravelForItsEnergy() {
        // The player uses the crusher item against the block below base, so the crusher lands at
        // base.
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("miner", base.north(2), Direction.SOUTH);
        BlockPlay.place(player, new ItemStack(GoauldCrusherRegistration.BLOCK), base.below());
        assertTrue(level.getBlockEntity(base) instanceof GoauldCrusherBlockEntity);
        IEnergyStorage energy = level.getCapability(Capabilities.EnergyStorage.BLOCK, base, Direction.NORTH);
        IItemHandler side = side(base), bottom = bottom(base);

        // Only crushable items go in.
        assertEquals(1, side.insertItem(0, new ItemStack(Items.DIAMOND), false).getCount());
        // A crush takes 200 ticks at 2000 FE each; with half that energy it stalls halfway.
        assertEquals(200_000, energy.receiveEnergy(200_000, false));
        // Two cobblestones dropped 1.1 blocks above the base land on top of the crusher and are
        // taken into the input slot.
        level.addFreshEntity(new ItemEntity(level, base.getX() + 0.5, base.getY() + 1.1, base.getZ() + 0.5, new ItemStack(Items.COBBLESTONE, 2)));
        // 200,000 FE lasts 100 of the 200 ticks at 2000 FE each. After 110 ticks the crush has
        // stalled halfway with no energy left.
        BlockPlay.tickOverworld(110);
        assertEquals(0, energy.getEnergyStored());
        assertTrue(bottom.getStackInSlot(0).isEmpty());
        // Both cobblestones are still in the input, because the half-done crush has not used one
        // yet.
        assertEquals(2, side.getStackInSlot(0).getCount());

        // A second 200,000 FE covers the remaining 100 ticks, so the first gravel comes out.
        energy.receiveEnergy(200_000, false);
        BlockPlay.tickOverworld(100);
        assertTrue(bottom.getStackInSlot(0).is(Items.GRAVEL));
        // Exactly one of the two cobblestones has been used.
        assertEquals(1, side.getStackInSlot(0).getCount());
        // A hopper below can take the gravel out.
        assertEquals(1, bottom.extractItem(0, 64, false).getCount());
    }

    @Test
    void aCreateCrushingRecipeFromDataCrushesWhatTheOwnTableDoesNotInItsOwnTime() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("create_miner", base.north(2), Direction.SOUTH);
        BlockPlay.place(player, new ItemStack(GoauldCrusherRegistration.BLOCK), base.below());

        // create:crushing/emerald: an emerald into two lapis in 100 ticks (the second, 0% lapis never comes out).
        assertTrue(side(base).insertItem(0, new ItemStack(Items.EMERALD), false).isEmpty());
        // 200,000 FE is more than the 100 ticks of this recipe need at 2000 FE a tick.
        level.getCapability(Capabilities.EnergyStorage.BLOCK, base, Direction.NORTH).receiveEnergy(200_000, false);
        // After 100 ticks the recipe's own time has passed, not the 200 ticks of a cobblestone
        // crush.
        BlockPlay.tickOverworld(100);
        assertTrue(side(base).getStackInSlot(0).isEmpty());
        // The single emerald gives two lapis in the first output slot.
        assertEquals(2, bottom(base).getStackInSlot(0).getCount());
        assertTrue(bottom(base).getStackInSlot(0).is(Items.LAPIS_LAZULI));
        // The second output slot stays empty, as the zero-chance output never comes out.
        assertTrue(bottom(base).getStackInSlot(1).isEmpty());
    }

    @Test
    void cobblestoneDroppedOnAWorkingCrusherDoesNotStartTheCrushOver() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("topup_miner", base.north(2), Direction.SOUTH);
        BlockPlay.place(player, new ItemStack(GoauldCrusherRegistration.BLOCK), base.below());
        IEnergyStorage energy = level.getCapability(Capabilities.EnergyStorage.BLOCK, base, Direction.NORTH);
        // 600,000 FE is 300 ticks of work, more than the 400,000 FE that two cobblestone crushes
        // need.
        for (int i = 0; i < 3; i++) energy.receiveEnergy(200_000, false);

        level.addFreshEntity(new ItemEntity(level, base.getX() + 0.5, base.getY() + 1.1, base.getZ() + 0.5, new ItemStack(Items.COBBLESTONE)));
        // After 100 ticks the first crush is halfway done.
        BlockPlay.tickOverworld(100);
        // A second cobblestone arrives while the first one is being crushed.
        level.addFreshEntity(new ItemEntity(level, base.getX() + 0.5, base.getY() + 1.1, base.getZ() + 0.5, new ItemStack(Items.COBBLESTONE)));
        // 100 + 105 = 205 ticks covers the 200 ticks of one crush only if the drop did not reset
        // progress. After a reset there would be only 105 ticks of progress and no gravel yet.
        BlockPlay.tickOverworld(105);
        assertTrue(bottom(base).getStackInSlot(0).is(Items.GRAVEL));
    }

    /**
     * The input handler, as seen from the north face.
     */
    private IItemHandler side(BlockPos crusher) {
        return level.getCapability(Capabilities.ItemHandler.BLOCK, crusher, Direction.NORTH);
    }

    /**
     * The output handler, as seen from below, the side a hopper underneath would pull from.
     */
    private IItemHandler bottom(BlockPos crusher) {
        return level.getCapability(Capabilities.ItemHandler.BLOCK, crusher, Direction.DOWN);
    }
}
