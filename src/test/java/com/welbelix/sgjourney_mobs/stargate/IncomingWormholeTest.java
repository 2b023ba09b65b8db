/*
 * Asks the connection manager to open an incoming wormhole at the gate nearest a player, and
 * records each callback as a string so the order of events can be checked. The first test uses one
 * generated Milky Way gate about ten blocks from the player. The raid dials, opens and closes
 * normally, and the busy gate refuses a second raid while connected. The second test has a
 * wayfarer gate four blocks away and a Journey gate about thirty away. The raid goes to the
 * wayfarer gate through the custom callbacks only, and breaking that gate mid-wormhole reports an
 * abnormal close.
 */
package com.welbelix.sgjourney_mobs.stargate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.TestGame;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.povstalec.sgjourney.common.block_entities.stargate.AbstractStargateEntity;
import net.povstalec.sgjourney.common.init.BlockInit;
import net.povstalec.sgjourney.api.stargate.Stargate;
import org.junit.jupiter.api.Test;

/** An incoming wormhole from the virtual raid origin opens at the gate nearest a player (Stargate Journey or wayfarer), holds, then closes. */
class IncomingWormholeTest {
    @Test
    void nearestIdleGateReceivesHoldsAndClosesTheRaidWormhole() {
        var level = TestGame.overworld();
        var player = TestGame.player("T4Raided");
        // The player is moved next to the gate placed below, so it is the nearest one.
        player.teleportTo(level, -1500.5, 64, -1500.5, 0, 0);
        List<String> calls = new ArrayList<>();
        // Each callback appends one entry, so the list records both which events fired and their
        // order.
        StargateConnectionManager.ConnectionCallback callback = new StargateConnectionManager.ConnectionCallback() {
            @Override public void onDialStarted(String id, Stargate source, Stargate target) { calls.add("dial " + id); }
            @Override public void onWormholeOpened(String id, Stargate source, Stargate target) { calls.add("open " + id); }
            @Override public void onConnectionClosed(String id, boolean normally) { calls.add("closed " + id + " " + normally); }
            @Override public void onConnectionFailed(String id) { calls.add("failed " + id); }
        };
        BlockPos at = new BlockPos(-1490, 64, -1500);
        level.setBlock(at, BlockInit.MILKY_WAY_STARGATE.get().defaultBlockState(), 3);
        AbstractStargateEntity<?> gate = (AbstractStargateEntity<?>) level.getBlockEntity(at);
        // A gate placed with setBlock is ungenerated until this call.
        gate.generate(); // as world generation finishes a structure gate
        assertEquals(ConnectionStartResult.STARTED,
                StargateConnectionManager.startIncomingNearPlayerWithResult(TestGame.server(), player, "t4_raid", 40, RequiredGateType.ANY, callback));
        // Only the dial has happened when the start returns; the wormhole opens later, during
        // ticks.
        assertEquals(List.of("dial t4_raid"), calls);
        assertTrue(gate.isConnected());
        // The gate is already connected to the first raid, so a second request at the same gate is
        // refused for a later try.
        assertEquals(ConnectionStartResult.RETRY_LATER,
                StargateConnectionManager.startIncomingAtGate(TestGame.server(), gate.getStargate(), "t4_other", 40, callback),
                "a busy gate takes no second raid");
        // Ticks at most 400 times and stops as soon as the normal close is recorded, so the check
        // below sees the full sequence.
        for (int i = 0; i < 400 && !calls.contains("closed t4_raid true"); i++) TestGame.tick(1);
        assertEquals(List.of("dial t4_raid", "open t4_raid", "closed t4_raid true"), calls);
        TestGame.tick(5);
        // A few more ticks let the gate itself leave the connected state after the close callback.
        assertFalse(gate.isConnected());
    }

    @Test
    void aNearerWayfarerGateTakesTheRaidInsteadOfAJourneyGate() {
        var level = TestGame.overworld();
        BlockPos base = com.welbelix.sgjourney_mobs.BlockPlay.area();
        // The player stands four blocks south of base, facing it, so the gate placed at base is
        // about four blocks away.
        var player = com.welbelix.sgjourney_mobs.BlockPlay.player("T4RaidedWayfarer", base.south(4), net.minecraft.core.Direction.NORTH);
        com.welbelix.sgjourney_mobs.BlockPlay.place(player, new net.minecraft.world.item.ItemStack(com.welbelix.wayfarer.Wayfarer.GATE_ITEM.get()), base.below());
        var wayfarer = (com.welbelix.wayfarer.GateBlockEntity) level.getBlockEntity(base);
        // The Journey gate, thirty blocks east of base, is the farther candidate and must stay
        // idle.
        BlockPos journeyAt = base.east(30);
        level.setBlock(journeyAt, BlockInit.MILKY_WAY_STARGATE.get().defaultBlockState(), 3);
        AbstractStargateEntity<?> journey = (AbstractStargateEntity<?>) level.getBlockEntity(journeyAt);
        journey.generate();
        List<String> calls = new ArrayList<>();
        StargateConnectionManager.ConnectionCallback callback = new StargateConnectionManager.ConnectionCallback() {
            @Override public void onDialStarted(String id, Stargate source, Stargate target) { calls.add("dial"); }
            @Override public void onWormholeOpened(String id, Stargate source, Stargate target) { calls.add("open"); }
            @Override public void onConnectionClosed(String id, boolean normally) { calls.add("closed " + normally); }
            @Override public void onConnectionFailed(String id) { calls.add("failed"); }
            // The wayfarer gate reports through these two custom callbacks, not through the dial
            // and open callbacks used for Journey gates.
            @Override public void onCustomDialStarted(String id, com.welbelix.wayfarer.GateBlockEntity gate, java.util.UUID uuid) { calls.add("custom dial"); }
            @Override public void onCustomWormholeOpened(String id, com.welbelix.wayfarer.GateBlockEntity gate, java.util.UUID uuid) { calls.add("custom open"); }
        };
        assertEquals(ConnectionStartResult.STARTED,
                StargateConnectionManager.startIncomingNearPlayerWithResult(TestGame.server(), player, "t4_wayfarer_raid", 20, RequiredGateType.ANY, callback));
        assertFalse(journey.isConnected());
        // Ticks up to 900 times, stopping once the custom open is recorded.
        for (int i = 0; i < 900 && !calls.contains("custom open"); i++) TestGame.tick(1);
        // Only custom events appear, which proves the Journey gate took no part.
        assertEquals(List.of("custom dial", "custom open"), calls);
        assertTrue(wayfarer.connectionStatus() != 0, "the wayfarer gate holds the wormhole");
        // Losing the gate while the wormhole is held ends the raid connection abnormally.
        com.welbelix.sgjourney_mobs.BlockPlay.breakBlock(player, base);
        TestGame.tick(1);
        // Breaking the gate while the wormhole is held reports the close with false, an abnormal
        // end.
        assertEquals(List.of("custom dial", "custom open", "closed false"), calls);
        // The Journey gate is removed so it does not remain in the shared overworld.
        level.removeBlock(journeyAt, false);
    }
}
