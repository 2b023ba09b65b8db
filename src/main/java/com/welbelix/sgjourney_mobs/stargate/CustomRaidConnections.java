/*
 * Keeps raid arrivals at custom gate block entities running, with at most one entry per gate and
 * per raid id, in a shared static list. start checks that the gate is free, holds its chunk with a
 * ticket, and claims the gate under a random session id before it tells the callback. tick must be
 * called once per server tick. It advances each entry of that server until the gate opens, fails
 * or runs its full open time, then releases the gate and the ticket. cancel tears down a server's
 * entries without calling back.
 */
package com.welbelix.sgjourney_mobs.stargate;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.wayfarer.GateBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

final class CustomRaidConnections {
    private static final List<Active> ACTIVE = new ArrayList<>();
    /**
     * Tickets are keyed by each entry's session UUID, so two raids on nearby gates never share or
     * release each other's ticket.
     */
    private static final TicketType<UUID> TICKET =
            TicketType.create("sgmobs_custom_raid_receiver", UUID::compareTo);

    static boolean active() { return !ACTIVE.isEmpty(); }

    static boolean uses(String id) {
        return ACTIVE.stream().anyMatch(a -> a.id.equals(id));
    }

    static ConnectionStartResult start(GateBlockEntity gate, String id, int duration, StargateConnectionManager.ConnectionCallback callback) {
        // Any of these means the caller should try again later: the gate is not available, this id
        // is already running, or the gate already serves another entry.
        if (!RaidReceiver.available(gate) || uses(id)
                || ACTIVE.stream().anyMatch(a -> a.gate == gate))
            return ConnectionStartResult.RETRY_LATER;
        // Durations below 20 ticks are raised, so a requested 5 becomes 20.
        Active active = new Active(gate, id, Math.max(20, duration), callback);
        try {
            // Radius 2 around the gate's chunk; held is set only after the ticket is added, so
            // cleanup never removes a ticket it does not own.
            active.level.getChunkSource().addRegionTicket(TICKET, active.chunk, 2, active.session);
            active.held = true;
            // The entry is not in the list yet, so cleanup alone is enough here: it ends the
            // session and drops the ticket.
            if (!gate.beginRaidIncoming(active.session, active.duration)) {
                active.cleanup();
                return ConnectionStartResult.RETRY_LATER;
            }
            ACTIVE.add(active);
            callback.onCustomDialStarted(id, gate, active.session);
            return ConnectionStartResult.STARTED;
        } catch (RuntimeException e) {
            // Removing first covers a callback that throws after the entry was added; cleanup is a
            // no-op if it already ran.
            ACTIVE.remove(active);
            active.cleanup();
            SGJourneyMobs.LOGGER.error("Could not start custom raid receiver {}", id, e);
            return ConnectionStartResult.RETRY_LATER;
        }
    }

    static void cancel(MinecraftServer server) {
        // Iterates a copy so entries can be removed in the loop; no callback is fired for
        // cancelled entries.
        for (Active a : List.copyOf(ACTIVE)) if (a.level.getServer() == server) { a.finished = true; a.cleanup(); ACTIVE.remove(a); }
    }

    static void tick(MinecraftServer server) {
        for (Active a : List.copyOf(ACTIVE)) {
            // Entries belonging to another server are left for that server's tick call.
            if (a.level.getServer() != server || a.finished) continue;
            try { a.tick(); }
            catch (RuntimeException e) {
                a.finished = true;
                SGJourneyMobs.LOGGER.error("Custom raid connection {} failed", a.id, e);
                a.callback.onConnectionFailed(a.id);
            } finally { if (a.finished) { a.cleanup(); ACTIVE.remove(a); } }
        }
    }

    private static final class Active {
        final GateBlockEntity gate; final String id; final int duration; final ServerLevel level; final ChunkPos chunk;
        final UUID session = UUID.randomUUID(); final StargateConnectionManager.ConnectionCallback callback;
        /**
         * elapsed counts every tick since start, openTicks only ticks since opening; cleaned makes
         * cleanup run once.
         */
        int elapsed; int openTicks; boolean held; boolean opened; boolean finished; boolean cleaned;
        Active(GateBlockEntity gate, String id, int duration, StargateConnectionManager.ConnectionCallback callback) {
            this.gate = gate; this.id = id; this.duration = duration; this.callback = callback;
            // The cast holds because start only builds an entry after RaidReceiver.available
            // confirmed a ServerLevel.
            this.level = (ServerLevel) gate.getLevel();
            this.chunk = new ChunkPos(gate.getBlockPos());
        }

        void tick() {
            elapsed++;
            // Losing the gate or its session ends the entry: an opened wormhole reports an unclean
            // close, an unopened one a failure.
            if (!RaidReceiver.custom(gate, session).checkValidity() || !gate.ownsRaidIncoming(session)) {
                finished = true;
                if (opened) callback.onConnectionClosed(id, false);
                else callback.onConnectionFailed(id);
                return;
            }
            // Waiting 900 ticks without the gate reporting ready is a failure.
            if (!opened && elapsed >= 900) {
                finished = true;
                callback.onConnectionFailed(id);
                return;
            }
            if (!opened && gate.raidIncomingReady(session)) {
                opened = true;
                callback.onCustomWormholeOpened(id, gate, session);
            }
            // openTicks is already 1 on the tick the gate opens, so a 20-tick duration closes on
            // the 20th tick counting that one; cleanup runs before the callback so the gate is
            // freed first.
            if (opened && ++openTicks >= duration) {
                finished = true;
                cleanup();
                callback.onConnectionClosed(id, true);
            }
        }

        void cleanup() {
            if (cleaned) return;
            cleaned = true;
            // The finally block drops the chunk ticket even if ending the gate's session throws.
            try { gate.endRaidIncoming(session); } finally {
                if (held) level.getChunkSource().removeRegionTicket(TICKET, chunk, 2, session);
            }
        }
    }
}
