/*
 * Checks, inside the shared test game, that a ZPM put into the triple hub's item slots passes its
 * energy to a Tauri crystal interface directly below it. The test places the interface,
 * sneak-places the hub on it, and fills the hub's slots through its item-handler capability. It
 * then ticks the overworld and compares the energy the ZPM lost with the energy the interface now
 * holds.
 */
package com.welbelix.sgjourney_mobs.zpm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.BlockPlay;
import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.block_entities.stargate.TauriCrystalInterfaceEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.povstalec.sgjourney.common.init.ItemInit;
import net.povstalec.sgjourney.common.items.ZeroPointModule;
import org.junit.jupiter.api.Test;

/** The triple ZPM hub holds ZPMs and sends their energy down into the block below. */
class TripleZpmHubTest {
    private final ServerLevel level = TestGame.overworld();

    @Test
    void zpmEnergyFlowsDownIntoTheInterface() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("zpm_tech", base.north(2), Direction.SOUTH);
        // The asserts below find this interface at base and the hub at base.above(), so each place
        // call puts the new block on top of the block at the given position.
        BlockPlay.place(player, new ItemStack(ModBlocks.TAURI_CRYSTAL_INTERFACE.get()), base.below());
        // Sneaking, so the click places the hub on the interface instead of opening it.
        player.setShiftKeyDown(true);
        BlockPlay.place(player, new ItemStack(TripleZpmHubRegistration.BLOCK), base);
        player.setShiftKeyDown(false);
        TauriCrystalInterfaceEntity below = assertInstanceOf(TauriCrystalInterfaceEntity.class, level.getBlockEntity(base));
        assertInstanceOf(TripleZpmHubBlockEntity.class, level.getBlockEntity(base.above()));

        IItemHandler slots = level.getCapability(Capabilities.ItemHandler.BLOCK, base.above(), Direction.NORTH);
        // Slot 0 refuses a diamond, so the whole one-item stack comes back and the count is 1,
        // while slot 1 takes the ZPM and returns an empty stack.
        assertEquals(1, slots.insertItem(0, new ItemStack(Items.DIAMOND), false).getCount());
        assertTrue(slots.insertItem(1, new ItemStack(ItemInit.ZPM.get()), false).isEmpty());
        long before = ZeroPointModule.getEnergy(slots.getStackInSlot(1));

        BlockPlay.tickOverworld(3);
        long sent = before - ZeroPointModule.getEnergy(slots.getStackInSlot(1));
        assertTrue(sent > 0);
        // This equality holds only if the interface started empty and everything the ZPM gave up
        // in three ticks landed in it.
        assertEquals(sent, below.getEnergyStorage().getTrueEnergyStored());
    }
}
