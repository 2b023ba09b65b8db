/*
 * Groups the chunks around a linked pair of gates into a Bundle that loads them, keeps them
 * ticking, and later releases them, for a whole dimension-crossing connection. Each Bundle first
 * takes short-lived region tickets of type TEMP and watches one chunk future per spot. Once every
 * chunk is present, it force-loads all spots through CONTROLLER with ticking enabled and drops the
 * temporary tickets. release removes both kinds of ticket. Both kinds are keyed by the bundle's
 * owner UUID. The ticking, tempRemoved and released flags make the later steps safe to repeat.
 */
package com.welbelix.wayfarer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;

final class GateChunkLoading {
    /**
     * Temporary region ticket keyed by owner UUID, created with a 240-tick lifespan, so a bundle
     * that never reaches makeTicking or release does not hold chunks forever.
     */
    static final TicketType<UUID> TEMP = TicketType.create(
        "wayfarer_gate_loading", Comparator.naturalOrder(), 240);
    // Forced chunks are not kept across restarts: every saved ticket is dropped on load.
    static final TicketController CONTROLLER = new TicketController(
        ResourceLocation.fromNamespaceAndPath("wayfarer", "gate_connection"),
        (level, helper) -> {
            // The key sets are copied first because removeAllTickets changes the maps being
            // iterated.
            for (UUID owner : List.copyOf(helper.getEntityTickets().keySet())) helper.removeAllTickets(owner);
            for (BlockPos owner : List.copyOf(helper.getBlockTickets().keySet())) helper.removeAllTickets(owner);
        });

    /**
     * The controller must be registered through this event before forceChunk can be used on it.
     */
    static void register(RegisterTicketControllersEvent event) {
        event.register(CONTROLLER);
    }

    /**
     * A chunk coordinate pair in one level; record equality lets the bundle's set drop duplicates
     * when the two gates' areas overlap.
     */
    record Spot(ServerLevel level, int x, int z) {}

    /**
     * The chunk set and ticket state for one connection, owned by a single UUID that keys both the
     * TEMP tickets and the forced chunks.
     */
    static final class Bundle {
        final UUID owner;
        final Set<Spot> spots = new LinkedHashSet<>();
        final List<CompletableFuture<ChunkResult<ChunkAccess>>> futures = new ArrayList<>();
        boolean ticking, released, tempRemoved;

        Bundle(UUID owner, ServerLevel sourceLevel, BlockPos source,
               ServerLevel targetLevel, BlockPos target) {
            this.owner = owner;
            area(sourceLevel, source);
            area(targetLevel, target);
        }

        /**
         * Widens the bundle to include the given gate's area. Returns true when every chunk it
         * adds was already present. Otherwise it requests each spot that is not loaded right now,
         * old spots included, and clears ticking and tempRemoved. makeTicking will then force the
         * enlarged set again, and a later removeTemp will drop the new temporary tickets.
         */
        boolean cover(GateBlockEntity gate) {
            int size = spots.size();
            area((ServerLevel) gate.getLevel(), gate.getBlockPos());
            if (spots.size() == size) return true;
            for (Spot spot : spots) if (spot.level.getChunkSource().getChunkNow(spot.x, spot.z) == null) {
                spot.level.getChunkSource().addRegionTicket(TEMP, new ChunkPos(spot.x, spot.z), 2, owner);
                futures.add(spot.level.getChunkSource().getChunkFuture(spot.x, spot.z, ChunkStatus.FULL, true));
            }
            ticking = false;
            tempRemoved = false;
            return false;
        }

        /**
         * Plot positions add nothing. A functional supergate whose chunk is already loaded gets a
         * band of chunks, radius = diameter/2 + 16 along the gate plane and 16 across it. For
         * example, with diameter 30 and facing on the Z axis, a centre x of 100.5 spans blocks 69
         * to 131, so chunks 4 to 8. Any other case, including a supergate whose chunk is not
         * loaded yet, falls back to the 3x3 area.
         */
        private void area(ServerLevel level, BlockPos pos) {
            if (SableGateArrival.inPlot(level, pos)) return;
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            if (chunk != null && chunk.getBlockEntity(pos) instanceof OriSupergateBlockEntity gate && gate.functional()) {
                Vec3 center = gate.portalCenter();
                Direction facing = gate.getBlockState().getValue(GateBlock.FACING);
                double radius = gate.diameter() * .5 + 16;
                int minX = (int) Math.floor(center.x - (facing.getAxis() == Direction.Axis.Z ? radius : 16)) >> 4;
                int maxX = (int) Math.floor(center.x + (facing.getAxis() == Direction.Axis.Z ? radius : 16)) >> 4;
                int minZ = (int) Math.floor(center.z - (facing.getAxis() == Direction.Axis.X ? radius : 16)) >> 4;
                int maxZ = (int) Math.floor(center.z + (facing.getAxis() == Direction.Axis.X ? radius : 16)) >> 4;
                for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) spots.add(new Spot(level, x, z));
                return;
            }
            smallArea(level, pos);
        }

        private void smallArea(ServerLevel level, BlockPos pos) {
            // The chunks are the 3x3 square centred on the position's chunk; >> 4 floors
            // negatives, so x = -5 lies in chunk -1 and covers chunks -2 to 0.
            for (int x = (pos.getX() >> 4) - 1; x <= (pos.getX() >> 4) + 1; x++)
                for (int z = (pos.getZ() >> 4) - 1; z <= (pos.getZ() >> 4) + 1; z++)
                    spots.add(new Spot(level, x, z));
        }

        /**
         * Requests every spot, adding a TEMP ticket at distance 2 and a FULL-status chunk future.
         * Repeated calls add duplicate futures and tickets.
         */
        void request() {
            for (Spot spot : spots) {
                spot.level.getChunkSource().addRegionTicket(TEMP, new ChunkPos(spot.x, spot.z), 2, owner);
                futures.add(spot.level.getChunkSource().getChunkFuture(spot.x, spot.z, ChunkStatus.FULL, true));
            }
        }

        /**
         * A failure in any single future fails the whole bundle: exceptional completion,
         * cancellation, or a finished ChunkResult that is not a success.
         */
        boolean failed() {
            for (CompletableFuture<ChunkResult<ChunkAccess>> future : futures)
                if (future.isCompletedExceptionally() || future.isCancelled()
                    || (future.isDone() && !future.getNow(null).isSuccess())) return true;
            return false;
        }

        /**
         * Checks the live chunk source rather than the futures, so it is true only when every spot
         * is loaded at this moment.
         */
        boolean full() {
            for (Spot spot : spots) if (spot.level.getChunkSource().getChunkNow(spot.x, spot.z) == null) return false;
            return true;
        }

        void makeTicking() {
            if (ticking) return;
            // The chunks are forced before the temporary tickets are removed, so none of the
            // chunks goes without a ticket in between.
            for (Spot spot : spots) CONTROLLER.forceChunk(spot.level, owner, spot.x, spot.z, true, true);
            ticking = true;
            removeTemp();
        }

        boolean ready() {
            // Stays false until makeTicking has run, then waits until the level reports block
            // ticking for every spot.
            if (!ticking) return false;
            for (Spot spot : spots) if (!spot.level.shouldTickBlocksAt(ChunkPos.asLong(spot.x, spot.z))) return false;
            return true;
        }

        private void removeTemp() {
            if (tempRemoved) return;
            for (Spot spot : spots)
                spot.level.getChunkSource().removeRegionTicket(TEMP, new ChunkPos(spot.x, spot.z), 2, owner);
            tempRemoved = true;
        }

        /**
         * Idempotent through the released flag. Both ticket kinds are removed in one call.
         */
        void release() {
            if (released) return;
            removeTemp();
            for (Spot spot : spots) CONTROLLER.forceChunk(spot.level, owner, spot.x, spot.z, false, true);
            released = true;
        }
    }

    /**
     * Returns null when the id does not parse as a resource location, and also when the server has
     * no level for that dimension key.
     */
    static ServerLevel level(MinecraftServer server, String id) {
        ResourceLocation location = ResourceLocation.tryParse(id);
        return location == null ? null : server.getLevel(
            ResourceKey.create(Registries.DIMENSION, location));
    }

}
