/*
 * Runs incoming-event scenarios end to end on the overworld. Each test removes every logged-in
 * player, defers pending events, and places one new player about 10 blocks from a freshly placed
 * and generated Milky Way Stargate. It then schedules an event by server command, or runs the
 * operator raid test as that player. The tests watch the gate's state, entity raid ownership, the
 * player's chat and the event list printed by the events command. Where arrival time is not fixed,
 * they poll tick by tick for up to 600 ticks.
 */
package com.welbelix.sgjourney_mobs.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.entities.SerpentGuard;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyDirector;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventState;
import com.welbelix.sgjourney_mobs.galaxy.campaigns.RaidOwnership;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.povstalec.sgjourney.common.block_entities.stargate.AbstractStargateEntity;
import net.povstalec.sgjourney.common.block_entities.stargate.IrisStargateEntity;
import net.povstalec.sgjourney.common.init.BlockInit;
import net.povstalec.sgjourney.common.items.StargateIrisItem;
import net.povstalec.sgjourney.common.sgjourney.info.IrisInfo;
import org.junit.jupiter.api.Test;

/** A scheduled raid event, or an operator's raid test, dials the gate nearest a player and sends the System Lord's units through; a closed iris blocks the units; a transmission opens a short wormhole with its message. */
class IncomingRaidTest {
    /**
     * Each line describes one event; the tests search it for a payload= field and check that it
     * ends with completed=true.
     */
    private static List<String> events() {
        return TestGame.command("sgmobs galaxy events list");
    }

    /**
     * Every chat message the player has received so far, as plain strings.
     */
    private static List<String> heard(ServerPlayer player) {
        return player.getReceivedMessages().stream().map(Component::getString).toList();
    }

    /** Events that earlier tests left due (a campaign's intro transmission) would take this test's gate first, so they wait until it is through. */
    private static void holdPendingEvents() {
        var level = TestGame.overworld();
        GalaxyDirector director = GalaxyDirector.get(level);
        for (GalaxyEventState event : director.allEvents()) {
            // Each unfinished event is pushed 2000 ticks past the current game time, far beyond
            // the 600-tick waits used here.
            if (!event.completed()) director.events().deferEvent(event.id(), level.getGameTime() + 2_000L);
        }
    }

    @Test
    void scheduledApophisRaidArrivesThroughTheNearestGate() {
        var server = TestGame.server();
        var level = TestGame.overworld();
        // Players of earlier tests log out, so the raid can only pick this one.
        for (var other : List.copyOf(server.getPlayerList().getPlayers())) server.getPlayerList().remove(other);
        holdPendingEvents();
        var player = TestGame.player("T4RaidTarget");
        // The player stands about 10 blocks from the gate along x, making it the nearest gate to
        // him.
        player.teleportTo(level, 2500.5, 64, 2500.5, 0, 0);
        BlockPos at = new BlockPos(2510, 64, 2500);
        // Flag 3 sends the block update to neighbours and clients; the gate's block entity is then
        // fetched and generated before any event runs.
        level.setBlock(at, BlockInit.MILKY_WAY_STARGATE.get().defaultBlockState(), 3);
        AbstractStargateEntity<?> gate = (AbstractStargateEntity<?>) level.getBlockEntity(at);
        gate.generate();

        // The arguments give the event type, a level, the faction, the world, 0 and the payload;
        // nobody_tier_1 is the payload expected to be cancelled without dialling.
        TestGame.command("sgmobs galaxy events schedule_payload RAID HIGH goauld chulak 0 nobody_tier_1");
        TestGame.tick(25);
        assertFalse(gate.isConnected(), "an unknown raid payload is cancelled without dialling");
        assertTrue(events().stream().filter(line -> line.contains("payload=nobody_tier_1")).allMatch(line -> line.endsWith("completed=true")), events().toString());

        TestGame.command("sgmobs galaxy events schedule_payload RAID HIGH goauld chulak 0 apophis_tier_1");
        // The units count as arrived once any living entity owned by apophis stands within 48
        // blocks of the gate.
        AABB around = new AABB(at).inflate(48);
        // Ticks one at a time for at most 600 ticks, stopping at the first Apophis-owned entity.
        for (int i = 0; i < 600 && level.getEntitiesOfClass(LivingEntity.class, around, e -> "apophis".equals(RaidOwnership.getRaidOwner(e))).isEmpty(); i++) {
            TestGame.tick(1);
        }
        assertFalse(level.getEntitiesOfClass(LivingEntity.class, around, e -> "apophis".equals(RaidOwnership.getRaidOwner(e))).isEmpty(),
                "Apophis's units came through the gate");
        assertTrue(events().stream().filter(line -> line.contains("payload=apophis_tier_1")).allMatch(line -> line.endsWith("completed=true")), events().toString());
    }

    @Test
    void anOperatorsRaidTestSendsSerpentGuardsThroughTheGateNearHim() {
        var server = TestGame.server();
        var level = TestGame.overworld();
        for (var other : List.copyOf(server.getPlayerList().getPlayers())) server.getPlayerList().remove(other);
        holdPendingEvents();
        var player = TestGame.player("T4RaidTester");
        player.teleportTo(level, -2500.5, 64, -2500.5, 0, 0);
        BlockPos at = new BlockPos(-2510, 64, -2500);
        level.setBlock(at, BlockInit.MILKY_WAY_STARGATE.get().defaultBlockState(), 3);
        ((AbstractStargateEntity<?>) level.getBlockEntity(at)).generate();

        // Runs as the player with permission level 2, so the nearest gate is measured from him and
        // the reply reaches his chat.
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack().withPermission(2), "sgmobs raidtest");
        assertTrue(heard(player).contains("Incoming raid test started at the nearest eligible Stargate."), heard(player).toString());
        AABB around = new AABB(at).inflate(16);
        // Waits up to 600 ticks for the first Serpent Guard within 16 blocks, then expects exactly
        // three there at that moment.
        for (int i = 0; i < 600 && level.getEntitiesOfClass(SerpentGuard.class, around).isEmpty(); i++) TestGame.tick(1);
        assertEquals(3, level.getEntitiesOfClass(SerpentGuard.class, around).size());
        // The player logs out again so he is no longer on the server for later tests.
        server.getPlayerList().remove(player);
    }

    @Test
    void scheduledTransmissionOpensTheNearestGateShowsItsMessageAndClosesAgain() {
        var server = TestGame.server();
        var level = TestGame.overworld();
        for (var other : List.copyOf(server.getPlayerList().getPlayers())) server.getPlayerList().remove(other);
        holdPendingEvents();
        var player = TestGame.player("T4Listener");
        player.teleportTo(level, -2700.5, 64, 2700.5, 0, 0);
        BlockPos at = new BlockPos(-2710, 64, 2700);
        level.setBlock(at, BlockInit.MILKY_WAY_STARGATE.get().defaultBlockState(), 3);
        AbstractStargateEntity<?> gate = (AbstractStargateEntity<?>) level.getBlockEntity(at);
        gate.generate();

        // An atmospheric tokra event with payload tokra_ping; the event list later shows the
        // payload as TOKRA_PING.
        TestGame.command("sgmobs galaxy events schedule_payload ATMOSPHERIC HIGH tokra chulak 0 tokra_ping");
        for (int i = 0; i < 600 && !heard(player).contains("Tok'ra transmission received."); i++) TestGame.tick(1);
        assertTrue(heard(player).contains("Tok'ra transmission received."), heard(player).toString());
        assertTrue(heard(player).contains("Unscheduled off-world activation."));
        // Checked when the message arrives: by then the wormhole must be open at this gate.
        assertTrue(gate.isWormholeEstablished(), "the transmission came through the gate near the player");

        // 420 ticks is 21 seconds at 20 ticks a second, one second beyond the hold.
        TestGame.tick(420); // the wormhole is held for 20 seconds
        assertFalse(gate.isConnected());
        assertTrue(events().stream().filter(line -> line.contains("payload=TOKRA_PING")).allMatch(line -> line.endsWith("completed=true")), events().toString());
        server.getPlayerList().remove(player);
    }

    @Test
    void aClosedIrisStopsTheRaidersAndTakesTheirImpacts() {
        var server = TestGame.server();
        var level = TestGame.overworld();
        for (var other : List.copyOf(server.getPlayerList().getPlayers())) server.getPlayerList().remove(other);
        holdPendingEvents();
        var player = TestGame.player("T4IrisKeeper");
        player.teleportTo(level, 2900.5, 64, -2500.5, 0, 0);
        BlockPos at = new BlockPos(2910, 64, -2500);
        level.setBlock(at, BlockInit.MILKY_WAY_STARGATE.get().defaultBlockState(), 3);
        IrisStargateEntity<?> gate = (IrisStargateEntity<?>) level.getBlockEntity(at);
        gate.generate();
        gate.getEnergyStorage().setEnergy(100_000L);
        // A test iris whose supplier gives 500, the starting durability checked below, so any
        // impact shows as a value under 500.
        gate.irisInfo().setIris(new ItemStack(new StargateIrisItem(new Item.Properties(), ResourceLocation.fromNamespaceAndPath("test", "raid_iris"), () -> 500)));
        // moveIris is called until it returns false, so the iris is fully closed before the raid
        // is scheduled.
        while (gate.irisInfo().moveIris(IrisInfo.IrisMotion.CLOSING_PLAYER)) { }

        TestGame.command("sgmobs galaxy events schedule_payload RAID HIGH goauld chulak 0 apophis_tier_1");
        // Waits for the first impact on the iris, then 40 more ticks for the rest of the raiders
        // to reach it.
        for (int i = 0; i < 600 && gate.irisInfo().getIrisDurability() == 500; i++) TestGame.tick(1);
        TestGame.tick(40);
        assertTrue(gate.irisInfo().getIrisDurability() < 500, "raiders struck the iris");
        var raiders = level.getEntitiesOfClass(LivingEntity.class, new AABB(at).inflate(48), e -> "apophis".equals(RaidOwnership.getRaidOwner(e)));
        // Any Apophis raider within 48 blocks would mean one got past the closed iris.
        assertTrue(raiders.isEmpty(), "no raider came through: " + raiders);
        server.getPlayerList().remove(player);
    }
}
