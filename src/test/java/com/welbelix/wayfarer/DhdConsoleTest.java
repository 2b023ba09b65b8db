/*
 * Exercises standalone DHDs through the GateSite helpers: press sends button numbers to a DHD's
 * console and returns its menu, whose status shows how the last press was answered. Small numbers
 * such as 5 and 12 are symbols, while 100 dials, 103 clears, and 106 to 108 work the iris, as the
 * asserts use them. The picker test talks to the server as a client would: it registers a reply
 * handler and sends Request and Select payloads that carry the console's container id.
 * GateSite.removeGates is called after each test.
 */
package com.welbelix.wayfarer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import com.welbelix.sgjourney_mobs.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Standalone DHDs link the nearest gate, their console (symbol and iris) buttons and crystal slots, and the Puddle-Jumper gate picker. */
class DhdConsoleTest {
    @AfterEach
    void removeGates() {
        GateSite.removeGates();
    }

    @Test
    void consoleButtonsEncodeSymbolsOnTheLinkedGateAndRefuseBadDials() {
        BlockPos anchor = new BlockPos(20400, 100, 20000);
        var player = GateSite.floorAndPlayer("t1_dhd", anchor, 8);
        var level = TestGame.overworld();
        BlockPos dhd = anchor.south(5);
        GateSite.place(player, Wayfarer.MILKY_WAY_DHD_ITEM.get(), dhd);

        // Without energy a symbol press is refused (status 22); with no gate in range dialling gives status 1.
        assertEquals(22, GateSite.press(player, dhd, 5).status());
        // Charging the DHD through its north face lets the next press get past the energy refusal,
        // so it fails on the missing gate instead.
        GateSite.charge(dhd, Direction.NORTH);
        assertEquals(1, GateSite.press(player, dhd, 100).status());

        GateSite.place(player, Wayfarer.GATE_ITEM.get(), anchor);
        GateBlockEntity gate = (GateBlockEntity) level.getBlockEntity(anchor);
        // The presses below expect the DHD to be linked to this gate once these 20 ticks have
        // passed.
        TestGame.tick(20);

        // Both symbols go in one call: status 0, a console count of 2 and 2 symbols encoded on the
        // gate show that each was taken.
        DhdMenu console = GateSite.press(player, dhd, 5, 12);
        assertEquals(0, console.status());
        assertEquals(2, console.count());
        assertEquals(2, gate.encodedCount());
        // A symbol already entered is refused; an incomplete address does not dial.
        assertEquals(3, GateSite.press(player, dhd, 5).status());
        // Dialling with only two symbols entered gives the same status 3, and the gate's
        // connection status stays 0.
        assertEquals(3, GateSite.press(player, dhd, 100).status());
        assertEquals(0, gate.connectionStatus());
        // Clear empties the entry and the gate's preview.
        GateSite.press(player, dhd, 103);
        // One tick passes before the gate's encoded count is read back as 0.
        TestGame.tick(1);
        assertEquals(0, gate.encodedCount());
        // Iris buttons need an iris on the gate.
        assertEquals(24, GateSite.press(player, dhd, 107).status());
        // Sneaking opens the crystal slots instead of the console.
        player.setShiftKeyDown(true);
        GateSite.use(player, dhd, Direction.UP);
        assertInstanceOf(DhdCrystalMenu.class, player.containerMenu);
    }

    @Test
    void irisButtonsOpenStopAndCloseTheLinkedGatesIris() {
        BlockPos anchor = new BlockPos(20450, 100, 20000);
        var player = GateSite.floorAndPlayer("t1_dhd_iris", anchor, 8);
        BlockPos dhd = anchor.south(5);
        GateSite.place(player, Wayfarer.GATE_ITEM.get(), anchor);
        GateSite.place(player, Wayfarer.MILKY_WAY_DHD_ITEM.get(), dhd);
        // The DHD is charged through its north face, and the gate is charged with a null side.
        GateSite.charge(dhd, Direction.NORTH);
        GateSite.charge(anchor, null);
        GateBlockEntity gate = (GateBlockEntity) TestGame.overworld().getBlockEntity(anchor);
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(com.welbelix.sgjourney_mobs.ModItems.RF_IRIS.get()));
        GateSite.use(player, anchor, Direction.SOUTH);
        // Progress is read while the iris is fully closed; the asserts below treat a smaller value
        // as more open and a larger one as more closed.
        int closed = gate.irisInfo().getIrisProgress();
        assertTrue(gate.irisInfo().isIrisClosed());

        // Each iris button answers with its own status: 106 gives 26, 108 gives 28 and 107 gives
        // 27.
        assertEquals(26, GateSite.press(player, dhd, 106).status());
        TestGame.tick(5);
        int opening = gate.irisInfo().getIrisProgress();
        assertTrue(opening < closed, "106 opens");
        assertEquals(28, GateSite.press(player, dhd, 108).status());
        TestGame.tick(3);
        // Unchanged progress after 3 more ticks shows that 108 halted the opening that 106
        // started.
        assertEquals(opening, gate.irisInfo().getIrisProgress(), "108 stops it");
        assertEquals(27, GateSite.press(player, dhd, 107).status());
        TestGame.tick(3);
        assertTrue(gate.irisInfo().getIrisProgress() > opening, "107 closes");
    }

    @Test
    void puddleJumperPickerListsNearbyGatesAndLinksTheChosenOne() {
        BlockPos anchor = new BlockPos(20500, 100, 20000);
        BlockPos second = new BlockPos(20520, 100, 20000);
        var player = GateSite.floorAndPlayer("t1_picker", anchor, 8);
        GateSite.floorAndPlayer("t1_picker_floor", second, 6);
        GateSite.place(player, Wayfarer.GATE_ITEM.get(), anchor);
        // Yaw 180 faces the player north from 3.5 blocks south of the second anchor, so the second
        // gate is placed from the same side as the first.
        player.moveTo(second.getX() + 0.5, second.getY(), second.getZ() + 3.5, 180.0F, 0.0F);
        GateSite.place(player, Wayfarer.GATE_ITEM.get(), second);
        BlockPos dhd = anchor.south(5);
        player.moveTo(dhd.getX() + 0.5, dhd.getY(), dhd.getZ() + 2.5, 180.0F, 0.0F);
        GateSite.place(player, Wayfarer.PUDDLE_JUMPER_DHD_ITEM.get(), dhd);
        // Pressing no buttons just opens the Puddle Jumper DHD's console and returns its menu,
        // whose container id and picker token the payloads below carry.
        DhdMenu console = GateSite.press(player, dhd);

        AtomicReference<GatePickerPayload.Reply> shown = new AtomicReference<>();
        // The handler stores every Reply in shown, and the test reads it straight after each send.
        GatePickerPayload.clientReply(shown::set);
        // Makes the server treat the following client packets as coming from player; the setting
        // is reset to null at the end.
        NetworkRegistry.setServerPlayerOfClient(() -> player);
        PacketDistributor.sendToServer(new GatePickerPayload.Request(console.containerId));
        var listed = shown.get().gates().stream().map(GatePickerPayload.Entry::position).toList();
        assertTrue(listed.contains(anchor) && listed.contains(second), listed.toString());

        // This Select carries the console's current gatePickerToken and picks the second gate, 20
        // blocks east of anchor.
        PacketDistributor.sendToServer(new GatePickerPayload.Select(console.containerId, console.gatePickerToken, second));
        assertEquals(second, shown.get().selected());
        assertEquals("Gate linked. Highlighted in cyan.", shown.get().message());
        // A selection from a stale picker session is ignored.
        PacketDistributor.sendToServer(new GatePickerPayload.Select(console.containerId, java.util.UUID.randomUUID(), anchor));
        // The random UUID does not match the token, so the device keeps the second gate rather
        // than switching to anchor.
        assertEquals(second, console.gatePickerDevice().selectedGatePosition());
        NetworkRegistry.setServerPlayerOfClient(() -> null);
    }

    @Test
    void aChargedDhdPassesItsSurplusToTheGateItStandsAgainst() {
        BlockPos anchor = new BlockPos(20550, 100, 20000);
        var player = GateSite.floorAndPlayer("t1_dhd_surplus", anchor, 8);
        // The DHD stands directly south of the gate, and below it is charged through its south
        // face, the side away from the gate.
        BlockPos dhd = anchor.south();
        GateSite.place(player, Wayfarer.GATE_ITEM.get(), anchor);
        GateSite.place(player, Wayfarer.MILKY_WAY_DHD_ITEM.get(), dhd);
        GateSite.charge(dhd, Direction.SOUTH);
        TestGame.tick(1);
        // With no energy crystal the DHD's energy target is 0, so only its surplus output can reach the gate.
        assertTrue(((GateBlockEntity) TestGame.overworld().getBlockEntity(anchor)).power().getTrueEnergyStored() > 0,
                "a DHD above its button reserve passes the rest on to the gate beside it");
    }
}
