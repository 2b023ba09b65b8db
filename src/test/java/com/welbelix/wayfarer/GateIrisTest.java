/*
 * Covers installing, toggling and removing an iris or shield on a gate, both through right-clicks
 * with GateSite.use and through a redstone-driven interface, along with the energy rules. Iris
 * progress is read from gate.irisInfo(): 0 means fully open, isIrisClosed marks the other end, and
 * 62 ticks are allowed for any full move. The RF iris and the shield depend on the gate's stored
 * power, which is filled with GateSite.charge and compared before and after through
 * power().getTrueEnergyStored().
 */
package com.welbelix.wayfarer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.povstalec.sgjourney.common.blocks.tech_interface.AbstractInterfaceBlock;
import net.povstalec.sgjourney.common.blockstates.InterfaceMode;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import sgjatlantis_dhd.AtlantisDhdStandIn;

/** An iris or the Atlantis energy shield is installed on a gate by right-click, toggled with an empty hand and removed by sneaking, or worked by an interface. */
class GateIrisTest {
    @AfterEach
    void removeGates() {
        GateSite.removeGates();
    }

    @Test
    void irisInstallsClosedTogglesOpenAndComesBackOnSneak() {
        BlockPos anchor = new BlockPos(20600, 100, 20000);
        var player = GateSite.floorAndPlayer("t1_iris", anchor, 6);
        GateSite.place(player, Wayfarer.GATE_ITEM.get(), anchor);
        GateBlockEntity gate = (GateBlockEntity) TestGame.overworld().getBlockEntity(anchor);
        GateSite.charge(anchor, null);

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.RF_IRIS.get()));
        // Right-clicking with the iris in hand installs it closed and takes it out of the hand.
        GateSite.use(player, anchor, Direction.SOUTH);
        assertTrue(gate.irisInfo().hasIris());
        assertTrue(player.getMainHandItem().isEmpty());
        assertTrue(gate.irisInfo().isIrisClosed());

        // An empty-hand click toggles the iris: 62 ticks bring progress to 0, and a second click
        // closes it again.
        GateSite.use(player, anchor, Direction.SOUTH);
        TestGame.tick(62);
        assertEquals(0, gate.irisInfo().getIrisProgress());
        GateSite.use(player, anchor, Direction.SOUTH);
        TestGame.tick(62);
        assertTrue(gate.irisInfo().isIrisClosed());

        player.setShiftKeyDown(true);
        // A sneaking click removes the iris and puts the item back into the player's inventory.
        GateSite.use(player, anchor, Direction.SOUTH);
        assertFalse(gate.irisInfo().hasIris());
        assertTrue(player.getInventory().contains(new ItemStack(ModItems.RF_IRIS.get())));
    }

    @Test
    void aClosedRfIrisDrainsTheGateAndIsForcedOpenWhenShort() {
        BlockPos anchor = new BlockPos(20700, 100, 20000);
        var player = GateSite.floorAndPlayer("t1_rf_iris", anchor, 6);
        GateSite.place(player, Wayfarer.GATE_ITEM.get(), anchor);
        GateBlockEntity gate = (GateBlockEntity) TestGame.overworld().getBlockEntity(anchor);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.RF_IRIS.get()));
        // The gate was never charged in this test, so the closed iris has nothing to draw on.
        GateSite.use(player, anchor, Direction.SOUTH);
        // No energy: the closed iris cannot be paid for and opens by itself.
        TestGame.tick(62);
        assertEquals(0, gate.irisInfo().getIrisProgress());
        // It cannot close again while the gate holds less than 500.
        GateSite.use(player, anchor, Direction.SOUTH);
        TestGame.tick(5);
        assertEquals(0, gate.irisInfo().getIrisProgress());
        GateSite.charge(anchor, null);
        long before = gate.power().getTrueEnergyStored();
        // Once the gate is charged, the same click closes the iris, and stored energy ends below
        // the level read just before.
        GateSite.use(player, anchor, Direction.SOUTH);
        TestGame.tick(62);
        assertTrue(gate.irisInfo().isIrisClosed());
        assertTrue(gate.power().getTrueEnergyStored() < before);
    }

    @Test
    void anIrisModeInterfaceOpensTheIrisOnRedstoneAndShowsItOnAComparator() {
        BlockPos anchor = new BlockPos(20800, 100, 20000);
        var player = GateSite.floorAndPlayer("t1_iris_interface", anchor, 6);
        GateSite.place(player, Wayfarer.GATE_ITEM.get(), anchor);
        GateBlockEntity gate = (GateBlockEntity) TestGame.overworld().getBlockEntity(anchor);
        GateSite.charge(anchor, null);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.RF_IRIS.get()));
        GateSite.use(player, anchor, Direction.SOUTH);

        var level = TestGame.overworld();
        BlockPos device = anchor.north();
        // The interface is set directly with setBlock one block north of the gate, facing south
        // toward it, in IRIS mode.
        level.setBlock(device, ModBlocks.TAURI_CRYSTAL_INTERFACE.get().defaultBlockState()
                .setValue(AbstractInterfaceBlock.FACING, Direction.SOUTH).setValue(AbstractInterfaceBlock.MODE, InterfaceMode.IRIS), 3);
        // A comparator reading of 15 stands for the closed iris, and 0 is read once the iris is
        // open.
        assertEquals(15, level.getBlockState(device).getAnalogOutputSignal(level, device), "a closed iris reads full");
        // A redstone block north of the interface gives it a full-strength signal.
        level.setBlock(device.north(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        TestGame.tick(62);
        assertEquals(0, gate.irisInfo().getIrisProgress(), "a strong signal opens the iris");
        assertEquals(0, level.getBlockState(device).getAnalogOutputSignal(level, device));
    }

    @Test
    void theAtlantisShieldInstallsOpenAndHoldsClosedWhilePaidFor() {
        BlockPos anchor = new BlockPos(20900, 100, 20000);
        var player = GateSite.floorAndPlayer("t1_shield", anchor, 6);
        GateSite.place(player, Wayfarer.GATE_ITEM.get(), anchor);
        GateBlockEntity gate = (GateBlockEntity) TestGame.overworld().getBlockEntity(anchor);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AtlantisDhdStandIn.PEGASUS_UPGRADED_SHIELD.get()));
        GateSite.use(player, anchor, Direction.SOUTH);
        assertTrue(gate.irisInfo().energyShield());
        assertEquals(0, gate.irisInfo().getIrisProgress(), "a shield installs open");

        // Unpowered it cannot be raised.
        GateSite.use(player, anchor, Direction.SOUTH);
        // The raise was ignored without power, so progress is still 0 after 62 ticks.
        TestGame.tick(62);
        assertEquals(0, gate.irisInfo().getIrisProgress());
        GateSite.charge(anchor, null);
        GateSite.use(player, anchor, Direction.SOUTH);
        TestGame.tick(62);
        assertTrue(gate.irisInfo().isIrisClosed());
        long before = gate.power().getTrueEnergyStored();
        TestGame.tick(1);
        // Exact equality means that in this one tick the raised shield costs exactly
        // ENERGY_PER_TICK and nothing else changes the gate's store.
        assertEquals(before - AtlantisShieldCompat.ENERGY_PER_TICK, gate.power().getTrueEnergyStored());
    }
}
