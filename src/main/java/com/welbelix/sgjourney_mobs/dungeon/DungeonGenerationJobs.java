/*
 * Runs dungeon builds as jobs that advance a little on each server tick. A request first checks
 * difficulty, the one-active-job-per-player rule and blueprint preload. Layout planning then runs
 * on a single coordinator thread, which fans attempts out to a shared fixed pool. The post-tick
 * handler moves each job in JOBS through its phases in order: planning result, chunk loading with
 * region tickets, piece commits, seam repair, loot, entities, objectives and marker cleanup, each
 * bounded by a nanosecond deadline. JOBS and nextId are plain static fields used by start, status,
 * the cancel methods and the event handlers; the background threads see only the future and the
 * planCancelled flag.
 */
package com.welbelix.sgjourney_mobs.dungeon;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.dungeon.data.DungeonDefinition;
import com.welbelix.sgjourney_mobs.dungeon.markers.DungeonMarkerCategory;
import com.welbelix.sgjourney_mobs.gamekeeper.GamekeeperEncounter;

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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Asynchronous, tick-budgeted Dungeon Director build pipeline. Layout planning
 * runs off the server thread; chunk preparation, piece commits, seam repair,
 * marker processing, entity spawning and cleanup run on the server tick under
 * time budgets. Every prepared chunk holds a region ticket until generation
 * completes or fails.
 */
@EventBusSubscriber(modid = "sgjourney_mobs")
public final class DungeonGenerationJobs {
    /**
     * Used both as the attempt pool size and as the attempt count passed to planParallel, so each
     * attempt can have its own thread.
     */
    private static final int PARALLEL_LAYOUT_ATTEMPTS = 4;
    /**
     * Applies to normal jobs; quiet jobs commit at most one piece per tick.
     */
    private static final int MAX_PIECES_PER_TICK = 4;
    private static final int MAX_CHUNK_REQUESTS_PER_TICK = 4;
    /**
     * With four submissions per tick and eight in flight, a plan of 20 chunks submits 4 on the
     * first loading tick and 4 on the next. After that it waits until completions free slots.
     */
    private static final int MAX_CHUNKS_IN_FLIGHT = 8;
    /**
     * Per-tick deadline for piece commits, which is 8 ms; quiet jobs use 2 ms instead.
     */
    private static final long BUILD_BUDGET_NANOS = 8_000_000L;
    /**
     * Per-tick deadline shared by seam repair, loot, entities, objectives and cleanup, which is 6
     * ms unless the job is quiet.
     */
    private static final long FINAL_PHASE_BUDGET_NANOS = 6_000_000L;
    /**
     * A 50 ms threshold for the slow-tick warning per job and for the warning on a single piece
     * commit.
     */
    private static final long SLOW_OPERATION_NANOS = 50_000_000L;
    /**
     * Chunk tickets are keyed by the ChunkPos itself, compared by its packed long. Adding and
     * removing a ticket both pass the same chunk as position and argument, so the two calls match.
     */
    private static final TicketType<ChunkPos> DUNGEON_CHUNK_TICKET = TicketType.create(
            "sgjourney_mobs_dungeon", Comparator.comparingLong(ChunkPos::toLong));
    /**
     * Daemon threads here and in the attempt pool do not keep the JVM alive at shutdown.
     */
    private static final ExecutorService PLANNER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Dungeon Director Coordinator");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Shared by all jobs, so two jobs planning at once compete for these four threads.
     */
    private static final ExecutorService ATTEMPT_PLANNERS = Executors.newFixedThreadPool(PARALLEL_LAYOUT_ATTEMPTS, r -> {
        Thread thread = new Thread(r, "Dungeon Director Attempt Planner");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Insertion order makes status and the tick handler visit jobs in the order they were started.
     */
    private static final Map<Integer, Job> JOBS = new LinkedHashMap<>();
    /**
     * Ids start at 1 and only increase, so they never clash with the 0 that start returns on
     * refusal.
     */
    private static int nextId = 1;

    private DungeonGenerationJobs() {
    }

    /**
     * Every callback is a no-op by default, so a caller overrides only what it needs; NONE is used
     * when start gets a null listener.
     */
    public interface Listener {
        Listener NONE = new Listener() {
        };

        default void progress(MinecraftServer server, String phase, String progress) {
        }

        default void complete(MinecraftServer server, ServerLevel level, BlockPos arrival,
                List<DungeonGenerator.PlacedPiece> pieces, List<BlockPos> exits) {
        }

        default void failed(MinecraftServer server, String reason) {
        }

        /**
         * Delegates to the two-argument form, so a listener that overrides only that form still
         * hears about failures.
         */
        default void failed(MinecraftServer server, String reason, List<DungeonGenerator.PlacedPiece> written) {
            failed(server, reason);
        }
    }

    /**
     * Declaration order matters: fail uses compareTo against BUILDING to decide whether any pieces
     * may have been written.
     */
    private enum Phase {PLANNING, LOADING_CHUNKS, BUILDING, SEAM_REPAIR, LOOT, ENTITIES, OBJECTIVES, CLEANUP, COMPLETE, FAILED}

    /**
     * found is false when the id was unknown or already finished; writtenPieces lists the pieces
     * committed before cancellation.
     */
    public record CancelledGeneration(boolean found, List<DungeonGenerator.PlacedPiece> writtenPieces) {
        private static CancelledGeneration notFound() {
            return new CancelledGeneration(false, List.of());
        }
    }

    /**
     * The returned future is stored in chunkRequests and joined only after isDone reports true, so
     * the server thread never waits on generation.
     */
    private static CompletableFuture<?> requestFullChunk(ServerLevel level, ChunkPos chunk) {
        // Requests the chunk at FULL status, generating it if necessary.
        return level.getChunkSource().getChunkFuture(chunk.x, chunk.z, ChunkStatus.FULL, true);
    }

    /**
     * Convenience overloads fill in a NONE listener, difficulty 1 and non-quiet output.
     */
    public static int start(CommandSourceStack source, DungeonDefinition definition, BlockPos start, long seed) {
        return start(source, definition, start, seed, Listener.NONE);
    }

    public static int start(CommandSourceStack source, DungeonDefinition definition, BlockPos start, long seed, Listener listener) {
        return start(source, definition, start, seed, 1, listener);
    }

    public static int start(CommandSourceStack source, DungeonDefinition definition, BlockPos start,
            long seed, int difficulty, Listener listener) {
        return start(source, definition, start, seed, difficulty, listener, false);
    }

    public static int start(CommandSourceStack source, DungeonDefinition definition, BlockPos start,
            long seed, int difficulty, Listener listener, boolean quiet) {
        try {
            // Difficulty is checked first, so a bad value is refused before any job or preload
            // work happens.
            DungeonDifficulty.validate(difficulty);
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
        // Each player may have at most one active job; jobs of different
        // players run independently.
        UUID requester = source.getEntity() instanceof ServerPlayer player ? player.getUUID() : null;
        // Sources without a player entity have a null requester, so they are never limited. Jobs
        // already marked done are ignored here.
        for (Job active : JOBS.values()) {
            if (!active.done && requester != null && requester.equals(active.owner)) {
                source.sendFailure(Component.literal("Dungeon job #" + active.id + " is already active for this player."));
                return 0;
            }
        }
        long preloadStarted = System.nanoTime();
        // Preloading runs on the calling thread, and its duration is logged whether it succeeds or
        // not.
        List<String> errors = DungeonBlueprintCatalog.preload(source.getLevel(), definition);
        long preloadMs = (System.nanoTime() - preloadStarted) / 1_000_000L;
        SGJourneyMobs.LOGGER.info("Dungeon Director preload definition={} blueprints={} durationMs={}",
                definition.id(), DungeonBlueprintCatalog.referencedBlueprints(definition).size(), preloadMs);
        // Only the first preload error is shown to the caller.
        if (!errors.isEmpty()) {
            source.sendFailure(Component.literal("Dungeon blueprint preload failed: " + errors.get(0)));
            return 0;
        }
        // The id is taken only after every check has passed, so a refused request consumes none.
        int id = nextId++;
        Job job = new Job(id, requester, source.getLevel().dimension(), definition, start, seed, difficulty,
                listener == null ? Listener.NONE : listener);
        job.quiet = quiet;
        JOBS.put(id, job);
        // The planning result is not read here; the PLANNING phase polls this future on later
        // ticks.
        job.future = CompletableFuture.supplyAsync(
                () -> DungeonGenerator.planParallel(source.getLevel(), definition, start, seed,
                        ATTEMPT_PLANNERS, PARALLEL_LAYOUT_ATTEMPTS, job.planCancelled),
                PLANNER);
        source.sendSuccess(() -> Component.literal("Dungeon job #" + id + " queued at "
                + DungeonDifficulty.label(difficulty) + ". Four deterministic attempts plan in parallel; "
                + "use /sgmobs dungeon status."), true);
        return id;
    }

    /**
     * Returns the number of listed jobs, or 1 when there are none.
     */
    public static int status(CommandSourceStack source) {
        if (JOBS.isEmpty()) {
            source.sendSuccess(() -> Component.literal("Dungeon Director: no active generation jobs."), false);
            return 1;
        }
        for (Job job : JOBS.values()) {
            source.sendSuccess(() -> Component.literal("Dungeon job #" + job.id + " " + job.phase + " "
                    + job.progress() + " | " + job.definition.id() + " | difficulty="
                    + DungeonDifficulty.label(job.difficulty) + " | seed=" + job.seed), false);
        }
        return JOBS.size();
    }

    /**
     * Refuses unknown ids, finished jobs and any job past PLANNING, returning 0 in each case.
     */
    public static int cancel(CommandSourceStack source, int id) {
        Job job = JOBS.get(id);
        if (job == null || job.done) {
            source.sendFailure(Component.literal("No active dungeon job #" + id + "."));
            return 0;
        }
        if (job.phase != Phase.PLANNING) {
            // Once pieces are being written the job runs to the end rather than
            // leaving a partial dungeon behind.
            source.sendFailure(Component.literal("Job #" + id
                    + " is already writing validated pieces. It will finish safely instead of leaving a partial dungeon."));
            return 0;
        }
        // cancelled makes tick return at once. planCancelled is passed to planParallel, so setting
        // it is how background planning learns to stop.
        job.cancelled = true;
        job.planCancelled.set(true);
        if (job.future != null) job.future.cancel(true);
        // Removed immediately instead of waiting for the tick handler, so isActive turns false
        // straight away.
        JOBS.remove(id);
        source.sendSuccess(() -> Component.literal("Cancelled dungeon planning job #" + id + "; no world blocks were changed."), true);
        return 1;
    }

    /**
     * Stops a job in any phase and reports the pieces already written, so the
     * caller can clean them up.
     */
    public static CancelledGeneration cancelForCleanup(MinecraftServer server, int id) {
        // The job is removed even when it is already done; in that case the caller gets notFound.
        Job job = JOBS.remove(id);
        if (job == null || job.done) return CancelledGeneration.notFound();
        job.cancelled = true;
        job.planCancelled.set(true);
        if (job.future != null) job.future.cancel(true);
        ServerLevel level = server.getLevel(job.dimension);
        if (level != null) job.releaseChunkTickets(level);
        List<DungeonGenerator.PlacedPiece> written = List.of();
        // pieceIndex equals the number of committed pieces, so a job with 5 of 12 pieces committed
        // returns pieces 0 to 4. The min keeps subList within bounds.
        if (job.plan != null && job.pieceIndex > 0) {
            int count = Math.min(job.pieceIndex, job.plan.pieces().size());
            written = List.copyOf(job.plan.pieces().subList(0, count));
        }
        SGJourneyMobs.LOGGER.info(
                "Cancelled dungeon job #{} during {} with {} written piece(s) queued for cleanup.",
                job.id, job.phase, written.size());
        return new CancelledGeneration(true, written);
    }

    /** True while this asynchronous job has not completed or failed. */
    public static boolean isActive(int id) {
        return JOBS.containsKey(id);
    }

    /**
     * Neither the listener nor done is touched here; the jobs are simply dropped after their
     * tickets are released.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Only volatile planning/build state is dropped here; nothing is persisted.
        for (Job job : JOBS.values()) {
            job.planCancelled.set(true);
            if (job.future != null) job.future.cancel(true);
            ServerLevel level = event.getServer().getLevel(job.dimension);
            if (level != null) job.releaseChunkTickets(level);
        }
        if (!JOBS.isEmpty()) {
            SGJourneyMobs.LOGGER.info("Cleared {} volatile Dungeon Director generation job(s) during server stop.", JOBS.size());
        }
        JOBS.clear();
    }

    /**
     * Each job is ticked and timed on its own; finished ids are gathered and removed after the
     * loop, so the map is not changed while it is being iterated.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        List<Integer> finished = new ArrayList<>();
        for (Job job : JOBS.values()) {
            // Phase and progress are captured before the tick, so the slow-tick warning and the
            // phase-change log report where the work began.
            Phase before = job.phase;
            String beforeProgress = job.progress();
            long tickStarted = System.nanoTime();
            try {
                job.tick(server);
            } catch (Throwable error) {
                // Catching Throwable turns any error into a failure of this one job, with tickets
                // released, so the other jobs still tick.
                job.fail(server, "Unexpected generation error: " + error.getMessage());
            }
            long tickNanos = System.nanoTime() - tickStarted;
            if (tickNanos >= SLOW_OPERATION_NANOS) {
                SGJourneyMobs.LOGGER.warn("Dungeon job #{} slow tick phase={} progress={} durationMs={}",
                        job.id, before, beforeProgress, tickNanos / 1_000_000L);
            }
            if (before != job.phase) {
                long now = System.nanoTime();
                SGJourneyMobs.LOGGER.info("Dungeon job #{} phase {} completed in {} ms; next={}; totalMs={}",
                        job.id, before, (now - job.phaseStartedNanos) / 1_000_000L, job.phase,
                        (now - job.jobStartedNanos) / 1_000_000L);
                // Resetting the phase start here makes each logged duration cover only the phase
                // that just ended.
                job.phaseStartedNanos = now;
            }
            if (job.done) finished.add(job.id);
        }
        finished.forEach(JOBS::remove);
    }

    /**
     * Holds all mutable state for one job. Each phase batch is created once and then resumed on
     * later ticks until it reports done.
     */
    private static final class Job {
        private final int id;
        private final UUID owner;
        private final ResourceKey<Level> dimension;
        private final DungeonDefinition definition;
        private final long seed;
        private final int difficulty;
        private final Listener listener;
        private CompletableFuture<DungeonGenerator.PlannedDungeon> future;
        private DungeonGenerator.PlannedDungeon plan;
        private DungeonLootMarkerProcessor.Batch lootBatch;
        private DungeonGenerator.SeamRepairBatch seamBatch;
        private DungeonEntityMarkerProcessor.Batch entityBatch;
        private DungeonObjectiveManager.Batch objectiveBatch;
        private DungeonGenerator.MarkerCleanupBatch cleanupBatch;
        private DungeonLootMarkerProcessor.Result lootResult;
        /**
         * The distinct chunks touched by any planned piece, in first-seen order; filled once when
         * planning succeeds.
         */
        private List<ChunkPos> chunks = List.of();
        /**
         * Requests that have been submitted but not yet harvested, which limits how many are in
         * flight.
         */
        private final Map<ChunkPos, CompletableFuture<?>> chunkRequests = new LinkedHashMap<>();
        /**
         * Only chunks that finished loading and received a ticket, so release removes exactly the
         * tickets that were added.
         */
        private final LinkedHashSet<ChunkPos> heldChunks = new LinkedHashSet<>();
        /**
         * Index of the next entry in chunks to submit, while chunksCompleted counts harvested
         * requests.
         */
        private int chunkSubmitIndex;
        private int chunksCompleted;
        private Phase phase = Phase.PLANNING;
        /**
         * Index of the next piece to commit, which also equals the number of pieces already
         * committed.
         */
        private int pieceIndex;
        /**
         * cancelled is read only on the server tick, while planCancelled is atomic because the
         * planner threads read it.
         */
        private boolean cancelled;
        private final AtomicBoolean planCancelled = new AtomicBoolean();
        /**
         * Quiet jobs build one piece per tick under 2 ms deadlines and send their messages to the
         * debug log.
         */
        private boolean quiet;
        private boolean done;
        private BlockPos arrival;
        /**
         * Starts at 0, so progress is reported on the first tick once the server tick count
         * reaches 20.
         */
        private long lastProgressTick;
        private final long jobStartedNanos = System.nanoTime();
        private long phaseStartedNanos = jobStartedNanos;

        private Job(int id, UUID owner, ResourceKey<Level> dimension, DungeonDefinition definition,
                    BlockPos start, long seed, int difficulty, Listener listener) {
            this.id = id;
            this.owner = owner;
            this.dimension = dimension;
            this.definition = definition;
            this.seed = seed;
            this.difficulty = difficulty;
            this.listener = listener;
        }

        private void tick(MinecraftServer server) {
            if (cancelled || done) return;
            ServerLevel level = server.getLevel(dimension);
            if (level == null) {
                fail(server, "Target dimension is unavailable.");
                return;
            }
            // Listener progress fires at most once every 20 server ticks.
            if (server.getTickCount() - lastProgressTick >= 20L) {
                lastProgressTick = server.getTickCount();
                listener.progress(server, phase.name(), progress());
            }
            switch (phase) {
                case PLANNING -> {
                    // Polls without blocking; join runs only once the future has finished.
                    if (!future.isDone()) return;
                    plan = future.join();
                    if (!plan.result().success()) {
                        fail(server, plan.result().message());
                        return;
                    }
                    // Shifting block coordinates right by 4 gives chunk coordinates and rounds
                    // negatives down. A box spanning x from -5 to 20 covers chunks -1, 0 and 1.
                    // The set drops chunks shared by neighbouring pieces.
                    LinkedHashSet<ChunkPos> required = new LinkedHashSet<>();
                    for (DungeonGenerator.PlacedPiece piece : plan.pieces()) {
                        for (int chunkX = piece.box().minX() >> 4; chunkX <= piece.box().maxX() >> 4; chunkX++) {
                            for (int chunkZ = piece.box().minZ() >> 4; chunkZ <= piece.box().maxZ() >> 4; chunkZ++) {
                                required.add(new ChunkPos(chunkX, chunkZ));
                            }
                        }
                    }
                    chunks = List.copyOf(required);
                    phase = Phase.LOADING_CHUNKS;
                    notify(server, "Dungeon job #" + id + " solved: " + plan.pieces().size()
                            + " pieces. Tick-budgeted construction is starting.");
                }
                case LOADING_CHUNKS -> {
                    // Finished requests are harvested before new ones are submitted, so slots
                    // freed this tick can be refilled at once.
                    Iterator<Map.Entry<ChunkPos, CompletableFuture<?>>> iterator = chunkRequests.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<ChunkPos, CompletableFuture<?>> entry = iterator.next();
                        CompletableFuture<?> request = entry.getValue();
                        if (!request.isDone()) continue;
                        try {
                            request.join();
                        } catch (CompletionException error) {
                            fail(server, "Chunk preparation failed for " + entry.getKey() + ": "
                                    + (error.getCause() == null ? error.getMessage() : error.getCause().getMessage()));
                            return;
                        }
                        // The ticket is added only after the chunk has reached FULL, and it holds
                        // the chunk until releaseChunkTickets runs.
                        level.getChunkSource().addRegionTicket(DUNGEON_CHUNK_TICKET, entry.getKey(), 0, entry.getKey());
                        heldChunks.add(entry.getKey());
                        iterator.remove();
                        ++chunksCompleted;
                    }
                    // Stops at whichever limit comes first: submissions this tick, requests in
                    // flight, or chunks left to submit.
                    for (int submissions = 0; submissions < MAX_CHUNK_REQUESTS_PER_TICK
                            && chunkRequests.size() < MAX_CHUNKS_IN_FLIGHT
                            && chunkSubmitIndex < chunks.size(); ++submissions) {
                        ChunkPos chunk = chunks.get(chunkSubmitIndex++);
                        chunkRequests.put(chunk, requestFullChunk(level, chunk));
                    }
                    // A plan with no chunks passes this check on its first loading tick, since 0
                    // is at least 0.
                    if (chunksCompleted >= chunks.size()) {
                        SGJourneyMobs.LOGGER.info(
                                "Dungeon job #{} asynchronous chunk preparation complete: {} chunks, maxInFlight={}, maxSubmissionsPerTick={}",
                                id, chunksCompleted, MAX_CHUNKS_IN_FLIGHT, MAX_CHUNK_REQUESTS_PER_TICK);
                        pieceIndex = 0;
                        phase = Phase.BUILDING;
                    }
                }
                case BUILDING -> {
                    int budget = quiet ? 1 : MAX_PIECES_PER_TICK;
                    long deadline = System.nanoTime() + (quiet ? 2_000_000L : BUILD_BUDGET_NANOS);
                    // Stops when the piece budget, the piece list or the deadline runs out, and
                    // resumes from pieceIndex on the next tick.
                    while (budget-- > 0 && pieceIndex < plan.pieces().size() && System.nanoTime() < deadline) {
                        DungeonGenerator.PlacedPiece piece = plan.pieces().get(pieceIndex);
                        // Loads the chunk that holds the piece origin on the server thread before
                        // the commit writes blocks.
                        level.getChunkAt(piece.origin());
                        long operationStarted = System.nanoTime();
                        // Each piece gets its own seed derived from the job seed, so seed 100
                        // gives piece 3 the value 103.
                        if (!DungeonGenerator.commitPiece(level, piece, seed + pieceIndex)) {
                            fail(server, "Could not place piece " + piece.blueprint() + " at " + piece.origin().toShortString());
                            return;
                        }
                        logSlowOperation("piece " + pieceIndex + "/" + plan.pieces().size()
                                + " " + piece.blueprint() + " at " + piece.origin().toShortString(), operationStarted);
                        ++pieceIndex;
                    }
                    if (pieceIndex >= plan.pieces().size()) {
                        phase = Phase.SEAM_REPAIR;
                    }
                }
                case SEAM_REPAIR -> {
                    // The batch is built on the first SEAM_REPAIR tick; later ticks keep working
                    // through the same batch until it is done.
                    if (seamBatch == null) {
                        seamBatch = DungeonGenerator.seamRepair(plan.pieces(), seed);
                    }
                    seamBatch.tick(level, System.nanoTime() + (quiet ? 2_000_000L : FINAL_PHASE_BUDGET_NANOS));
                    if (!seamBatch.done()) return;
                    if (!seamBatch.success()) {
                        fail(server, "Safe seam repair failed: " + seamBatch.message());
                        return;
                    }
                    phase = Phase.LOOT;
                }
                case LOOT -> {
                    if (lootBatch == null) {
                        lootBatch = DungeonLootMarkerProcessor.batch(definition, plan.pieces(), seed);
                    }
                    lootBatch.tick(level, System.nanoTime() + (quiet ? 2_000_000L : FINAL_PHASE_BUDGET_NANOS));
                    if (!lootBatch.done()) return;
                    lootResult = lootBatch.result();
                    if (!lootResult.success()) {
                        fail(server, "Loot processing failed: " + lootResult.message());
                        return;
                    }
                    phase = Phase.ENTITIES;
                }
                case ENTITIES -> {
                    if (entityBatch == null) {
                        entityBatch = DungeonEntityMarkerProcessor.batch(definition, plan.pieces(), seed, difficulty);
                    }
                    entityBatch.tick(level, System.nanoTime() + (quiet ? 2_000_000L : FINAL_PHASE_BUDGET_NANOS));
                    if (!entityBatch.done()) return;
                    DungeonEntityMarkerProcessor.Result entities = entityBatch.result();
                    if (!entities.success()) {
                        // Placed loot is undone when entity spawning fails, and then the job
                        // fails.
                        if (lootResult != null) lootResult.rollback(level);
                        fail(server, "Entity processing failed: " + entities.message());
                        return;
                    }
                    phase = Phase.OBJECTIVES;
                }
                case OBJECTIVES -> {
                    if (objectiveBatch == null) {
                        objectiveBatch = DungeonObjectiveManager.batch(definition, plan.pieces(), seed);
                    }
                    objectiveBatch.tick(level, System.nanoTime() + (quiet ? 2_000_000L : FINAL_PHASE_BUDGET_NANOS));
                    if (!objectiveBatch.done()) return;
                    // Looked up after objectives finish; the job fails if no AR01 arrival marker
                    // is found.
                    arrival = findArrival(level);
                    if (arrival == null) {
                        fail(server, "Required enabled arrival marker AR01 was not present in the generated dungeon.");
                        return;
                    }
                    // Created here instead of lazily because the CLEANUP branch ticks cleanupBatch
                    // without a null check.
                    cleanupBatch = DungeonGenerator.markerCleanup(plan.pieces());
                    phase = Phase.CLEANUP;
                }
                case CLEANUP -> {
                    cleanupBatch.tick(level, System.nanoTime() + (quiet ? 2_000_000L : FINAL_PHASE_BUDGET_NANOS));
                    if (!cleanupBatch.done()) return;
                    // Tickets are released before done is set, so a completed job holds no chunks.
                    releaseChunkTickets(level);
                    phase = Phase.COMPLETE;
                    done = true;
                    notify(server, "Dungeon job #" + id + " complete: pieces=" + plan.result().pieces()
                            + ", markersRemoved=" + cleanupBatch.removed()
                            + ", difficulty=" + DungeonDifficulty.label(difficulty)
                            + ", seed=" + plan.result().seed() + ".");
                    // An encounter error is only logged and does not turn the completed job into a
                    // failure.
                    try {
                        GamekeeperEncounter.generated(level, plan.pieces());
                    } catch (Exception encounterError) {
                        SGJourneyMobs.LOGGER.warn("Optional Gamekeeper encounter skipped", encounterError);
                    }
                    listener.progress(server, Phase.COMPLETE.name(), "");
                    // The listener gets a copy of the pieces and the distinct EX01 exit positions
                    // in placement order.
                    listener.complete(server, level, arrival, List.copyOf(plan.pieces()),
                            findMarkers(level, DungeonMarkerCategory.EXIT, "EX01"));
                }
                case COMPLETE, FAILED -> {
                }
            }
        }

        /**
         * Produces text such as "3/8 chunks (2 active)", and an empty string before a plan exists
         * or while a phase's batch is not yet built.
         */
        private String progress() {
            if (plan == null) return "";
            return switch (phase) {
                case LOADING_CHUNKS -> chunksCompleted + "/" + chunks.size() + " chunks (" + chunkRequests.size() + " active)";
                case BUILDING -> pieceIndex + "/" + plan.pieces().size() + " pieces";
                case SEAM_REPAIR -> seamBatch == null ? "" : seamBatch.completed() + "/" + seamBatch.total() + " seams";
                case LOOT -> lootBatch == null ? "" : lootBatch.completedPieces() + "/" + lootBatch.totalPieces() + " pieces";
                case ENTITIES -> entityBatch == null ? "" : entityBatch.spawned() + "/" + entityBatch.planned() + " entities";
                case OBJECTIVES -> objectiveBatch == null ? "" : objectiveBatch.completedPieces() + "/" + objectiveBatch.totalPieces() + " pieces";
                case CLEANUP -> cleanupBatch == null ? "" : cleanupBatch.completedMarkers() + "/" + cleanupBatch.totalMarkers() + " markers";
                default -> "";
            };
        }

        /**
         * Releases tickets, records the phase that failed, sets done so the tick handler removes
         * the job, then notifies the owner and the listener.
         */
        private void fail(MinecraftServer server, String message) {
            ServerLevel level = server.getLevel(dimension);
            if (level != null) releaseChunkTickets(level);
            Phase failedIn = phase;
            phase = Phase.FAILED;
            done = true;
            notify(server, "Dungeon job #" + id + " failed: " + message);
            // Nothing is reported before BUILDING. Otherwise the piece at pieceIndex is included:
            // a failure on piece 5 of 12 reports pieces 0 to 5, and a failure after all 12 are
            // committed reports all 12.
            List<DungeonGenerator.PlacedPiece> written = plan == null || failedIn.compareTo(Phase.BUILDING) < 0 ? List.of()
                    : List.copyOf(plan.pieces().subList(0, Math.min(plan.pieces().size(), pieceIndex + 1)));
            listener.failed(server, message, written);
        }

        /**
         * Markers are worked out again from each piece's blueprint, origin and rotation. The first
         * AR01 in placement order wins, and repeats at the same position are ignored.
         */
        private BlockPos findArrival(ServerLevel level) {
            BlockPos found = null;
            for (DungeonGenerator.PlacedPiece piece : plan.pieces()) {
                for (DungeonBlueprintCatalog.BlueprintMarker marker : DungeonBlueprintCatalog.markers(level,
                        piece.blueprint(), piece.origin(), piece.rotation())) {
                    if (marker.category() != DungeonMarkerCategory.ARRIVAL || !"AR01".equals(marker.code())) continue;
                    if (found != null && !found.equals(marker.worldPos())) {
                        // Keep the first arrival found in placement order
                        // instead of aborting the generated dungeon.
                        SGJourneyMobs.LOGGER.warn("Dungeon job #{} contains multiple AR01 arrival markers; using {}",
                                this.id, found.toShortString());
                        return found;
                    }
                    found = marker.worldPos().immutable();
                }
            }
            return found;
        }

        /**
         * The ordered set keeps placement order and drops positions that appear more than once.
         */
        private List<BlockPos> findMarkers(ServerLevel level, DungeonMarkerCategory category, String code) {
            LinkedHashSet<BlockPos> found = new LinkedHashSet<>();
            for (DungeonGenerator.PlacedPiece piece : plan.pieces()) {
                for (DungeonBlueprintCatalog.BlueprintMarker marker : DungeonBlueprintCatalog.markers(level,
                        piece.blueprint(), piece.origin(), piece.rotation())) {
                    if (marker.category() == category && code.equals(marker.code())) found.add(marker.worldPos().immutable());
                }
            }
            return List.copyOf(found);
        }

        /**
         * Requests still in flight are cancelled without interruption. Only held chunks have
         * tickets to remove, and clearing both collections makes a second call do nothing.
         */
        private void releaseChunkTickets(ServerLevel level) {
            for (CompletableFuture<?> request : chunkRequests.values()) request.cancel(false);
            for (ChunkPos chunk : heldChunks) {
                level.getChunkSource().removeRegionTicket(DUNGEON_CHUNK_TICKET, chunk, 0, chunk);
            }
            heldChunks.clear();
            chunkRequests.clear();
        }

        /**
         * Quiet jobs go to the debug log; otherwise the owner gets the message if online, and the
         * server console gets it in every other case.
         */
        private void notify(MinecraftServer server, String message) {
            if (quiet) {
                SGJourneyMobs.LOGGER.debug(message);
                return;
            }
            if (owner != null) {
                ServerPlayer player = server.getPlayerList().getPlayer(owner);
                if (player != null) {
                    player.sendSystemMessage(Component.literal(message));
                    return;
                }
            }
            server.sendSystemMessage(Component.literal(message));
        }

        /**
         * Warns only when a single operation reaches the 50 ms slow threshold.
         */
        private void logSlowOperation(String operation, long startedNanos) {
            long elapsed = System.nanoTime() - startedNanos;
            if (elapsed >= SLOW_OPERATION_NANOS) {
                SGJourneyMobs.LOGGER.warn("Dungeon job #{} slow operation phase={} operation={} durationMs={}",
                        id, phase, operation, elapsed / 1_000_000L);
            }
        }
    }
}
