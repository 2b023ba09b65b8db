/*
 * Flies a small Sable sub-level ship through an open gate into the Camelot level and checks that
 * it arrives intact. A Camelot gate is set up and dialled with the GateSite and GateDialingTest
 * helpers until the home gate reports status 20. A stone block and a chest are then assembled into
 * a ship in front of the home gate, and the ship is pushed north while the game ticks. Afterwards
 * the ship is looked up by its unique id in each level's sub-level container.
 */
package com.welbelix.wayfarer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.TestGame;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A Sable ship flown into an open gate arrives, with its blocks, at the gate it was dialled to in another level. */
class AircraftGateTest {
    /**
     * JUnit runs this after every test in the class, whether the test passed or failed, so
     * GateSite.removeGates is always called.
     */
    @AfterEach
    void removeGates() {
        GateSite.removeGates();
    }

    @Test
    void aShipFlownIntoAnOpenGateArrivesWithItsBlocksAtTheGateInAnotherLevel() {
        ServerLevel level = TestGame.overworld();
        ServerLevel camelot = GateSite.camelot();
        BlockPos away = new BlockPos(25000, 100, 25200);
        BlockPos home = new BlockPos(20300, 100, 20800);
        var player = GateSite.floorAndPlayer("t1_pilot", home, 6);
        int[] address = GateSite.camelotGate(player, away, home);
        GateBlockEntity gate = GateDialingTest.open(player, home, address, 20);

        // A stone block with a chest holding a diamond on it, assembled into a ship three blocks in front of the gate.
        BlockPos hull = BlockPos.containing(gate.portalCenter().add(0, -0.5, 3));
        level.setBlock(hull, Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(hull.above(), Blocks.CHEST.defaultBlockState(), 3);
        ((ChestBlockEntity) level.getBlockEntity(hull.above())).setItem(0, new ItemStack(Items.DIAMOND));
        var ship = SubLevelAssemblyHelper.assembleBlocks(level, hull, List.of(hull, hull.above()));

        // It flies north, a block a tick, through the horizon.
        var arrivals = SubLevelContainer.getContainer(camelot);
        // Ticks at most 100 times and stops as soon as Camelot's container knows the ship's id.
        // Only the first 5 ticks move it, each by one block toward negative z, which is north.
        // That is 5 blocks in all, enough to cross the 3 blocks to the horizon.
        for (int tick = 0; tick < 100 && arrivals.getSubLevel(ship.getUniqueId()) == null; tick++) {
            if (tick < 5) ship.logicalPose().position().sub(0, 0, 1);
            TestGame.tick(1);
        }
        var arrived = arrivals.getSubLevel(ship.getUniqueId());
        assertNotNull(arrived);
        assertNull(SubLevelContainer.getContainer(level).getSubLevel(ship.getUniqueId()));
        GateBlockEntity far = (GateBlockEntity) camelot.getBlockEntity(away);
        assertTrue(arrived.boundingBox().toMojang().getCenter().distanceTo(far.portalCenter()) < 5.0);
        // The asserts read the copied plot list in assembly order, stone first and chest second,
        // and so also check that the chest's diamond came along.
        List<BlockPos> blocks = List.copyOf(arrived.getPlot().getBlocks());
        assertEquals(2, blocks.size());
        assertTrue(camelot.getBlockState(blocks.get(0)).is(Blocks.STONE));
        assertTrue(((ChestBlockEntity) camelot.getBlockEntity(blocks.get(1))).getItem(0).is(Items.DIAMOND));
    }
}
