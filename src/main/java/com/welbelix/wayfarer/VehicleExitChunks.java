/*
 * Reserves a rectangle of chunks around a vehicle's exit for one crossing and reports when every
 * chunk in it is loaded and entity-ticking. `request` builds the chunk list and adds one region
 * ticket per chunk under a random owner id. Callers then poll `ready`, and finish with either
 * `close`, which removes the tickets, or `keepForArrival`, which lets them lapse on their own. The
 * `released` flag makes sure the tickets are given up only once.
 */
package com.welbelix.wayfarer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

/// Temporary server-authoritative chunk ownership for one vehicle crossing.
final class VehicleExitChunks implements AutoCloseable {
    static final int LOAD_TIMEOUT = 200;
    private static final int MAX_CHUNKS = 256;
    private static final int TICKET_DISTANCE = 2;
    /**
     * The ticket lifetime is 40 ticks longer than LOAD_TIMEOUT, so tickets left alone outlive the
     * loading wait.
     */
    private static final TicketType<UUID> TICKET =
        TicketType.create("wayfarer_vehicle_exit", Comparator.naturalOrder(), LOAD_TIMEOUT + 40);

    private final ServerLevel level;
    private final UUID owner = UUID.randomUUID();
    private final List<ChunkPos> chunks;
    final Area area;
    private boolean released;

    record Area(int minX, int minZ, int maxX, int maxZ) {
        static Area covering(AABB bounds) {
            return new Area(chunk(bounds.minX), chunk(bounds.minZ), chunk(bounds.maxX), chunk(bounds.maxZ));
        }

        private static int chunk(double coordinate) {
            // Floors first so negative block coordinates map down: -0.5 becomes -1, and
            // floorDiv(-1, 16) gives chunk -1, while 31.9 gives chunk 1.
            return Math.floorDiv((int) Math.floor(coordinate), 16);
        }

        boolean contains(Area other) {
            return minX <= other.minX && minZ <= other.minZ && maxX >= other.maxX && maxZ >= other.maxZ;
        }

        long size() {
            // Long arithmetic keeps wide areas from overflowing; chunks 0..15 by 0..15 give 256,
            // the largest size `request` accepts.
            return ((long) maxX - minX + 1L) * ((long) maxZ - minZ + 1L);
        }
    }

    static VehicleExitChunks request(ServerLevel level, Area area) {
        // Returns null rather than adding tickets for an empty area or one over 256 chunks.
        if (area.size() < 1L || area.size() > MAX_CHUNKS) return null;
        VehicleExitChunks lease = new VehicleExitChunks(level, area);
        try {
            lease.addTickets();
            return lease;
        } catch (RuntimeException x) {
            // Removes whatever tickets were added before the failure, then rethrows.
            lease.close();
            throw x;
        }
    }

    private VehicleExitChunks(ServerLevel level, Area area) {
        this.level = level;
        this.area = area;
        chunks = new ArrayList<>((int) area.size());
        for (int x = area.minX(); x <= area.maxX(); x++)
            for (int z = area.minZ(); z <= area.maxZ(); z++)
                chunks.add(new ChunkPos(x, z));
    }

    private void addTickets() {
        for (ChunkPos chunk : chunks)
            level.getChunkSource().addRegionTicket(TICKET, chunk, TICKET_DISTANCE, owner);
    }

    boolean ready() {
        for (ChunkPos chunk : chunks)
            if (level.getChunkSource().getChunkNow(chunk.x, chunk.z) == null
                || !level.isPositionEntityTicking(chunk.getWorldPosition())) return false;
        return true;
    }

    /// Re-adds the tickets and leaves them to expire on their timeout instead of removing them on close.
    void keepForArrival() {
        addTickets();
        // The flag is set only after `addTickets` succeeds, so a throw there still lets `close`
        // remove the tickets.
        released = true;
    }

    @Override
    public void close() {
        // Makes a repeated close, or a close after `keepForArrival`, do nothing.
        if (released) return;
        released = true;
        for (ChunkPos chunk : chunks)
            level.getChunkSource().removeRegionTicket(TICKET, chunk, TICKET_DISTANCE, owner);
    }
}
