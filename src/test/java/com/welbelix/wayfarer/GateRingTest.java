/*
 * Checks the ring gate's multiblock through real player clicks built by GateSite. Placing the gate
 * item fills every cell of GateStructure.CELLS around the anchor with frame parts, and a frame
 * part shares the anchor's energy storage. A sneak-click with a block in the off hand camouflages
 * eligible cells, and an empty off hand clears them. A blocked cell stops placement, and breaking
 * one part removes the whole ring. Each anchor sits 100 blocks further along x, all at x 20000 or
 * more, so the cleanup after each test removes these gates.
 */
package com.welbelix.wayfarer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.neoforge.capabilities.Capabilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Ring gates are placed as a multiblock, inspected by right-click and camouflaged with the off hand (closing by right-click: GateDialingTest). */
class GateRingTest {
    /**
     * Runs after every test so the next test, or any later test sharing the world, never finds a
     * gate or a t1_ player left over from this one.
     */
    @AfterEach
    void removeGates() {
        GateSite.removeGates();
    }

    @Test
    void placingAGateBuildsTheRingAndRightClickShowsEnergyAndAddresses() {
        BlockPos anchor = new BlockPos(20000, 100, 20000);
        // The floor reaches 6 blocks each way (13 by 13), and the player stands 3.5 blocks south
        // looking north, so the gate placed next faces south.
        var player = GateSite.floorAndPlayer("t1_ring", anchor, 6);
        var level = TestGame.overworld();

        GateSite.place(player, Wayfarer.GATE_ITEM.get(), anchor);
        // The facing comes from the player's look: yaw 180 looks north, so the gate faces south
        // toward the player.
        assertEquals(Direction.SOUTH, level.getBlockState(anchor).getValue(GateBlock.FACING));
        // Cell (0, 0) is the anchor, which holds the gate block rather than a part, so it is the
        // only cell let off the check; the position is the failure message.
        for (GateStructure.Cell cell : GateStructure.CELLS) {
            BlockPos pos = GateStructure.position(anchor, Direction.SOUTH, cell.u(), cell.v());
            assertTrue(cell.equals(new GateStructure.Cell(0, 0)) || level.getBlockState(pos).is(Wayfarer.PART.get()), pos.toString());
        }
        // A frame part answers for the gate's energy, as the anchor does.
        GateBlockEntity gate = (GateBlockEntity) level.getBlockEntity(anchor);
        // Cell (0, 7) sits seven blocks above the anchor and is the cell the tests call the top.
        BlockPos top = GateStructure.position(anchor, Direction.SOUTH, 0, 7);
        // assertSame requires the part to return the very storage object the anchor holds, not a
        // copy with equal contents.
        assertSame(gate.power(), level.getCapability(Capabilities.EnergyStorage.BLOCK, top, null));

        // place() leaves the main hand empty, so this is a bare-hand right-click on a frame part,
        // not on the anchor.
        GateSite.use(player, top, Direction.SOUTH);
        var messages = GateSite.messages(player);
        assertTrue(messages.stream().anyMatch(line -> line.startsWith("Gate energy: ")), messages.toString());
        // The gate address is two digits followed by six more dash-separated pairs, seven symbols
        // in all; the direct address on the next line has nine.
        assertTrue(messages.stream().anyMatch(line -> line.matches("message\\.wayfarer\\.address\\[\\d\\d(-\\d\\d){6}]")), messages.toString());
        assertTrue(messages.stream().anyMatch(line -> line.matches("message\\.wayfarer\\.direct_address\\[\\d\\d(-\\d\\d){8}]")), messages.toString());
        assertTrue(messages.contains("message.wayfarer.use_dhd"), messages.toString());
    }

    @Test
    void sneakClickWithABlockInTheOffHandCamouflagesOnlyBottomCells() {
        BlockPos anchor = new BlockPos(20100, 100, 20000);
        var player = GateSite.floorAndPlayer("t1_camo", anchor, 6);
        var level = TestGame.overworld();
        GateSite.place(player, Wayfarer.GATE_ITEM.get(), anchor);
        GateBlockEntity gate = (GateBlockEntity) level.getBlockEntity(anchor);

        // Camouflage needs both a sneak and a block in the off hand; the main hand is still empty
        // from place().
        player.setShiftKeyDown(true);
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.CHISELED_STONE_BRICKS));
        GateSite.use(player, anchor, Direction.SOUTH);
        // assertSame works because a block's default state is one shared instance, so the cell
        // must store exactly that state.
        assertSame(Blocks.CHISELED_STONE_BRICKS.defaultBlockState(), gate.appearance(0, 0));
        // Once camouflaged, the anchor's collision shape becomes a full cube, like the disguising
        // block.
        assertEquals(Shapes.block(), level.getBlockState(anchor).getShape(level, anchor));
        // The top cell is not eligible: the click falls through to the gate, which shows its addresses.
        BlockPos top = GateStructure.position(anchor, Direction.SOUTH, 0, 7);
        GateSite.use(player, top, Direction.SOUTH);
        assertNull(gate.appearance(0, 7));
        // A block with a block entity (the generator) is refused.
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Wayfarer.GENERATOR_ITEM.get()));
        // Cell (1, 0) is a bottom cell beside the anchor, so the refusal below comes from the
        // generator, not from where the cell is.
        BlockPos side = GateStructure.position(anchor, Direction.SOUTH, 1, 0);
        GateSite.use(player, side, Direction.SOUTH);
        assertNull(gate.appearance(1, 0));
        assertTrue(GateSite.messages(player).contains("message.wayfarer.camouflage_invalid"));
        // An empty off hand clears the cell again.
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        GateSite.use(player, anchor, Direction.SOUTH);
        assertNull(gate.appearance(0, 0));
    }

    @Test
    void aBlockedRingIsNotPlacedAndBreakingTheGateRemovesEveryPart() {
        // The floor is laid before the gate, and nothing has been placed yet, so the cobblestone
        // put in the top cell is the only obstruction.
        BlockPos anchor = new BlockPos(20200, 100, 20000);
        var player = GateSite.floorAndPlayer("t1_blocked", anchor, 6);
        var level = TestGame.overworld();
        BlockPos topCell = GateStructure.position(anchor, Direction.SOUTH, 0, 7);
        // Flag 3 updates neighbours and sends the change to clients.
        level.setBlock(topCell, Blocks.COBBLESTONE.defaultBlockState(), 3);
        GateSite.place(player, Wayfarer.GATE_ITEM.get(), anchor);
        // A single blocked cell refuses the whole placement, so not even the anchor is set.
        assertTrue(level.getBlockState(anchor).isAir());

        level.setBlock(topCell, Blocks.AIR.defaultBlockState(), 3);
        // With the top cell cleared, the same placement now goes through.
        GateSite.place(player, Wayfarer.GATE_ITEM.get(), anchor);
        assertTrue(level.getBlockState(topCell).is(Wayfarer.PART.get()));
        // Breaking one frame part takes the whole gate down.
        level.destroyBlock(topCell, false);
        // Checks every cell, the anchor included, so no part survives anywhere in the ring.
        assertFalse(level.getBlockState(anchor).is(Wayfarer.GATE.get()));
        for (GateStructure.Cell cell : GateStructure.CELLS)
            assertFalse(level.getBlockState(GateStructure.position(anchor, Direction.SOUTH, cell.u(), cell.v())).is(Wayfarer.PART.get()));
    }
}
