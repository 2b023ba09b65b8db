package com.welbelix.wayfarer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import com.welbelix.sgjourney_mobs.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.povstalec.sgjourney.api.stargate.Stargate;
import net.povstalec.sgjourney.common.sgjourney.Address;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J41: each wayfarer gate has a 9-symbol Stargate Journey twin that other gates dial through the Journey network. */
class JourneyNetworkTest {
    @AfterEach
    void removeGates() {
        GateSite.removeGates();
    }

    private static final String LABEL = "SGJourney 9-symbol (this gate): ";

    @Test
    void aDhdDialsTheJourneyAddressOfAnotherWayfarerGate() {
        BlockPos home = new BlockPos(24000, 100, 24000);
        BlockPos away = new BlockPos(24000, 100, 24040);
        var player = GateSite.floorAndPlayer("t1_journey", away, 6);
        GateSite.place(player, Wayfarer.GATE_ITEM.get(), away);
        player.setShiftKeyDown(true);
        GateSite.use(player, away, Direction.SOUTH);
        player.setShiftKeyDown(false);
        String line = GateSite.messages(player).stream().filter(text -> text.startsWith(LABEL)).findFirst().orElseThrow();
        int[] address = Arrays.stream(line.substring(LABEL.length()).split("-")).mapToInt(Integer::parseInt).toArray();
        assertEquals(9, address.length);

        // The gate's frame answers as a Journey stargate with that address.
        var level = TestGame.overworld();
        var twin = level.getCapability(Stargate.STARGATE_CAPABILITY_BLOCK, GateStructure.position(away, Direction.SOUTH, 2, 1), null);
        assertInstanceOf(JourneyGate.class, twin);
        assertArrayEquals(Address.Immutable.extendWithPointOfOrigin(((JourneyGate) twin).get9ChevronAddress()).toArray(), address);

        GateSite.floorAndPlayer("t1_journey_floor", home, 6);
        player.moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 3.5, 180.0F, 0.0F);
        GateSite.place(player, Wayfarer.GATE_ITEM.get(), home);
        BlockPos dhd = home.south(5);
        GateSite.place(player, Wayfarer.MILKY_WAY_DHD_ITEM.get(), dhd);
        GateSite.charge(dhd, Direction.NORTH);
        GateSite.charge(home, null);
        GateSite.charge(away, null);
        TestGame.tick(1);

        int[] buttons = Arrays.copyOf(address, address.length + 1);
        buttons[address.length] = 100;
        assertEquals(4, GateSite.press(player, dhd, buttons).status(), GateSite.messages(player).toString());
        GateBlockEntity source = (GateBlockEntity) level.getBlockEntity(home);
        GateBlockEntity target = (GateBlockEntity) level.getBlockEntity(away);
        assertNotNull(source.journeySession());
        for (int i = 0; i < 1200 && source.connectionStatus() != 9; i++) TestGame.tick(1);
        assertEquals(9, source.connectionStatus());
        assertEquals(16, target.connectionStatus());
    }
}
