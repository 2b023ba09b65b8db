/*
 * Drives the /sgmobs galaxy operator commands through the test server and checks their replies,
 * which galaxy() joins into one newline-separated string. The first test sets hate, threat, trust,
 * liberation, discovery and an event, then checks that reset undoes them; the others cover reset
 * closing a raid wormhole, refusal of unknown ids, and the clock and boss commands.
 */
package com.welbelix.sgjourney_mobs.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.stargate.ConnectionStartResult;
import com.welbelix.sgjourney_mobs.stargate.StargateConnectionManager;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.povstalec.sgjourney.common.block_entities.stargate.AbstractStargateEntity;
import net.povstalec.sgjourney.common.init.BlockInit;
import org.junit.jupiter.api.Test;

/** The /sgmobs galaxy operator commands (reset also closes open raid wormholes). */
class GalaxyCommandsTest {
    private static String galaxy(String line) {
        // Joining the reply lines with newlines lets checks match whole lines inside multi-line
        // output, such as "\nHate: 1000\n".
        return String.join("\n", TestGame.command("sgmobs galaxy " + line));
    }

    @Test
    void commandsChangeAndReportTheGalaxyState() {
        // Starts from a known state, since earlier tests on the shared server may have changed it.
        assertTrue(galaxy("reset").startsWith("Galaxy progression reset for the entire server."));
        assertEquals("Hate updated: sokar = 240", galaxy("hate sokar 240"));
        // Out-of-range values are clamped: 5000 hate is stored as 1000, and trust of -5 below
        // becomes 0.
        assertEquals("Hate updated: sokar = 1000", galaxy("hate sokar 5000"));
        assertTrue(galaxy("lord sokar").contains("\nHate: 1000\n"));
        assertEquals("Threat updated: wraith = 7", galaxy("threat wraith 7"));
        assertEquals("Trust updated: tokra = 0", galaxy("trust tokra -5"));
        assertEquals("Liberated world: netu", galaxy("liberate netu"));
        assertTrue(galaxy("debug").contains("- netu | owner=sgc | discovered=false | liberated=true"));
        assertEquals("Discovered System Lord: cronus", galaxy("discover_lord cronus"));
        assertTrue(galaxy("lord cronus").contains("\nDiscovered: true\n"));

        assertTrue(galaxy("events schedule RAID HIGH goauld chulak 100").startsWith("Scheduled galaxy event:"));
        List<String> events = TestGame.command("sgmobs galaxy events list");
        // The list's first line comes before the entries, so two lines mean exactly one scheduled
        // event, at index 1.
        assertEquals(2, events.size());
        assertTrue(events.get(1).matches("- raid_\\w+ \\| type=RAID \\| priority=HIGH \\| faction=goauld \\| world=chulak \\| payload=NONE \\| .*completed=false"), events.get(1));
        // Takes the id between the leading "- " and the next space; for "- raid_x | type=RAID ..."
        // this gives "raid_x".
        String id = events.get(1).substring(2, events.get(1).indexOf(' ', 2));
        assertEquals("Completed event: " + id, galaxy("events complete " + id));
        assertTrue(TestGame.command("sgmobs galaxy events list").get(1).endsWith("completed=true"));

        galaxy("reset");
        assertTrue(galaxy("lord sokar").contains("\nHate: 0\n"));
        assertTrue(galaxy("debug").contains("- wraith | type=HOSTILE | threat=0 | trust=0"), "threat is back to zero");
        assertTrue(galaxy("debug").contains("- netu | owner=goauld"), "liberation is undone");
        assertEquals("No events scheduled.", TestGame.command("sgmobs galaxy events list").get(1));
    }

    @Test
    void resetClosesAnOpenRaidWormhole() {
        var level = TestGame.overworld();
        BlockPos at = new BlockPos(-2500, 64, 2500);
        level.setBlock(at, BlockInit.MILKY_WAY_STARGATE.get().defaultBlockState(), 3);
        AbstractStargateEntity<?> gate = (AbstractStargateEntity<?>) level.getBlockEntity(at);
        // The gate's block entity is generated before its getStargate() is handed to the
        // connection manager.
        gate.generate();
        // Opens an incoming raid connection at the gate with an empty callback; STARTED confirms a
        // wormhole is open before reset is issued.
        assertEquals(ConnectionStartResult.STARTED, StargateConnectionManager.startIncomingAtGate(TestGame.server(), gate.getStargate(), "t4_reset", 400,
                new StargateConnectionManager.ConnectionCallback() { }));
        assertTrue(galaxy("reset").startsWith("Galaxy progression reset for the entire server."));
        assertFalse(gate.isConnected());
    }

    @Test
    void unknownIdsAndNamesAreRefused() {
        assertEquals("Unknown System Lord: nobody", galaxy("hate nobody 3"));
        assertEquals("Unknown faction: nobody", galaxy("threat nobody 3"));
        assertEquals("Unknown world: nowhere", galaxy("liberate nowhere"));
        assertEquals("Unknown boss: nobody", galaxy("defeat_boss nobody"));
        assertEquals("Unknown event type: BOGUS", galaxy("events schedule BOGUS HIGH goauld chulak 100"));
        assertEquals("Unknown event priority: URGENT", galaxy("events schedule RAID URGENT goauld chulak 100"));
        assertEquals("Unknown world: nowhere", galaxy("events schedule RAID HIGH goauld nowhere 100"));
        assertEquals("Unknown event: nothing", galaxy("events complete nothing"));
        // Only the start of the reply is fixed; the list of valid payloads after it is not
        // checked.
        assertTrue(galaxy("events schedule_payload ATMOSPHERIC HIGH tokra chulak 0 bogus_ping").startsWith("Unknown atmospheric payload: bogus_ping\nValid payloads: "));
    }

    @Test
    void clockAndBossCommandsResetTheClockAndUnlockAndDefeatABoss() {
        assertTrue(galaxy("clock reset").startsWith("Galaxy Director clock reset."));
        // 36000 ticks at 20 ticks per second is 1800 seconds, shown as 30m 0s.
        assertTrue(galaxy("clock status").contains("\nTicks remaining: 36000\nApproximate time remaining: 30m 0s"), galaxy("clock status"));
        TestGame.tick(20);
        // Twenty server ticks take exactly 20 off the clock: 36000 - 20 = 35980.
        assertTrue(galaxy("clock status").contains("\nTicks remaining: 35980\n"), galaxy("clock status"));

        assertEquals("Unlocked boss address: sokar", galaxy("unlock_boss_address sokar"));
        String sokar = galaxy("boss sokar");
        assertTrue(sokar.contains("\nDiscovered: true\n") && sokar.contains("\nAddress Unlocked: true\n") && sokar.contains("\nDefeated: false\n"), sokar);
        assertEquals("Defeated boss: sokar", galaxy("defeat_boss sokar"));
        assertTrue(galaxy("boss sokar").contains("\nDefeated: true\n"));
        // Defeating the boss also marks the System Lord of the same id as no longer alive.
        assertTrue(galaxy("lord sokar").contains("\nAlive: false"), galaxy("lord sokar"));
        galaxy("reset");
        // Reset restores the boss as undefeated, so no defeat is left for later tests.
        assertTrue(galaxy("boss sokar").contains("\nDefeated: false\n"));
    }
}
