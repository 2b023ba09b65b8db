/*
 * Runs dungeon cleanup jobs keyed by UUID, advancing each by one step on every server tick. A job
 * moves through three phases in order, one phase per tick call: load every chunk that overlaps a
 * piece's bounding box (with limited requests in flight and a region ticket held on each loaded
 * chunk), discard every non-player entity inside each box, then set each non-air block in each box
 * to air using a cursor that survives across ticks. Finishing removes the objective entry keyed by
 * the first piece's origin, releases tickets, marks the job done and runs the completion callback.
 * A job that throws is logged, releases its tickets and is dropped; server stop releases all jobs
 * without running their callbacks.
 */
package com.welbelix.sgjourney_mobs.dungeon;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Incrementally removes a generated dungeon instance, then drops its {@link DungeonObjectiveData}
 * entry and releases its chunk tickets.
 */
@EventBusSubscriber(modid = "sgjourney_mobs")
public final class DungeonInstanceCleanupJobs {
    /**
     * At most 8 chunk loads are outstanding per job, and at most 4 new ones are submitted per
     * tick.
     */
    private static final int MAX_IN_FLIGHT = 8;
    private static final int MAX_SUBMISSIONS_PER_TICK = 4;
    /**
     * Time budget of 8 ms per tick for the entity and block phases; chunk loading is limited by
     * counts instead.
     */
    private static final long BLOCK_BUDGET_NANOS = 8_000_000L;
    /**
     * Tickets of this type are compared by packed chunk position, and each one is keyed by the
     * chunk it holds.
     */
    private static final TicketType<ChunkPos> CLEANUP_TICKET = TicketType.create(
            "sgjourney_mobs_dungeon_cleanup", Comparator.comparingLong(ChunkPos::toLong));
    /**
     * In-memory only and iterated in start order; starting again with an id that already exists
     * replaces its map entry.
     */
    private static final Map<UUID, Cleanup> JOBS = new LinkedHashMap<>();

    private DungeonInstanceCleanupJobs() {}

    public static void start(
            UUID id,
            ServerLevel level,
            List<DungeonGenerator.PlacedPiece> pieces,
            Runnable complete
    ) {
        JOBS.put(id, new Cleanup(id, level, List.copyOf(pieces), complete));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Finished ids are removed after the loop so the map is not changed while it is being
        // iterated.
        List<UUID> finished = new ArrayList<>();
        for (Cleanup cleanup : JOBS.values()) {
            try {
                cleanup.tick();
            } catch (Throwable error) {
                SGJourneyMobs.LOGGER.error("Dungeon instance cleanup {} failed", cleanup.id, error);
                cleanup.release();
                cleanup.done = true;
            }
            if (cleanup.done) finished.add(cleanup.id);
        }
        for (UUID id : finished) JOBS.remove(id);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Callbacks are not run for jobs cleared here.
        for (Cleanup cleanup : JOBS.values()) cleanup.release();
        if (!JOBS.isEmpty()) {
            SGJourneyMobs.LOGGER.info("Cleared {} volatile dungeon cleanup job(s) during server stop.",
                    JOBS.size());
        }
        JOBS.clear();
    }

    private static final class Cleanup {
        private final UUID id;
        private final ServerLevel level;
        private final List<DungeonGenerator.PlacedPiece> pieces;
        private final Runnable complete;
        /**
         * Each chunk touched by any box, de-duplicated and kept in first-seen order.
         */
        private final List<ChunkPos> chunks;
        private final Map<ChunkPos, CompletableFuture<?>> requests = new LinkedHashMap<>();
        private final LinkedHashSet<ChunkPos> held = new LinkedHashSet<>();
        private int submitIndex;
        private int loaded;
        private int entityPiece;
        private int pieceIndex;
        private int x;
        private int y;
        private int z;
        /**
         * False at the start of each piece, so the block cursor is placed at that box's minimum
         * corner.
         */
        private boolean blockCursorReady;
        private boolean done;

        private Cleanup(
                UUID id,
                ServerLevel level,
                List<DungeonGenerator.PlacedPiece> pieces,
                Runnable complete
        ) {
            this.id = id;
            this.level = level;
            this.pieces = pieces;
            this.complete = complete;

            LinkedHashSet<ChunkPos> required = new LinkedHashSet<>();
            for (DungeonGenerator.PlacedPiece piece : pieces) {
                // Shifting right by 4 turns a block coordinate into a chunk coordinate, rounding
                // down for negatives too: a box from x -1 to 17 covers chunk x -1 through 1.
                for (int cx = piece.box().minX() >> 4; cx <= piece.box().maxX() >> 4; cx++) {
                    for (int cz = piece.box().minZ() >> 4; cz <= piece.box().maxZ() >> 4; cz++) {
                        required.add(new ChunkPos(cx, cz));
                    }
                }
            }
            this.chunks = List.copyOf(required);
        }

        private void tick() {
            if (done) return;
            // Only one phase runs per tick; the tick that loads the last chunk returns, and entity
            // removal begins on the next one.
            if (loaded < chunks.size()) {
                loadChunks();
                return;
            }
            if (entityPiece < pieces.size()) {
                removeEntities();
                return;
            }
            removeBlocks();
        }

        private void loadChunks() {
            // Completed requests are collected first, so a chunk only counts as loaded once its
            // future has finished.
            Iterator<Map.Entry<ChunkPos, CompletableFuture<?>>> iterator = requests.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<ChunkPos, CompletableFuture<?>> entry = iterator.next();
                if (!entry.getValue().isDone()) continue;
                try {
                    // join rethrows a failed load as a CompletionException, which the server tick
                    // handler catches to end the job.
                    entry.getValue().join();
                } catch (CompletionException error) {
                    throw error;
                }
                // A radius-0 region ticket keeps the loaded chunk in memory until release removes
                // it.
                level.getChunkSource().addRegionTicket(CLEANUP_TICKET, entry.getKey(), 0, entry.getKey());
                held.add(entry.getKey());
                iterator.remove();
                loaded++;
            }

            // New requests are submitted after collecting, so each tick frees slots before filling
            // them.
            for (int submitted = 0; submitted < MAX_SUBMISSIONS_PER_TICK
                    && requests.size() < MAX_IN_FLIGHT && submitIndex < chunks.size(); submitted++) {
                ChunkPos chunk = chunks.get(submitIndex++);
                // With create set to true, chunks that do not exist yet are generated up to FULL
                // status.
                requests.put(chunk, level.getChunkSource().getChunkFuture(
                        chunk.x, chunk.z, ChunkStatus.FULL, true));
            }
        }

        private void removeEntities() {
            long deadline = System.nanoTime() + BLOCK_BUDGET_NANOS;
            // The deadline is checked only between pieces, so one large box is cleared in full
            // once it starts.
            while (entityPiece < pieces.size() && System.nanoTime() < deadline) {
                BoundingBox box = pieces.get(entityPiece++).box();
                // BoundingBox bounds are inclusive block coordinates, so 1 is added to each
                // maximum to cover the last block.
                AABB bounds = new AABB(
                        box.minX(), box.minY(), box.minZ(),
                        box.maxX() + 1.0D, box.maxY() + 1.0D, box.maxZ() + 1.0D);
                for (Entity entity : level.getEntities((Entity) null, bounds,
                        candidate -> !(candidate instanceof Player))) {
                    entity.discard();
                }
            }
        }

        /**
         * Walks each box with x changing fastest, then z, then y from bottom to top, checking the
         * deadline before every block, so work resumes at the stored x, y, z next tick.
         */
        private void removeBlocks() {
            long deadline = System.nanoTime() + BLOCK_BUDGET_NANOS;
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            while (pieceIndex < pieces.size() && System.nanoTime() < deadline) {
                BoundingBox box = pieces.get(pieceIndex).box();
                if (!blockCursorReady) {
                    x = box.minX();
                    y = box.minY();
                    z = box.minZ();
                    blockCursorReady = true;
                }
                cursor.set(x, y, z);
                if (!level.getBlockState(cursor).isAir()) {
                    // Clients are updated and neighbour shape updates are skipped; blocks that are
                    // already air are not touched.
                    level.setBlock(cursor, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
                if (++x > box.maxX()) {
                    x = box.minX();
                    if (++z > box.maxZ()) {
                        z = box.minZ();
                        if (++y > box.maxY()) {
                            pieceIndex++;
                            blockCursorReady = false;
                        }
                    }
                }
            }
            if (pieceIndex < pieces.size()) return;

            if (!pieces.isEmpty()) {
                // Objective data is keyed by the first piece's origin, the same value spawned
                // entities carry as their dungeon instance.
                DungeonObjectiveData.get(level).remove(pieces.get(0).origin().asLong());
            }
            release();
            done = true;
            // The callback runs after tickets are released and the job is marked done.
            complete.run();
            SGJourneyMobs.LOGGER.info(
                    "Dungeon instance cleanup {} complete: pieces={}, chunks={}",
                    id, pieces.size(), chunks.size());
        }

        private void release() {
            // Outstanding load requests are cancelled without interrupting them, and every held
            // ticket is removed.
            for (CompletableFuture<?> request : requests.values()) request.cancel(false);
            for (ChunkPos chunk : held) {
                level.getChunkSource().removeRegionTicket(CLEANUP_TICKET, chunk, 0, chunk);
            }
            requests.clear();
            held.clear();
        }
    }
}
