/*
 * Plans a dungeon as a list of structure pieces joined marker to marker, and can also write that
 * dungeon into the world and run the passes that follow. One layout attempt places a start piece,
 * grows an ordinary body from its open growth connectors, routes the deferred end pieces, closes
 * leftover connectors with endcaps or hallways, and then validates the result. generate and
 * planParallel repeat attempts with seeds derived from the base seed. The per-thread planning
 * context, plan capture and prevalidation flag must be set before generateAttempt runs and removed
 * afterwards. The two batch classes split seam repair and marker cleanup into deadline-bounded
 * ticks.
 */
package com.welbelix.sgjourney_mobs.dungeon;

import com.google.gson.JsonObject;
import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.dungeon.data.DungeonDefinition;
import com.welbelix.sgjourney_mobs.dungeon.markers.DungeonMarkerBlock;
import com.welbelix.sgjourney_mobs.gamekeeper.GamekeeperEncounter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/** Exact rotated marker-to-marker validation and recursive body/closure planner. */
public final class DungeonGenerator {

    /**
     * Outcome of one seam repair pass. seams counts the one-block-thick overlaps found, airCells
     * counts the air cells seen in them before repair, and restoredCells counts how many of those
     * cells were no longer air afterwards.
     */
    private record SolidRepairResult(boolean success, int seams, int airCells, int restoredCells) {}

    /**
     * A planned structure piece, expressed in world coordinates.
     * A piece fixed at its origin and rotation. usedMarkerPos is the marker that joined it to its
     * parent. routeDepth and endcapHallwaysRemaining are carried on to the connectors this piece
     * opens.
     * usedMarkerPos is the world position of this piece's marker that meets the target connector.
     * routeDepth is one more than the target's depth.
     */
    public record PlacedPiece(ResourceLocation blueprint, String roomCode, BlockPos origin, Rotation rotation,
            BoundingBox box, BlockPos usedMarkerPos, int endcapHallwaysRemaining, int routeDepth) {}

    /**
     * Outcome of one post-placement phase. message is a readable summary built by the caller, and
     * success mirrors the phase's own result.
     */
    public record PhaseResult(boolean success, String message) {}

    /**
     * Outcome of a whole generation or planning run. pieces counts the committed layout, including
     * any shell piece. assemblyPieces counts the pieces the end path added. openConnectors counts
     * the connectors still listed as open at the end, including those whose owners allow them to
     * stay unmatched. bounds is the union of all piece boxes.
     */
    public record GenerationResult(boolean success, long seed, int pieces, int assemblyPieces, int openConnectors,
            Map<String, Integer> roomUses, BoundingBox bounds, List<String> notes, String message) {
        public static GenerationResult failure(long seed, String message, List<String> notes) {
            // A failure always reports zero pieces, an empty room map and null bounds. The notes
            // are copied, so later edits to the caller's list do not show up in the result.
            // The counts are zero and the bounds null. List.copyOf rejects null note entries.
            return new GenerationResult(false, seed, 0, 0, 0, Map.of(), null, List.copyOf(notes), message);
        }
    }

    /**
     * Per-attempt wall-clock limit in nanoseconds. Each PlanningContext adds it to
     * System.nanoTime() when the context is created, so every attempt gets its own deadline
     * measured from its own start, not from the first attempt.
     */
    private static final long MAX_LAYOUT_ATTEMPT_NANOS = 15000000000L;
    /**
     * Thread-local, so parallel attempts on different threads never share a planning context.
     * Holds the planning context for the current thread. When it is unset, the floor-plan note and
     * the budget summaries are left out, but generation still runs.
     * Per-thread planning state. Every helper here treats a missing context as no budget and no
     * reserved frontier.
     * Holds the planning context for the current thread. Every reader treats null as "no budget
     * and no floor plan": budget checks are skipped and the floor count falls back to 1.
     * When no planning context is set on this thread, zero floor transitions are required.
     * This holds the planning budget for the current thread. When it is null, node visits and
     * backtracks are unlimited.
     * Planning state for the current thread only. When it is unset, no search budget is charged,
     * placementAllowed always returns true and satisfyFloorTransitionCount returns true without
     * placing anything.
     */
    private static final ThreadLocal<PlanningContext> ACTIVE_CONTEXT = new ThreadLocal<>();
    /**
     * Set only while plan or planSingleAttempt runs. When it is present, generateAttempt stores
     * the successful layout here and returns before it writes any block to the world.
     */
    private static final ThreadLocal<PlanCapture> ACTIVE_PLAN_CAPTURE = new ThreadLocal<>();
    /**
     * True while a planning path runs, and generate then skips DungeonBlueprintCatalog.validate.
     * It defaults to false, so a direct call to generate validates the blueprints first.
     */
    private static final ThreadLocal<Boolean> PREVALIDATED_PLAN = ThreadLocal.withInitial(() -> false);
    /**
     * Rotations are tried in this order, and the first one that fits wins, so NONE is preferred.
     * The deterministic searches try rotations in this fixed order, so the first fit they return
     * depends on it. tryAttach shuffles its own copy instead.
     */
    private static final Rotation[] ROTATIONS = {Rotation.NONE, Rotation.CLOCKWISE_90, Rotation.CLOCKWISE_180,
            Rotation.COUNTERCLOCKWISE_90};
    /**
     * The four horizontal faces. These are the only faces exactConnectorJoin and
     * connectorFacesTouch accept; a vertical face is rejected by both.
     */
    private static final Direction[] CONNECTOR_FACES = {Direction.NORTH, Direction.SOUTH, Direction.WEST,
            Direction.EAST};

    /**
     * Static holder only; the private constructor prevents instances.
     */
    private DungeonGenerator() {}

    /**
     * Runs the sequential generate loop in planning mode. The capture makes the first successful
     * attempt hand back its piece list without touching the world, and blueprint validation is
     * skipped. If no attempt succeeds, capture.value stays null and the returned plan carries the
     * failure result with an empty piece list.
     */
    public static PlannedDungeon plan(ServerLevel level, DungeonDefinition definition, BlockPos start, long seed) {
        PlanCapture capture = new PlanCapture();
        ACTIVE_PLAN_CAPTURE.set(capture);
        PREVALIDATED_PLAN.set(true);
        try {
            GenerationResult result = generate(level, definition, start, seed);
            return capture.value != null ? capture.value : new PlannedDungeon(result, definition, List.of());
        } finally {
            ACTIVE_PLAN_CAPTURE.remove();
            PREVALIDATED_PLAN.remove();
        }
    }

    /**
     * Convenience overload that passes a fresh cancellation flag nobody else can set, so only
     * attempt outcomes and budgets end the run.
     */
    public static PlannedDungeon planParallel(ServerLevel level, DungeonDefinition definition, BlockPos start, long seed, Executor executor, int parallelism) {
        return planParallel(level, definition, start, seed, executor, parallelism, new AtomicBoolean(false));
    }

    /**
     * Runs layout attempts in batches of up to parallelism tasks on the executor and returns the
     * first decisive attempt in attempt order. The futures of a batch are joined by index, so the
     * chosen plan does not depend on which worker thread finished first.
     */
    public static PlannedDungeon planParallel(ServerLevel level, DungeonDefinition definition, BlockPos start, long seed, Executor executor, int parallelism, AtomicBoolean cancellation) {
        int maxAttempts = Math.max(1, definition.generation().maxLayoutAttempts());
        // width is clamped to the range 1..maxAttempts. Example: maxAttempts 10 and parallelism 4
        // give batches 0-3, 4-7 and 8-9, and parallelism 0 still runs one attempt per batch.
        int width = Math.max(1, Math.min(parallelism, maxAttempts));
        // One start time for the whole run. Each attempt receives it only to log the cumulative
        // time.
        long planningStarted = System.nanoTime();
        AttemptPlan last = null;
        // Cancellation seen between batches stops further batches. If the flag is already set
        // before the first batch, no attempt runs, last stays null and the "did not start" failure
        // is returned.
        for (int batchStart = 0; batchStart < maxAttempts && !cancellation.get(); batchStart += width) {
            int batchEnd = Math.min(maxAttempts, batchStart + width);
            // Attempts share the caller's cancellation flag; a finished batch sets it.
            AtomicBoolean stopBatch = cancellation;
            List<CompletableFuture<AttemptPlan>> futures = new ArrayList<>(batchEnd - batchStart);
            for (int i = batchStart; i < batchEnd; i++) {
                int attempt = i;
                // An attempt's seed depends only on the base seed and its index, not on when or
                // where it is scheduled.
                futures.add(CompletableFuture.supplyAsync(() -> planSingleAttempt(level, definition, start, seed, attempt, maxAttempts, planningStarted, stopBatch), executor));
            }

            for (int i = 0; i < futures.size(); i++) {
                AttemptPlan candidate = futures.get(i).join();
                last = candidate;
                // A success and a failure that every seed would repeat both end the search. A
                // seed-dependent failure moves on to the next attempt in order.
                if (candidate.plan().result().success() || isDeterministicFailure(candidate.plan().result())) {
                    // Setting the flag makes every attempt that is still running report an
                    // exhausted budget at its next node or backtrack check, and that is what stops
                    // them. Because this is the caller's own flag, it stays true after the method
                    // returns.
                    stopBatch.set(true);
                    for (int j = i + 1; j < futures.size(); j++) {
                        // Cancelling a CompletableFuture does not interrupt a supplier that is
                        // already running. This only marks the remaining futures; attempts already
                        // under way stop through the flag.
                        futures.get(j).cancel(true);
                    }
                    return candidate.plan();
                }
            }
        }

        // last is null only when no batch ran at all, which happens when cancellation was already
        // set on entry.
        if (last == null) {
            GenerationResult result = GenerationResult.failure(seed, "Dungeon generation did not start.", List.of());
            return new PlannedDungeon(result, definition, List.of());
        }

        // Only the notes of the last joined attempt are kept, which is the highest-index attempt
        // of the final batch.
        GenerationResult failed = last.plan().result();
        List<String> notes = new ArrayList<>(failed.notes());
        notes.add("Tried " + maxAttempts + " deterministic layout attempts; none satisfied the dungeon rules.");
        GenerationResult result = GenerationResult.failure(seed, "Could not construct a fully connected dungeon after " + maxAttempts + " attempts.", notes);
        return new PlannedDungeon(result, definition, List.of());
    }

    /**
     * Runs one attempt on a worker thread with its own planning context and capture. All three
     * thread-locals are set here and removed in finally, because executor threads are reused for
     * other attempts.
     */
    private static AttemptPlan planSingleAttempt(ServerLevel level, DungeonDefinition definition, BlockPos start, long baseSeed, int attempt, int maxAttempts, long planningStarted, AtomicBoolean cancelled) {
        long attemptStarted = System.nanoTime();
        // Attempt 0 keeps the base seed, and later attempts add a fixed multiplier times the
        // index. This is the same formula generate uses, so attempt n gets the same seed in both
        // paths.
        long attemptSeed = baseSeed + -7046029254386353131L * attempt;
        // The context holds the shared cancellation flag, so stopping the batch exhausts this
        // attempt's budget at its next check.
        PlanningContext context = PlanningContext.create(definition, start, attemptSeed, cancelled);
        PlanCapture capture = new PlanCapture();
        ACTIVE_CONTEXT.set(context);
        ACTIVE_PLAN_CAPTURE.set(capture);
        PREVALIDATED_PLAN.set(true);
        GenerationResult result;
        try {
            result = generateAttempt(level, definition, start, attemptSeed);
        } finally {
            ACTIVE_CONTEXT.remove();
            ACTIVE_PLAN_CAPTURE.remove();
            PREVALIDATED_PLAN.remove();
        }
        // Both durations are measured after the thread-locals are cleared and are used only for
        // the log line.
        long attemptMs = (System.nanoTime() - attemptStarted) / 1_000_000L;
        long cumulativeMs = (System.nanoTime() - planningStarted) / 1_000_000L;
        SGJourneyMobs.LOGGER.info("Dungeon Director parallel layout attempt {}/{} seed={} success={} timedOut={} attemptMs={} cumulativeMs={}", attempt + 1, maxAttempts, attemptSeed, result.success(), context.budget().timedOut(), attemptMs, cumulativeMs);
        // capture.value is set only when the plan succeeds, so every failure is wrapped with an
        // empty piece list.
        PlannedDungeon plan = capture.value != null ? capture.value : new PlannedDungeon(result, definition, List.of());
        return new AttemptPlan(attempt, plan);
    }

    /**
     * Recognises failures by message prefix. These failures come from the definition and blueprint
     * checks, so retrying with another seed cannot change them. The prefixes must stay in step
     * with the failure messages written in generate and generateAttempt.
     */
    private static boolean isDeterministicFailure(GenerationResult result) {
        return result.message().startsWith("Dungeon definition")
                || result.message().startsWith("Blueprint validation")
                || result.message().startsWith("No enabled single room");
    }

    /**
     * Places one planned piece. The random source is seeded from the run seed XOR the piece
     * origin, so each piece gets its own stream, and its result does not depend on the order or
     * batching in which pieces are committed.
     */
    public static boolean commitPiece(ServerLevel level, PlacedPiece piece, long seed) {
        return placePlanned(level, piece, RandomSource.create(seed ^ piece.origin().asLong()));
    }

    /**
     * One-shot seam repair over the whole piece list. The message reports 0 replaced blocks
     * because the repair writes only into cells that are air when it scans them.
     */
    public static PhaseResult repairSeams(ServerLevel level, List<PlacedPiece> pieces, long seed) {
        SolidRepairResult value = repairMissingSeamSolids(level, pieces, RandomSource.create(seed));
        return new PhaseResult(value.success(), "checked " + value.seams() + " seam(s), inspected " + value.airCells() + " air cell(s), restored " + value.restoredCells() + " solid(s), replaced 0 existing blocks");
    }

    /**
     * Creates a time-sliced seam repair. List.copyOf copies the pieces, so later edits to the
     * caller's list do not change the tasks.
     */
    public static SeamRepairBatch seamRepair(List<PlacedPiece> pieces, long seed) {
        return new SeamRepairBatch(List.copyOf(pieces), seed);
    }

    /**
     * Seam repair split into ticks. The constructor finds every seam up front, then each tick
     * repairs seams one at a time until its deadline, and the counters carry over from tick to
     * tick.
     */
    public static final class SeamRepairBatch {
        private final List<SeamTask> tasks = new ArrayList<>();
        private final RandomSource random;
        /**
         * Index of the next seam to repair; it only ever moves forward.
         */
        private int taskIndex;
        private int airCells;
        private int restoredCells;
        /**
         * Set when a piece's template cannot be loaded. tick then stops for good and success()
         * reports false.
         */
        private boolean failed;

        /**
         * Compares every pair of pieces, so this loop is quadratic in the piece count. Only
         * intersections that are one block thick on some axis become tasks, which are the shared
         * walls that collides permits. Example: boxes spanning x 0..10 and x 10..20 over the same
         * y and z ranges meet at x 10, so sx is 1.
         */
        private SeamRepairBatch(List<PlacedPiece> pieces, long seed) {
            // Seeded once and drawn from in task order, so splitting the work over more or fewer
            // ticks uses the same sequence of random draws.
            this.random = RandomSource.create(seed);
            for (int left = 0; left < pieces.size(); left++) {
                PlacedPiece a = pieces.get(left);
                for (int right = left + 1; right < pieces.size(); right++) {
                    PlacedPiece b = pieces.get(right);
                    BoundingBox ba = a.box();
                    BoundingBox bb = b.box();
                    // Intersection of the two boxes: on each axis, the larger of the two minimums
                    // and the smaller of the two maximums. It is empty when any minimum is greater
                    // than its maximum.
                    int minX = Math.max(ba.minX(), bb.minX());
                    int minY = Math.max(ba.minY(), bb.minY());
                    int minZ = Math.max(ba.minZ(), bb.minZ());
                    int maxX = Math.min(ba.maxX(), bb.maxX());
                    int maxY = Math.min(ba.maxY(), bb.maxY());
                    int maxZ = Math.min(ba.maxZ(), bb.maxZ());
                    if (minX <= maxX && minY <= maxY && minZ <= maxZ) {
                        int sx = maxX - minX + 1;
                        int sy = maxY - minY + 1;
                        int sz = maxZ - minZ + 1;
                        // Only overlaps one block thick count as a seam between two pieces.
                        if (sx == 1 || sy == 1 || sz == 1) {
                            tasks.add(new SeamTask(a, b, new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ)));
                        }
                    }
                }
            }
        }

        public void tick(ServerLevel level, long deadlineNanos) {
            // The deadline is checked only before a seam starts, so one long seam can run past it.
            // Once the batch is finished or has failed, further ticks do nothing.
            while (!failed && taskIndex < tasks.size() && System.nanoTime() < deadlineNanos) {
                SeamTask task = tasks.get(taskIndex++);
                // Air counted before both pieces repaint the seam; the drop in this count
                // afterwards is the number of cells restored.
                int before = countAirCells(level, task.seam());
                airCells += before;
                // The left piece is replayed into the seam first. The right piece then fills only
                // the cells that are still air, because each replay scans the current air again.
                if (!repairAirRunsFromPiece(level, task.left(), task.seam(), random) || !repairAirRunsFromPiece(level, task.right(), task.seam(), random)) {
                    failed = true;
                    return;
                }
                restoredCells += before - countAirCells(level, task.seam());
            }
        }

        /**
         * done is true after the last seam or after a failure; success additionally requires that
         * no failure happened.
         */
        public boolean done() { return failed || taskIndex >= tasks.size(); }
        public boolean success() { return done() && !failed; }
        /**
         * completed counts the seams started, including one that failed.
         */
        public int completed() { return taskIndex; }
        public int total() { return tasks.size(); }
        /**
         * The checked figure is the total seam count even before all seams run, while the
         * inspected and restored figures grow as ticks run.
         */
        public String message() { return "checked " + tasks.size() + " seam(s), inspected " + airCells + " air cell(s), restored " + restoredCells + " solid(s), replaced 0 existing blocks"; }
        /**
         * left and right are the two pieces that share the seam box.
         */
        private record SeamTask(PlacedPiece left, PlacedPiece right, BoundingBox seam) {}
    }

    /**
     * Handles loot markers on pieces already in the world by delegating to
     * DungeonLootMarkerProcessor with the run seed.
     */
    public static DungeonLootMarkerProcessor.Result processLoot(ServerLevel level, DungeonDefinition definition, List<PlacedPiece> pieces, long seed) {
        return DungeonLootMarkerProcessor.process(level, definition, pieces, seed);
    }

    /**
     * Spawns entities from markers on pieces already in the world by delegating to
     * DungeonEntityMarkerProcessor with the run seed.
     */
    public static DungeonEntityMarkerProcessor.Result processEntities(ServerLevel level, DungeonDefinition definition, List<PlacedPiece> pieces, long seed) {
        return DungeonEntityMarkerProcessor.spawn(level, definition, pieces, seed);
    }

    /**
     * Registers objectives while the marker blocks still exist, then clears all markers in one
     * pass. Returns the number of marker blocks removed.
     */
    public static int finishMarkers(ServerLevel level, DungeonDefinition definition, List<PlacedPiece> pieces, long seed) {
        DungeonObjectiveManager.register(level, definition, pieces, seed);
        return removeTechnicalMarkersAfterValidation(level, pieces);
    }

    /**
     * Creates a time-sliced marker cleanup over a copy of the piece list.
     */
    public static MarkerCleanupBatch markerCleanup(List<PlacedPiece> pieces) { return new MarkerCleanupBatch(List.copyOf(pieces)); }

    /**
     * Removes marker blocks in two phases across ticks. Phase one collects each piece's marker
     * positions from the catalog, and phase two sets those positions to air. Positions are
     * deduplicated in first-seen order, so a marker shared by two pieces is handled once.
     */
    public static final class MarkerCleanupBatch {
        private final List<PlacedPiece> pieces;
        private final Set<BlockPos> positions = new LinkedHashSet<>();
        /**
         * Snapshot of the positions, taken once the last piece has been read; it stays empty until
         * then.
         */
        private List<BlockPos> ordered = List.of();
        /**
         * pieceIndex drives phase one, markerIndex drives phase two, and removed counts the
         * replacements that changed a block.
         */
        private int pieceIndex, markerIndex, removed;

        private MarkerCleanupBatch(List<PlacedPiece> pieces) { this.pieces = pieces; }

        public void tick(ServerLevel level, long deadlineNanos) {
            // Phase one reads markers piece by piece, and the deadline is checked between pieces.
            while (pieceIndex < pieces.size() && System.nanoTime() < deadlineNanos) {
                PlacedPiece piece = pieces.get(pieceIndex++);
                for (DungeonBlueprintCatalog.BlueprintMarker marker : DungeonBlueprintCatalog.markers(level, piece.blueprint(), piece.origin(), piece.rotation())) {
                    positions.add(marker.worldPos());
                }
                // Taking the snapshot inside this loop lets phase two start in the same tick if
                // time remains.
                if (pieceIndex == pieces.size()) ordered = List.copyOf(positions);
            }
            // Phase two waits until phase one is done. With an empty piece list neither loop runs,
            // and done() is already true.
            if (pieceIndex < pieces.size()) return;
            while (markerIndex < ordered.size() && System.nanoTime() < deadlineNanos) {
                BlockPos pos = ordered.get(markerIndex++);
                // A position whose block is no longer a marker is skipped but still counts toward
                // completedMarkers.
                if (!(level.getBlockState(pos).getBlock() instanceof DungeonMarkerBlock)) continue;
                // UPDATE_CLIENTS sends the change to clients without neighbour updates. removed
                // grows only when setBlock reports that a block changed.
                if (level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS)) removed++;
            }
        }

        /**
         * True once both phases are through. With no pieces this is already true before the first
         * tick.
         */
        public boolean done() { return pieceIndex >= pieces.size() && markerIndex >= ordered.size(); }
        public int removed() { return removed; }
        public int completedPieces() { return pieceIndex; }
        public int totalPieces() { return pieces.size(); }
        public int completedMarkers() { return markerIndex; }
        public int totalMarkers() { return ordered.size(); }
    }

    /**
     * Sequential attempt loop. It validates blueprints unless it runs in planning mode, then tries
     * up to maxLayoutAttempts seeds in turn, each with a fresh PlanningContext, and returns the
     * first success. In planning mode the capture set by plan receives that success; otherwise the
     * winning attempt has already written its blocks.
     */
    public static GenerationResult generate(ServerLevel level, DungeonDefinition definition, BlockPos start, long seed) {
        long generationStarted = System.nanoTime();
        // Validation runs once for all attempts, because a blueprint error would fail every seed
        // alike.
        if (!PREVALIDATED_PLAN.get()) {
            List<String> blueprintErrors = DungeonBlueprintCatalog.validate(level, definition);
            if (!blueprintErrors.isEmpty()) {
                return GenerationResult.failure(seed, "Blueprint validation failed before generation.", blueprintErrors);
            }
        }
        GenerationResult last = null;
        // At least one attempt runs even when the configured count is zero or negative.
        int maxAttempts = Math.max(1, definition.generation().maxLayoutAttempts());
        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            long attemptStarted = System.nanoTime();
            // Same seed derivation as planSingleAttempt; attempt 0 uses the given seed unchanged.
            long attemptSeed = seed + -7046029254386353131L * attempt;
            // The context is built from the unshifted start. layoutAllows later uses it as the
            // zone origin, even after generateAttempt applies the shell's start offset.
            PlanningContext context = PlanningContext.create(definition, start, attemptSeed);
            ACTIVE_CONTEXT.set(context);
            GenerationResult result;
            try {
                result = generateAttempt(level, definition, start, attemptSeed);
            } finally {
                // Removed in finally so that an exception inside an attempt does not leave a stale
                // budget or floor plan on this thread.
                ACTIVE_CONTEXT.remove();
            }
            long elapsedMs = (System.nanoTime() - generationStarted) / 1_000_000L;
            long attemptMs = (System.nanoTime() - attemptStarted) / 1_000_000L;
            SGJourneyMobs.LOGGER.info("Dungeon Director layout attempt {}/{} seed={} success={} timedOut={} attemptMs={} cumulativeMs={}", attempt + 1, maxAttempts, attemptSeed, result.success(), context.budget().timedOut(), attemptMs, elapsedMs);
            if (result.success()) return result;
            last = result;
            // A failure that every seed would repeat, or one that has already put blocks in the
            // world, ends the loop early instead of spending the remaining attempts.
            if (isDeterministicFailure(result)
                    || result.message().startsWith("Dungeon structures committed")
                    || result.message().startsWith("Layout planned, but structure placement failed")) {
                return result;
            }
        }
        if (last == null) return GenerationResult.failure(seed, "Dungeon generation did not start.", List.of());
        // The final failure carries only the last attempt's notes, plus one summary line.
        List<String> notes = new ArrayList<>(last.notes());
        notes.add("Tried " + maxAttempts + " deterministic layout attempts; none satisfied the dungeon rules.");
        return GenerationResult.failure(seed, "Could not construct a fully connected dungeon after " + maxAttempts + " attempts.", notes);
    }

    /**
     * A layout together with its result. pieces is empty unless the result succeeded in planning
     * mode; the shell piece then comes first when one is used.
     */
    public record PlannedDungeon(GenerationResult result, DungeonDefinition definition, List<PlacedPiece> pieces) {}
    /**
     * Pairs a plan with its attempt index so the parallel join loop can keep the last candidate it
     * saw.
     */
    private record AttemptPlan(int attempt, PlannedDungeon plan) {}
    /**
     * Optional in-memory handoff of the planned layout. When a capture is active, generation stops
     * after planning and commits no blocks.
     */
    private static final class PlanCapture { private PlannedDungeon value; }


    /**
     * Piece list that carries its own collision index, so candidate validation can query only the
     * pieces near a bounding box.
     * A piece list that carries its own collision index. Each instance, including a copy, starts
     * with a new empty index, so simulated lists never share index state with the list they were
     * copied from.
     */
    private static final class TrackedPieceList extends ArrayList<PlacedPiece> {
        /**
         * Belongs to this list alone and is rebuilt lazily whenever modCount has changed since the
         * last query.
         */
        private final CollisionIndex collisionIndex = new CollisionIndex();

        TrackedPieceList() {
        }

        TrackedPieceList(Collection<? extends PlacedPiece> values) {
            super(values);
        }

        Iterable<PlacedPiece> near(BoundingBox candidate) {
            // Hands over the list and its structural modification count, which AbstractList
            // changes on every add or remove. This lets the index be checked against the list's
            // current contents.
            // Piece list that keeps a spatial index for fast collision lookups; modCount lets the index detect changes.
            // modCount is ArrayList's structural-change counter and is passed along with the list
            // itself.
            // modCount changes only on structural edits such as add, remove and clear. Replacing
            // an element with set() leaves the index as it was, so pieces must be changed
            // structurally.
            return collisionIndex.near(this, modCount, candidate);
        }
    }


    /**
     * Plans one layout for a single seed and, outside planning mode, builds it. The steps run in
     * this order: definition and end-room checks, optional shell, start piece, ordinary growth,
     * deferred end path, minimum checks, connector closure, physical pair check and endless rule,
     * then either capture or commit followed by seam repair, loot, entities, objectives and marker
     * cleanup. A rejection before commit leaves the world untouched; a failure after commit
     * returns with blocks already placed.
     */
    private static GenerationResult generateAttempt(ServerLevel level, DungeonDefinition definition, BlockPos start,
            long seed) {
        List<String> notes = new ArrayList<>();
        if (!definition.valid()) {
            return GenerationResult.failure(seed, "Dungeon definition is schema-invalid: " + definition.id(), notes);
        }

        // The end room comes from the raw JSON, upper-cased, not from the parsed generation
        // settings. A missing or non-primitive end_room gives a blank code, which fails the check
        // below.
        String configuredEndRoom = configuredEndRoom(definition);
        DungeonDefinition.RoomDefinition configuredEnd = definition.rooms().get(configuredEndRoom);
        // The end room must be an enabled single room with at least one blueprint, because the end
        // path places those blueprints.
        if (configuredEndRoom.isBlank() || configuredEnd == null || !configuredEnd.enabled()
                || !configuredEnd.type().equals("single") || configuredEnd.blueprints().isEmpty()) {
            return GenerationResult.failure(seed,
                    "generation.end_room must reference an enabled single room with blueprints.", notes);
        }

        // The layout random is seeded from the attempt seed. Its first draw picks the start
        // blueprint, so every later choice depends on the exact order of draws.
        RandomSource random = RandomSource.create(seed);
        Map<String, Integer> roomUses = new LinkedHashMap<>();
        // Use counters keyed by room code and by blueprint. The backtracking searches restore them
        // exactly after each failed move.
        Map<ResourceLocation, Integer> blueprintUses = new LinkedHashMap<>();
        // A TrackedPieceList, so collides can query its spatial index instead of scanning every
        // piece.
        List<PlacedPiece> placed = new TrackedPieceList();
        // Frontier of connectors not yet joined. Each placed piece adds its exits here, and each
        // join removes the target it used.
        List<OpenConnector> open = new ArrayList<>();
        // Stays null in freeform mode.
        PlacedPiece shellPiece = null;

        // Every mode other than freeform needs a shell blueprint, placed unrotated at start.
        if (!definition.layout().mode().equals("freeform")) {
            ResourceLocation shell = definition.layout().shell();
            Optional<BoundingBox> shellBoxValue = shell == null ? Optional.empty()
                    : DungeonBlueprintCatalog.boundingBox(level, shell, start, Rotation.NONE);
            if (shellBoxValue.isEmpty()) {
                return GenerationResult.failure(seed, "Layout shell blueprint is missing: " + shell, notes);
            }
            BoundingBox shellBox = shellBoxValue.get();
            // The shell has no joining marker and route depth 0, and it is kept out of placed. It
            // is therefore never an obstacle for collides and only joins the layout at the front
            // of the committed list.
            shellPiece = new PlacedPiece(shell, "$SHELL", start, Rotation.NONE, shellBox, null, 0, 0);
            DungeonDefinition.BlockOffset offset = definition.layout().startOffset();
            // From here on, start is the shifted position. The start piece, the distance orderings
            // and the fallback bounds all use it.
            start = start.offset(offset.x(), offset.y(), offset.z());
            notes.add("Layout mode: " + definition.layout().mode() + " using shell " + shell + " with "
                    + definition.layout().zones().size() + " zone(s).");
        }

        // Only generation.startRoom is considered, with no fallback to another room.
        DungeonDefinition.RoomDefinition startRoom = chooseStartRoom(definition);
        if (startRoom == null || startRoom.blueprints().isEmpty()) {
            return GenerationResult.failure(seed, "No enabled single room is available as a start room.", notes);
        }

        // First draw from the layout random. Example: with three start blueprints, nextInt(3)
        // returning 2 selects the third.
        ResourceLocation startBlueprint = startRoom.blueprints()
                .get(random.nextInt(startRoom.blueprints().size()));
        // The start piece is unrotated and has no entrance marker, so all of its enabled
        // connectors become open.
        Optional<PlacedPiece> initial = planInitial(level, definition, startBlueprint, start, Rotation.NONE,
                startRoom.code());
        if (initial.isEmpty()) {
            return GenerationResult.failure(seed, "Could not plan start blueprint " + startBlueprint, notes);
        }

        placed.add(initial.get());
        PlanningContext planning = ACTIVE_CONTEXT.get();
        if (planning != null) {
            notes.add("Floors: selected " + planning.floorPlan().floorCount() + " (requires "
                    + planning.floorPlan().requiredTransitions()
                    + " stair transition piece(s); height is blueprint-geometry-driven)");
        }
        roomUses.merge(startRoom.code(), 1, Integer::sum);
        blueprintUses.merge(startBlueprint, 1, Integer::sum);
        // usedMarkerPos is null for the start piece, so no connector is skipped.
        addOpenConnectors(level, definition, initial.get(), initial.get().usedMarkerPos(), open);
        notes.add("Start: " + startRoom.code() + " -> " + startBlueprint);

        // Pieces handled by the end path. Ordinary growth does not count them toward its own piece
        // minimums, and the reserved end connector is shaped by them.
        Set<ResourceLocation> deferredEndBlueprints = deferredEndBlueprints(level, definition);

        int endRegionPieces = 0;

        // Grows the body until its piece, room, size and floor-transition requirements hold, while
        // keeping one deep connector reserved for the end path.
        if (!growOrdinaryDungeonFromStart(level, definition, placed, open, roomUses, blueprintUses,
                random, start, deferredEndBlueprints, notes)) {
            return GenerationResult.failure(seed,
                    "Layout rejected: outward frontier growth could not satisfy the ordinary dungeon requirements.",
                    notes);
        }
        // Releasing the reservation lets the end path use that connector. Its position also
        // becomes the lock for the end path's first step.
        BlockPos reservedEndTarget = releaseReservedEndFrontier();

        // One entry per missing use. Example: a deferred piece with minUses 2 and no uses
        // contributes two entries.
        List<ResourceLocation> remainingEndPieces = requiredDeferredBlueprints(definition,
                deferredEndBlueprints, blueprintUses);
        if (!remainingEndPieces.isEmpty()) {
            int beforeEndRegion = placed.size();
            // Gives the end-path search fresh per-decision node and backtrack limits, while the
            // totals keep counting.
            resetDecisionBudget();
            if (!solveRequiredEndPath(level, definition, remainingEndPieces, deferredEndBlueprints, placed, open,
                    roomUses, blueprintUses, start, definition.generation().assemblyClearanceHallways(),
                    reservedEndTarget, 0)) {
                notes.add("End path failed while connecting required deferred pieces to "
                        + configuredEndRoom(definition) + ".");
                return GenerationResult.failure(seed,
                        "Layout rejected: could not build a connected path to the designated end room.", notes);
            }
            // Counts every piece the end path added, clearance hallways included.
            endRegionPieces = placed.size() - beforeEndRegion;
            int deepestEndDepth = placed.stream()
                    .filter(piece -> deferredEndBlueprints.contains(piece.blueprint()))
                    .mapToInt(PlacedPiece::routeDepth)
                    .max()
                    .orElse(0);
            notes.add("End path policy: minimum route depth="
                    + definition.generation().endPathMinDepth()
                    + ", clearance hallways="
                    + definition.generation().assemblyClearanceHallways()
                    + ", deepest deferred piece="
                    + deepestEndDepth
                    + ".");
        }

        // Checked even when no deferred pieces were required: the end room needs at least max(1,
        // minUses) uses.
        DungeonDefinition.RoomDefinition endRoom = definition.rooms().get(configuredEndRoom(definition));
        int endUses = roomUses.getOrDefault(configuredEndRoom(definition), 0);
        if (endRoom == null || endUses < Math.max(1, endRoom.minUses())) {
            notes.add("Designated end room was not reached: " + configuredEndRoom(definition));
            return GenerationResult.failure(seed, "Layout rejected: designated end room was not generated.", notes);
        }
        notes.add("End reached: " + configuredEndRoom(definition) + " after " + endRegionPieces
                + " deferred connector-driven piece(s).");

        // Floor transitions are left out here because their count is checked against the floor
        // plan instead. Deferred and endcap pieces are included.
        List<DungeonDefinition.PieceDefinition> missingRequiredPieces = definition.pieces().values().stream()
                .filter(DungeonDefinition.PieceDefinition::enabled)
                .filter(policy -> !policy.floorTransition())
                .filter(policy -> blueprintUses.getOrDefault(policy.id(), 0) < policy.minUses())
                .toList();
        if (!missingRequiredPieces.isEmpty()) {
            for (DungeonDefinition.PieceDefinition policy : missingRequiredPieces) {
                notes.add("Missing required piece " + policy.id() + ": "
                        + blueprintUses.getOrDefault(policy.id(), 0) + "/" + policy.minUses());
            }
            return GenerationResult.failure(seed,
                    "Layout rejected: required blueprint-piece minimums could not all be satisfied.", notes);
        }

        // A room named in requiredRooms needs one use even when its minUses is 0.
        List<DungeonDefinition.RoomDefinition> missingRequiredRooms = definition.rooms().values().stream()
                .filter(DungeonDefinition.RoomDefinition::enabled)
                .filter(room -> room.type().equals("single"))
                .filter(room -> {
                    int required = Math.max(room.minUses(),
                            definition.generation().requiredRooms().contains(room.code()) ? 1 : 0);
                    return roomUses.getOrDefault(room.code(), 0) < required;
                })
                .toList();
        if (!missingRequiredRooms.isEmpty()) {
            for (DungeonDefinition.RoomDefinition room : missingRequiredRooms) {
                int required = Math.max(room.minUses(),
                        definition.generation().requiredRooms().contains(room.code()) ? 1 : 0);
                notes.add("Missing required room " + room.code() + ": "
                        + roomUses.getOrDefault(room.code(), 0) + "/" + required);
            }
            return GenerationResult.failure(seed,
                    "Layout rejected: required room minimums could not all be satisfied.", notes);
        }

        // Looked up even when nothing needs closing. A null result makes the closure search below
        // fail.
        DungeonDefinition.RoomDefinition endcap = findEndcapRoom(level, definition);

        // Pairs that already face each other are dropped first, so they are not counted as closure
        // targets.
        prunePhysicallyPairedOpenConnectors(definition, open);
        // Only growth connectors on pieces that disallow unmatched connectors need closing.
        int closureTargets = requiredClosureConnectors(definition, open).size();
        if (closureTargets > 0) {
            resetDecisionBudget();
            // A greedy pass places endcaps directly on connectors that accept one, which keeps the
            // backtracking search below small.
            int directClosures = sealDirectEndcapsGreedily(level, definition, endcap, placed,
                    open, roomUses, blueprintUses);
            int remainingClosureTargets = requiredClosureConnectors(definition, open).size();
            if (directClosures > 0) {
                notes.add("Connector closure fast path: directly sealed " + directClosures
                        + " connector(s); " + remainingClosureTargets
                        + " require routed closure.");
            }

            // The depth limit scales with the work. Example: 3 targets give 64 and 10 targets give
            // 160.
            int maxClosureDepth = Math.max(64, closureTargets * 16);
            resetDecisionBudget();
            // When the endcap room is null or the search fails, only a note is added. The layout
            // is then rejected by the physical pair check below if requireAllConnectorsConnected
            // is set, and otherwise it continues with connectors left open.
            if (endcap == null || !solveConnectorClosure(level, definition, endcap, placed, open,
                    roomUses, blueprintUses, 0, maxClosureDepth)) {
                notes.add("Connector closure search could not pair all " + closureTargets
                        + " required growth connector(s) within the configured search budget.");
            } else {
                notes.add("Connector closure: paired " + closureTargets
                        + " required growth connector(s) with data-defined endcaps/routes.");
            }
        }

        if (definition.generation().requireAllConnectorsConnected()) {
            // Checks the real marker geometry of every placed piece, independent of the
            // bookkeeping kept in open.
            List<String> connectorErrors = validatePhysicalConnectorPairs(level, definition, placed);
            if (!connectorErrors.isEmpty()) {
                notes.addAll(connectorErrors);
                return GenerationResult.failure(seed,
                        "Layout rejected: " + connectorErrors.size()
                                + " physical connector(s) were not paired.", notes);
            }
        }

        // Shell first, then the pieces in placement order. Commit, seam repair and the bounds all
        // use this list.
        List<PlacedPiece> committedLayout = new ArrayList<>(placed.size() + (shellPiece == null ? 0 : 1));
        if (shellPiece != null) {
            committedLayout.add(shellPiece);
        }
        committedLayout.addAll(placed);

        // The endless rule is evaluated once on the complete final layout, including the shell,
        // after connector closure.
        if (!DungeonEndlessRules.accepts(level, definition, committedLayout)) {
            return GenerationResult.failure(seed,
                    "Layout rejected: endless entrance and exit must occupy opposite outer quarters.", notes);
        }

        // Planning mode: the layout is handed over through the capture and nothing is written to
        // the world.
        PlanCapture capture = ACTIVE_PLAN_CAPTURE.get();
        if (capture != null) {
            // Bounds fall back to start only for an empty list, and this list always holds at
            // least the start piece.
            BoundingBox bounds = combinedBounds(committedLayout, start);
            if (planning != null) {
                notes.add(planning.budget().summary());
            }
            GenerationResult plannedResult = new GenerationResult(true, seed, committedLayout.size(),
                    endRegionPieces, open.size(), Map.copyOf(roomUses), bounds, List.copyOf(notes),
                    "Planned " + committedLayout.size() + " structure pieces.");
            capture.value = new PlannedDungeon(plannedResult, definition, List.copyOf(committedLayout));
            return plannedResult;
        }

        int committed = 0;
        // Commits in layout order with the same random the planning used, so each piece's draws
        // depend on its position in the list. The first failed placement stops the loop.
        for (PlacedPiece piece : committedLayout) {
            if (!placePlanned(level, piece, random)) {
                notes.add("WARNING: failed to commit blueprint " + piece.blueprint() + " at "
                        + piece.origin().toShortString());
                break;
            }
            committed++;
        }

        // A partial commit is reported but not undone. generate stops retrying on this message
        // because blocks are already in the world.
        if (committed != committedLayout.size()) {
            return GenerationResult.failure(seed,
                    "Layout planned, but structure placement failed after " + committed + " piece(s).",
                    notes);
        }

        // Runs only after every piece is in the world, so it works on the final state of each
        // shared wall.
        SolidRepairResult solidRepair = repairMissingSeamSolids(level, committedLayout, random);
        if (!solidRepair.success()) {
            return GenerationResult.failure(seed,
                    "Dungeon structures committed, but the overlap-safe solid merge pass failed.", notes);
        }
        notes.add("Overlap-safe structure merge: checked " + solidRepair.seams()
                + " permitted seam(s), inspected " + solidRepair.airCells()
                + " missing cell(s), restored " + solidRepair.restoredCells()
                + " authored solid(s), and replaced 0 existing blocks.");

        // Loot markers are processed while the marker blocks still exist; the cleanup at the end
        // removes those blocks.
        DungeonLootMarkerProcessor.Result lootMarkers = DungeonLootMarkerProcessor.process(level, definition,
                committedLayout, seed);
        if (!lootMarkers.success()) {
            notes.add("WARNING: loot marker processing failed: " + lootMarkers.message());
            return GenerationResult.failure(seed,
                    "Dungeon structures committed, but loot marker processing failed before cleanup.", notes);
        }
        notes.add("Loot marker processing: created " + lootMarkers.containers()
                + " container(s) / " + lootMarkers.blocks() + " block(s) from "
                + lootMarkers.markers() + " marker(s).");

        DungeonEntityMarkerProcessor.Result entityMarkers = DungeonEntityMarkerProcessor.spawn(level,
                definition, committedLayout, seed);
        // An entity failure rolls back the loot already created, but the structures stay in the
        // world.
        if (!entityMarkers.success()) {
            lootMarkers.rollback(level);
            notes.add("WARNING: entity marker processing failed: " + entityMarkers.message());
            return GenerationResult.failure(seed,
                    "Dungeon structures committed, but entity marker processing failed before cleanup.", notes);
        }
        notes.add("Entity marker processing: spawned " + entityMarkers.spawned()
                + " entity/entities from " + entityMarkers.planned() + " marker(s).");

        // Objectives are registered before the marker cleanup, in the same order finishMarkers
        // uses.
        DungeonObjectiveManager.register(level, definition, committedLayout, seed);
        // Counts enabled objectives only for the note; registration itself is done by
        // DungeonObjectiveManager.
        long enabledObjectives = definition.objectives().values().stream()
                .filter(DungeonDefinition.ObjectiveDefinition::enabled)
                .count();
        if (enabledObjectives > 0) {
            notes.add("Objective tracking: registered " + enabledObjectives
                    + " JSON-defined objective(s) for this dungeon instance.");
        }

        // Scans every block of every piece box, so its cost grows with the total volume of the
        // dungeon.
        int removedTechnicalMarkers = removeTechnicalMarkersAfterValidation(level, committedLayout);
        notes.add("Technical marker cleanup: removed " + removedTechnicalMarkers
                + " marker block(s) after full construction validation.");

        // Same bounds as combinedBounds, falling back to start on an empty layout.
        int minY = committedLayout.stream().mapToInt(piece -> piece.box().minY()).min().orElse(start.getY());
        int maxY = committedLayout.stream().mapToInt(piece -> piece.box().maxY()).max().orElse(start.getY());
        int minX = committedLayout.stream().mapToInt(piece -> piece.box().minX()).min().orElse(start.getX());
        int maxX = committedLayout.stream().mapToInt(piece -> piece.box().maxX()).max().orElse(start.getX());
        int minZ = committedLayout.stream().mapToInt(piece -> piece.box().minZ()).min().orElse(start.getZ());
        int maxZ = committedLayout.stream().mapToInt(piece -> piece.box().maxZ()).max().orElse(start.getZ());
        if (planning != null) {
            notes.add(planning.budget().summary());
        }
        // The encounter hook is optional: any exception is logged and the dungeon still reports
        // success.
        try {
            GamekeeperEncounter.generated(level, committedLayout);
        } catch (Exception encounterError) {
            SGJourneyMobs.LOGGER.warn("Optional Gamekeeper encounter skipped", encounterError);
        }
        return new GenerationResult(true, seed, committedLayout.size(), endRegionPieces, open.size(),
                Map.copyOf(roomUses), new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ), List.copyOf(notes),
                "Generated " + committedLayout.size() + " structure pieces.");
    }

    /**
     * Returns the configured start room only when it is enabled, single and has blueprints;
     * otherwise null, which fails the attempt.
     */
    private static DungeonDefinition.RoomDefinition chooseStartRoom(DungeonDefinition definition) {
        DungeonDefinition.RoomDefinition room = definition.rooms().get(definition.generation().startRoom());
        if (room != null && room.enabled() && room.type().equals("single") && !room.blueprints().isEmpty()) {
            return room;
        }
        return null;
    }

    /**
     * Union of all piece boxes. Each axis falls back to the given position when the list is empty.
     */
    private static BoundingBox combinedBounds(List<PlacedPiece> pieces, BlockPos fallback) {
        int minX = pieces.stream().mapToInt(piece -> piece.box().minX()).min().orElse(fallback.getX());
        int minY = pieces.stream().mapToInt(piece -> piece.box().minY()).min().orElse(fallback.getY());
        int minZ = pieces.stream().mapToInt(piece -> piece.box().minZ()).min().orElse(fallback.getZ());
        int maxX = pieces.stream().mapToInt(piece -> piece.box().maxX()).max().orElse(fallback.getX());
        int maxY = pieces.stream().mapToInt(piece -> piece.box().maxY()).max().orElse(fallback.getY());
        int maxZ = pieces.stream().mapToInt(piece -> piece.box().maxZ()).max().orElse(fallback.getZ());
        return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Reads generation.end_room from the raw JSON on every call and upper-cases it with the root
     * locale. Returns an empty string when the section or key is missing or the value is not a
     * primitive.
     */
    private static String configuredEndRoom(DungeonDefinition definition) {
        if (definition.source().has("generation") && definition.source().get("generation").isJsonObject()) {
            JsonObject generation = definition.source().getAsJsonObject("generation");
            if (generation.has("end_room") && generation.get("end_room").isJsonPrimitive()) {
                return generation.get("end_room").getAsString().toUpperCase(Locale.ROOT);
            }
            return "";
        }
        return "";
    }

    /**
     * Picks a weighted body room. It skips disabled and non-single rooms, rooms without
     * blueprints, rooms flagged by isSpecialRoom, rooms at maxUses and, when needGrowth is set,
     * rooms that cannot grow. When some candidates are still below minUses, only those are drawn
     * from.
     */
    private static DungeonDefinition.RoomDefinition chooseBodyRoom(ServerLevel level, DungeonDefinition definition,
            Map<String, Integer> uses, RandomSource random, boolean needGrowth) {
        List<DungeonDefinition.RoomDefinition> candidates = new ArrayList<>();
        List<DungeonDefinition.RoomDefinition> unmet = new ArrayList<>();
        for (DungeonDefinition.RoomDefinition room : definition.rooms().values()) {
            if (!room.enabled() || !room.type().equals("single") || room.blueprints().isEmpty()
                    || isSpecialRoom(definition, room.code())) {
                continue;
            }
            int used = uses.getOrDefault(room.code(), 0);
            if (used >= room.maxUses() || (needGrowth && !roomCanGrow(level, room))) {
                continue;
            }
            candidates.add(room);
            if (used < room.minUses()) {
                unmet.add(room);
            }
        }
        List<DungeonDefinition.RoomDefinition> pool = unmet.isEmpty() ? candidates : unmet;
        return weightedRoom(pool, random);
    }


    /**
     * A room can grow when any of its blueprints has CN-prefixed marker counts summing to two or
     * more. Blueprints the catalog cannot inspect are skipped.
     */
    private static boolean roomCanGrow(ServerLevel level, DungeonDefinition.RoomDefinition room) {
        for (ResourceLocation blueprint : room.blueprints()) {
            Optional<DungeonBlueprintCatalog.BlueprintInfo> info = DungeonBlueprintCatalog.inspect(level, blueprint);
            if (info.isEmpty()) {
                continue;
            }
            int connectors = info.get().markers().entrySet().stream()
                    .filter(entry -> entry.getKey().startsWith("CN"))
                    .mapToInt(Map.Entry::getValue)
                    .sum();
            if (connectors >= 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * The start room, the configured end room and the code R12 are excluded from body room choice,
     * from ordinary room minimums and from branch seeds.
     */
    private static boolean isSpecialRoom(DungeonDefinition definition, String code) {
        return code.equals(definition.generation().startRoom())
                || code.equals(configuredEndRoom(definition))
                || code.equals("R12");
    }

    /**
     * Weighted draw in which each weight counts as at least 1. Example: weights 3 and 0 give a
     * total of 4; rolls 0 to 2 pick the first room and roll 3 picks the second.
     */
    private static DungeonDefinition.RoomDefinition weightedRoom(List<DungeonDefinition.RoomDefinition> rooms, RandomSource random) {
        if (rooms.isEmpty()) {
            return null;
        }
        int total = rooms.stream().mapToInt(roomOption -> Math.max(1, roomOption.weight())).sum();
        int roll = random.nextInt(total);
        for (DungeonDefinition.RoomDefinition room : rooms) {
            roll -= Math.max(1, room.weight());
            if (roll < 0) {
                return room;
            }
        }
        return rooms.get(rooms.size() - 1);
    }

    /**
     * Returns the first enabled single room that lists the blueprint, in the definition's room
     * order. A blueprint listed by several rooms always counts toward the first.
     */
    private static DungeonDefinition.RoomDefinition findRoomForBlueprint(DungeonDefinition definition, ResourceLocation blueprint) {
        return definition.rooms().values().stream()
                .filter(room -> room.enabled() && room.type().equals("single"))
                .filter(room -> room.blueprints().contains(blueprint))
                .findFirst()
                .orElse(null);
    }

    /**
     * Collects the blueprints that ordinary growth leaves to the end path: enabled terminal
     * pieces, legacy pieces exposing at least one connector that is not a growth connector, and
     * every blueprint of the configured end room. The piece scan skips endcaps and floor
     * transitions, but end-room blueprints are added whatever their policy.
     */
    private static Set<ResourceLocation> deferredEndBlueprints(ServerLevel level, DungeonDefinition definition) {
        Set<ResourceLocation> result = new LinkedHashSet<>();
        Set<String> growthConnectors = new LinkedHashSet<>(definition.generation().growthConnectors());
        for (DungeonDefinition.PieceDefinition policy : definition.pieces().values()) {
            if (!policy.enabled() || policy.endcap() || policy.floorTransition()) {
                continue;
            }
            if (policy.placementRole().equals("terminal")) {
                result.add(policy.id());
                continue;
            }
            if (!policy.placementRole().equals("legacy")) {
                continue;
            }

            List<DungeonBlueprintCatalog.ConnectionMarker> markers =
                    DungeonBlueprintCatalog.connectionMarkers(level, policy.id(), BlockPos.ZERO, Rotation.NONE);
            boolean exposesNonGrowthConnector = markers.stream().anyMatch(marker -> {
                String code = DungeonDefinition.normalizeConnectorCode(marker.code());
                return !growthConnectors.contains(code);
            });
            if (exposesNonGrowthConnector) {
                result.add(policy.id());
            }
        }

        DungeonDefinition.RoomDefinition endRoom = definition.rooms().get(configuredEndRoom(definition));
        if (endRoom != null) {
            result.addAll(endRoom.blueprints());
        }
        // Set.copyOf returns an immutable set without a defined iteration order, so callers only
        // use it for membership tests and unordered scans.
        return Set.copyOf(result);
    }

    /**
     * Lists the deferred blueprints still below minUses, one entry per missing use, in the
     * definition's piece order.
     */
    private static List<ResourceLocation> requiredDeferredBlueprints(
            DungeonDefinition definition,
            Set<ResourceLocation> deferred,
            Map<ResourceLocation, Integer> blueprintUses
    ) {
        List<ResourceLocation> result = new ArrayList<>();
        for (DungeonDefinition.PieceDefinition policy : definition.pieces().values()) {
            if (!policy.enabled() || !deferred.contains(policy.id()) || policy.endcap() || policy.floorTransition()) {
                continue;
            }
            int missing = Math.max(0, policy.minUses() - blueprintUses.getOrDefault(policy.id(), 0));
            for (int i = 0; i < missing; i++) {
                result.add(policy.id());
            }
        }
        return result;
    }

    /**
     * Backtracking search that places every remaining deferred blueprint. Before the first end
     * piece exists, it grows only from ordinary connectors at least endPathMinDepth deep, only
     * from the locked reserved connector on the first step, and through clearance hallways first
     * while any are owed. Once an open connector belongs to a deferred piece, it grows only from
     * such connectors. Each move changes the shared lists and maps and is undone exactly on
     * failure.
     */
    private static boolean solveRequiredEndPath(
            ServerLevel level,
            DungeonDefinition definition,
            List<ResourceLocation> remaining,
            Set<ResourceLocation> deferred,
            List<PlacedPiece> placed,
            List<OpenConnector> open,
            Map<String, Integer> roomUses,
            Map<ResourceLocation, Integer> blueprintUses,
            BlockPos start,
            int clearanceRemaining,
            BlockPos lockedOrdinaryTarget,
            int depth
    ) {
        PlanningContext planning = ACTIVE_CONTEXT.get();
        // Budget exhaustion or a cancelled attempt aborts every level of the search.
        if (planning != null && planning.budget().exhausted()) {
            return false;
        }
        // Hard cap of 64 placements on this path.
        if (depth > 64) {
            return false;
        }
        prunePhysicallyPairedOpenConnectors(definition, open);
        // Success also requires that no deferred piece keeps an open connector its policy does not
        // allow to stay unmatched.
        if (remaining.isEmpty()) {
            for (OpenConnector candidateConnector : open) {
                if (!deferred.contains(candidateConnector.owner())) {
                    continue;
                }
                DungeonDefinition.PieceDefinition ownerPolicy = definition.piece(candidateConnector.owner());
                if (!ownerPolicy.allowUnmatchedConnectors()) {
                    return false;
                }
            }
            return true;
        }

        // insideEndPath becomes true as soon as a placed deferred piece still has an open
        // connector. This keeps the end region growing from itself instead of starting a second
        // branch from the body.
        boolean insideEndPath = open.stream().anyMatch(candidateConnector -> deferred.contains(candidateConnector.owner()));
        List<OpenConnector> targetPool = open.stream()
                .filter(candidateConnector -> !insideEndPath || deferred.contains(candidateConnector.owner()))
                .toList();
        if (!insideEndPath) {
            // The reserved connector is the only allowed target on the first step; deeper calls
            // pass null.
            if (lockedOrdinaryTarget != null) {
                targetPool = targetPool.stream()
                        .filter(candidateConnector -> candidateConnector.worldPos().equals(lockedOrdinaryTarget))
                        .toList();
            }
            // Connectors shallower than endPathMinDepth are skipped, so the end path starts at
            // least that far along the route from the start piece.
            int minimumDepth = definition.generation().endPathMinDepth();
            targetPool = targetPool.stream()
                    .filter(candidateConnector -> candidateConnector.routeDepth() >= minimumDepth)
                    .toList();
            if (targetPool.isEmpty()) {
                return false;
            }
            // While clearance hallways are owed, the search goes through
            // extendEndPathWithClearanceHallway, which calls back here with one fewer.
            if (clearanceRemaining > 0) {
                return extendEndPathWithClearanceHallway(
                        level,
                        definition,
                        remaining,
                        deferred,
                        placed,
                        open,
                        roomUses,
                        blueprintUses,
                        start,
                        clearanceRemaining,
                        lockedOrdinaryTarget,
                        depth
                );
            }
        }

        // Builds every candidate move for each target before choosing. A target without a legal
        // move is left out.
        List<EndPathTargetMoves> targetMoves = new ArrayList<>();
        // Duplicates in remaining are collapsed, so each blueprint is tried once per target.
        Set<ResourceLocation> uniqueRemaining = new LinkedHashSet<>(remaining);
        for (OpenConnector target : targetPool) {
            List<EndPathMove> moves = new ArrayList<>();
            Set<String> seenMoves = new LinkedHashSet<>();
            for (ResourceLocation blueprint : uniqueRemaining) {
                DungeonDefinition.PieceDefinition policy = definition.piece(blueprint);
                if (!policy.enabled() || blueprintUses.getOrDefault(blueprint, 0) >= policy.maxUses()) {
                    continue;
                }
                DungeonDefinition.RoomDefinition room = findRoomForBlueprint(definition, blueprint);
                if (room == null || !room.enabled() || roomUses.getOrDefault(room.code(), 0) >= room.maxUses()) {
                    continue;
                }
                for (PlacedPiece candidate : findAssemblyCandidates(level, definition, blueprint, room.code(), target, placed)) {
                    // A placement with the same blueprint, rotation, origin and joining marker
                    // position is kept once.
                    String key = blueprint + ":" + candidate.rotation().name() + ":" + candidate.origin().asLong()
                            + ":" + candidate.usedMarkerPos().asLong();
                    if (!seenMoves.add(key)) {
                        continue;
                    }
                    // autoPairs counts the connector pairs the piece would close by facing
                    // existing connectors. deferredSockets counts the deferred-piece connectors
                    // left open after the move.
                    int autoPairs = assemblyAutoPairsClosed(level, definition, open, target, candidate);
                    int deferredSockets = endPathSocketsRemainingAfterMove(level, definition, deferred, open, target, candidate);
                    moves.add(new EndPathMove(target, blueprint, room.code(), candidate, autoPairs, deferredSockets));
                }
            }
            if (!moves.isEmpty()) {
                targetMoves.add(new EndPathTargetMoves(target, moves));
            }
        }
        if (targetMoves.isEmpty()) {
            return false;
        }
        // Inside the end path only the most constrained targets are kept, those with the fewest
        // moves, ordered by position for a fixed order.
        if (insideEndPath) {
            int fewest = targetMoves.stream()
                    .mapToInt(targetMove -> targetMove.moves().size())
                    .min()
                    .orElse(Integer.MAX_VALUE);
            targetMoves.removeIf(targetMove -> targetMove.moves().size() != fewest);
            targetMoves.sort(Comparator.comparingLong(targetMove -> targetMove.target().worldPos().asLong()));
        } else {
            // Outside the end path the deepest target comes first and, among equal depths, the one
            // horizontally farthest from start.
            targetMoves.sort(Comparator
                    .comparingInt((EndPathTargetMoves targetMove) -> targetMove.target().routeDepth()).reversed()
                    .thenComparing(Comparator.comparingLong((EndPathTargetMoves targetMove) ->
                            horizontalDistanceSqr(targetMove.target().worldPos(), start)).reversed()));
        }
        for (EndPathTargetMoves targetOption : targetMoves) {
            List<EndPathMove> moves = new ArrayList<>(targetOption.moves());
            // Moves that close the most pairs come first, then those leaving the fewest deferred
            // sockets, then those sitting farthest from start. Blueprint name, rotation and origin
            // break the remaining ties.
            moves.sort(Comparator
                    .comparingInt(EndPathMove::autoPairsClosed).reversed()
                    .thenComparingInt(EndPathMove::deferredSocketsRemaining)
                    .thenComparing(Comparator.comparingLong((EndPathMove endMove) ->
                            horizontalClearanceSqr(endMove.piece().box(), start)).reversed())
                    .thenComparing(endMove -> endMove.blueprint().toString())
                    .thenComparingInt(endMove -> endMove.piece().rotation().ordinal())
                    .thenComparingLong(endMove -> endMove.piece().origin().asLong()));

            for (EndPathMove move : moves) {
                DungeonDefinition.RoomDefinition room = definition.rooms().get(move.roomCode());
                if (room == null) {
                    continue;
                }

                // Snapshots for the undo: both use counts, the open list and the placed size.
                int usedBefore = blueprintUses.getOrDefault(move.blueprint(), 0);
                int roomUsedBefore = roomUses.getOrDefault(move.roomCode(), 0);
                List<OpenConnector> openBefore = new ArrayList<>(open);
                int placedBefore = placed.size();

                // Applies the move: remove the target, add the piece, count its uses, open its
                // exits, then drop exits that already face a matching connector.
                consumeOpen(open, move.target());
                placed.add(move.piece());
                blueprintUses.put(move.blueprint(), usedBefore + 1);
                roomUses.put(move.roomCode(), roomUsedBefore + 1);
                addOpenConnectors(level, definition, move.piece(), move.piece().usedMarkerPos(), open);
                prunePhysicallyPairedOpenConnectors(definition, open);

                List<ResourceLocation> nextRemaining = new ArrayList<>(remaining);
                // List.remove(Object) drops one occurrence, so a blueprint needed twice stays once
                // in nextRemaining.
                nextRemaining.remove(move.blueprint());
                if (solveRequiredEndPath(level, definition, nextRemaining, deferred, placed, open,
                        roomUses, blueprintUses, start, 0, null, depth + 1)) {
                    return true;
                }

                // Undoes the move: truncates placed to its old size and restores open from the
                // snapshot.
                while (placed.size() > placedBefore) {
                    placed.remove(placed.size() - 1);
                }
                open.clear();
                open.addAll(openBefore);
                // A count that was absent before is removed rather than set to 0, so the maps end
                // up exactly as they were before the move.
                if (usedBefore == 0) {
                    blueprintUses.remove(move.blueprint());
                } else {
                    blueprintUses.put(move.blueprint(), usedBefore);
                }
                if (roomUsedBefore == 0) {
                    roomUses.remove(move.roomCode());
                } else {
                    roomUses.put(move.roomCode(), roomUsedBefore);
                }
                // Each undo charges the backtrack budget. Once the budget refuses, the whole
                // search stops.
                if (planning != null && !planning.budget().backtrack()) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Places one clearance hallway before the end path proper, then hands back to
     * solveRequiredEndPath locked onto one of the hallway's own exits with one fewer hallway owed.
     * This pushes the start of the end path that many hallways away from the ordinary body.
     */
    private static boolean extendEndPathWithClearanceHallway(
            ServerLevel level,
            DungeonDefinition definition,
            List<ResourceLocation> remaining,
            Set<ResourceLocation> deferred,
            List<PlacedPiece> placed,
            List<OpenConnector> open,
            Map<String, Integer> roomUses,
            Map<ResourceLocation, Integer> blueprintUses,
            BlockPos start,
            int clearanceRemaining,
            BlockPos lockedOrdinaryTarget,
            int depth
    ) {
        // Stops at the global piece ceiling and at depth 64.
        if (!underGlobalPieceCeiling(definition, placed) || depth >= 64) {
            return false;
        }

        // Targets are open growth connectors, limited to the locked one when it is set, deepest
        // and farthest from start first.
        List<OpenConnector> targets = open.stream()
                .filter(connector -> definition.generation().growthConnectors().contains(connector.code()))
                .filter(connector -> lockedOrdinaryTarget == null || connector.worldPos().equals(lockedOrdinaryTarget))
                .sorted(outwardConnectorComparator(start).reversed())
                .toList();
        for (OpenConnector target : targets) {
            List<ClearanceMove> moves = new ArrayList<>();
            // Only hallways whose two markers both carry growth codes qualify; see
            // isEndPathClearanceHallway.
            for (DungeonDefinition.PieceDefinition policy : definition.pieces().values()) {
                if (!isEndPathClearanceHallway(level, definition, policy)
                        || blueprintUses.getOrDefault(policy.id(), 0) >= policy.maxUses()) {
                    continue;
                }
                DungeonDefinition.RoomDefinition room = findRoomForBlueprint(definition, policy.id());
                if (room == null || !room.enabled() || roomUses.getOrDefault(room.code(), 0) >= room.maxUses()) {
                    continue;
                }
                for (PlacedPiece candidate : findAssemblyCandidates(level, definition, policy.id(), room.code(), target, placed)) {
                    moves.add(new ClearanceMove(target, policy.id(), room.code(), candidate));
                }
            }
            // Hallways whose footprint ends farthest from start are tried first. Name and rotation
            // break ties.
            moves.sort(Comparator
                    .comparingLong((ClearanceMove clearanceMove) ->
                            horizontalClearanceSqr(clearanceMove.piece().box(), start))
                    .reversed()
                    .thenComparing(clearanceMove -> clearanceMove.blueprint().toString())
                    .thenComparingInt(clearanceMove -> clearanceMove.piece().rotation().ordinal()));
            for (ClearanceMove move : moves) {
                PlanningContext planning = ACTIVE_CONTEXT.get();
                List<OpenConnector> openBefore = new ArrayList<>(open);
                int placedBefore = placed.size();
                int blueprintUsedBefore = blueprintUses.getOrDefault(move.blueprint(), 0);
                int roomUsedBefore = roomUses.getOrDefault(move.roomCode(), 0);

                consumeOpen(open, move.target());
                placed.add(move.piece());
                blueprintUses.put(move.blueprint(), blueprintUsedBefore + 1);
                roomUses.put(move.roomCode(), roomUsedBefore + 1);
                addOpenConnectors(level, definition, move.piece(), move.piece().usedMarkerPos(), open);
                prunePhysicallyPairedOpenConnectors(definition, open);

                // The new piece's own exits are found by owner blueprint, by a route depth equal
                // to the piece's and by a position inside its box. This works because
                // addOpenConnectors gives each exit the route depth of its piece.
                List<OpenConnector> continuations = open.stream()
                        .filter(connector -> connector.owner().equals(move.blueprint()))
                        .filter(connector -> connector.routeDepth() == move.piece().routeDepth())
                        .filter(connector -> move.piece().box().isInside(connector.worldPos()))
                        .filter(connector -> definition.generation().growthConnectors().contains(connector.code()))
                        .sorted(outwardConnectorComparator(start).reversed())
                        .toList();
                for (OpenConnector continuation : continuations) {
                    if (solveRequiredEndPath(level, definition, remaining, deferred, placed, open,
                            roomUses, blueprintUses, start, Math.max(0, clearanceRemaining - 1),
                            continuation.worldPos(), depth + 1)) {
                        return true;
                    }
                }

                while (placed.size() > placedBefore) {
                    placed.remove(placed.size() - 1);
                }
                open.clear();
                open.addAll(openBefore);
                if (blueprintUsedBefore == 0) {
                    blueprintUses.remove(move.blueprint());
                } else {
                    blueprintUses.put(move.blueprint(), blueprintUsedBefore);
                }
                if (roomUsedBefore == 0) {
                    roomUses.remove(move.roomCode());
                } else {
                    roomUses.put(move.roomCode(), roomUsedBefore);
                }
                // A refused backtrack aborts the search.
                if (planning != null && !planning.budget().backtrack()) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * A clearance hallway is an enabled, non-transition hallway with exactly two connection
     * markers, both carrying growth codes.
     */
    private static boolean isEndPathClearanceHallway(
            ServerLevel level,
            DungeonDefinition definition,
            DungeonDefinition.PieceDefinition policy
    ) {
        if (!policy.enabled() || !policy.hallway() || policy.floorTransition()) {
            return false;
        }
        List<DungeonBlueprintCatalog.ConnectionMarker> markers =
                DungeonBlueprintCatalog.connectionMarkers(level, policy.id(), BlockPos.ZERO, Rotation.NONE);
        if (markers.size() != 2) {
            return false;
        }
        return markers.stream()
                .map(marker -> DungeonDefinition.normalizeConnectorCode(marker.code()))
                .allMatch(definition.generation().growthConnectors()::contains);
    }

    /**
     * One candidate clearance placement, with the target it consumes and the owning room code.
     */
    private record ClearanceMove(
            OpenConnector target,
            ResourceLocation blueprint,
            String roomCode,
            PlacedPiece piece
    ) {
    }

    /**
     * Candidate end-path moves grouped by the target connector they would consume.
     */
    private record EndPathTargetMoves(
            OpenConnector target,
            List<EndPathMove> moves
    ) {
    }

    /**
     * Simulates the move on a copy of open and counts the connectors left open on deferred pieces.
     * A lower count means the move closes more of the end region.
     */
    private static int endPathSocketsRemainingAfterMove(
            ServerLevel level,
            DungeonDefinition definition,
            Set<ResourceLocation> deferred,
            List<OpenConnector> open,
            OpenConnector target,
            PlacedPiece candidate
    ) {
        List<OpenConnector> simulated = new ArrayList<>(open);
        consumeOpen(simulated, target);
        addOpenConnectors(level, definition, candidate, candidate.usedMarkerPos(), simulated);
        prunePhysicallyPairedOpenConnectors(definition, simulated);
        int count = 0;
        for (OpenConnector connector : simulated) {
            if (deferred.contains(connector.owner())) {
                count++;
            }
        }
        return count;
    }

    /**
     * A candidate end-path placement with its two ranking scores.
     */
    private record EndPathMove(
            OpenConnector target,
            ResourceLocation blueprint,
            String roomCode,
            PlacedPiece piece,
            int autoPairsClosed,
            int deferredSocketsRemaining
    ) {
    }

    /**
     * Every blueprint an assembly definition can place: each root plus every grouped piece,
     * returned as an immutable set.
     */
    private static Set<ResourceLocation> assemblyOwnedBlueprints(DungeonDefinition definition) {
        Set<ResourceLocation> result = new LinkedHashSet<>();
        for (DungeonDefinition.AssemblyDefinition assembly : definition.assemblies().values()) {
            if (assembly.root() != null) {
                result.add(assembly.root());
            }
            for (List<ResourceLocation> group : assembly.pieces().values()) {
                result.addAll(group);
            }
        }
        return Set.copyOf(result);
    }

    /**
     * Starts a new decision in the budget: the per-decision node and backtrack counters return to
     * zero and exhaustion is cleared. Totals and the deadline are kept. Without a context this has
     * no effect.
     */
    private static void resetDecisionBudget() {
        PlanningContext planning = ACTIVE_CONTEXT.get();
        if (planning != null) {
            planning.budget().beginDecision();
        }
    }

    /**
     * maxPieces 0 means no ceiling. Example: maxPieces 40 allows growth while fewer than 40 pieces
     * are placed; the shell is not counted.
     */
    private static boolean underGlobalPieceCeiling(DungeonDefinition definition, List<PlacedPiece> placed) {
        return definition.generation().maxPieces() == 0 || placed.size() < definition.generation().maxPieces();
    }

    /**
     * Orders shallow, near connectors first. Callers reverse it, or take its maximum, to get the
     * deepest and farthest connector.
     */
    private static Comparator<OpenConnector> outwardConnectorComparator(BlockPos start) {
        return Comparator.comparingInt(OpenConnector::routeDepth)
                .thenComparingLong(connector -> horizontalDistanceSqr(connector.worldPos(), start));
    }

    /**
     * Updates the single connector held back for the end path. Compatible codes are the growth
     * codes that connect to some marker of a deferred blueprint still below minUses. The
     * reservation then follows the deepest, farthest open connector carrying such a code.
     */
    private static void refreshReservedEndFrontier(
            ServerLevel level,
            DungeonDefinition definition,
            List<OpenConnector> open,
            Set<ResourceLocation> deferredBlueprints,
            Map<ResourceLocation, Integer> blueprintUses,
            BlockPos start,
            boolean enabled
    ) {
        PlanningContext planning = ACTIVE_CONTEXT.get();
        // Without a context there is no reservation, so ordinary growth may use every connector.
        if (planning == null) {
            return;
        }

        Set<String> compatibleTargetCodes = new LinkedHashSet<>();
        for (ResourceLocation blueprint : deferredBlueprints) {
            DungeonDefinition.PieceDefinition policy = definition.piece(blueprint);
            // Deferred blueprints that already meet their minimum add no codes. When all of them
            // are met, no connector is reserved.
            if (!policy.enabled() || blueprintUses.getOrDefault(blueprint, 0) >= policy.minUses()) {
                continue;
            }

            for (DungeonBlueprintCatalog.ConnectionMarker marker :
                    DungeonBlueprintCatalog.connectionMarkers(level, blueprint, BlockPos.ZERO, Rotation.NONE)) {
                for (String targetCode : definition.generation().growthConnectors()) {
                    // connects checks the rule in both directions, so a growth code only counts
                    // when it and the marker list each other.
                    if (connects(definition, targetCode, marker.code())) {
                        compatibleTargetCodes.add(DungeonDefinition.normalizeConnectorCode(targetCode));
                    }
                }
            }
        }

        planning.endFrontier().refresh(definition, open, start, enabled, compatibleTargetCodes);
    }

    /**
     * A connector is held back only while the reservation protects its exact position.
     */
    private static boolean availableForOrdinaryGrowth(OpenConnector connector) {
        PlanningContext planning = ACTIVE_CONTEXT.get();
        return planning == null || !planning.endFrontier().protects(connector);
    }

    /**
     * Returns the reserved position, or null without a context or a reservation. The position is
     * kept, so present() still reports it afterwards.
     */
    private static BlockPos releaseReservedEndFrontier() {
        PlanningContext planning = ACTIVE_CONTEXT.get();
        return planning == null ? null : planning.endFrontier().release();
    }


    /**
     * A connector not yet joined. owner is the blueprint of the piece it sits on, and its policy
     * decides whether the connector must be closed.
     * An open growth connector together with the endcap hallway budget and route depth it carries.
     */
    public record OpenConnector(String code, BlockPos worldPos, Direction direction, ResourceLocation owner, BlockPos connectionWorldPos,
                                int endcapHallwaysRemaining, int routeDepth) {
    }

    /**
     * Squared horizontal distance in long arithmetic, so large coordinates cannot overflow an int.
     * Example: (10,64,0) against start (4,70,8) gives 36 + 64 = 100; height is ignored.
     */
    private static long horizontalDistanceSqr(BlockPos position, BlockPos start) {
        long dx = (long) position.getX() - start.getX();
        long dz = (long) position.getZ() - start.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * Squared horizontal distance from start to the nearest point of the box's footprint, with 0
     * on an axis where start lies within the box's range. Example: box x 10..20, z 0..5 and start
     * x 5, z 3 give dx 5 and dz 0, so 25.
     */
    private static long horizontalClearanceSqr(BoundingBox box, BlockPos start) {
        long dx = start.getX() < box.minX() ? (long) box.minX() - start.getX()
                : start.getX() > box.maxX() ? (long) start.getX() - box.maxX() : 0L;
        long dz = start.getZ() < box.minZ() ? (long) box.minZ() - start.getZ()
                : start.getZ() > box.maxZ() ? (long) start.getZ() - box.maxZ() : 0L;
        return dx * dx + dz * dz;
    }

    // Tries every usable two-connector hallway, in random order, against the given open connector.
    private static Optional<PlacedPiece> attachStraightHallwayToExactOpen(ServerLevel level,
                                                                          DungeonDefinition definition,
                                                                          OpenConnector target,
                                                                          List<PlacedPiece> placed,
                                                                          RandomSource random,
                                                                          Map<ResourceLocation, Integer> blueprintUses) {
        // Hallway candidates: enabled, not floor transitions, still below maxUses, and with
        // exactly two connection markers of any code.
        List<ResourceLocation> hallways = definition.pieces()
                .values()
                .stream()
                .filter(DungeonDefinition.PieceDefinition::enabled)
                .filter(DungeonDefinition.PieceDefinition::hallway)
                .filter(policy -> !policy.floorTransition())
                .filter(policy -> blueprintUses.getOrDefault(policy.id(), 0) < policy.maxUses())
                .map(DungeonDefinition.PieceDefinition::id)
                .filter(id -> DungeonBlueprintCatalog.connectionMarkers(level, id, BlockPos.ZERO, Rotation.NONE).size() == 2)
                .toList();
        // Blueprints whose owning room cannot be found are skipped.
        for (ResourceLocation blueprint : shuffledCopy(hallways, random)) {
            DungeonDefinition.RoomDefinition room = findRoomForBlueprint(definition, blueprint);
            if (room == null) {
                continue;
            }
            Optional<PlacedPiece> result = tryAttach(level, definition, blueprint, room.code(), target, placed, random);
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }

    /**
     * Depth-first search that closes every required open connector. The target
     * with the fewest candidate moves is tried first, and each move is undone
     * again when the search below it fails.
     */
    private static boolean solveConnectorClosure(ServerLevel level,
                                                 DungeonDefinition definition,
                                                 DungeonDefinition.RoomDefinition endcapRoom,
                                                 List<PlacedPiece> placed,
                                                 List<OpenConnector> open,
                                                 Map<String, Integer> roomUses,
                                                 Map<ResourceLocation, Integer> blueprintUses,
                                                 int depth,
                                                 int maxDepth) {
        // The budget can end the search, and the caller resets its per-decision limits just before
        // this call.
        PlanningContext planning = ACTIVE_CONTEXT.get();
        if (planning != null && planning.budget().exhausted()) {
            return false;
        }
        // depth counts the placements along the current branch.
        if (depth > maxDepth) {
            return false;
        }
        prunePhysicallyPairedOpenConnectors(definition, open);
        List<OpenConnector> unresolved = requiredClosureConnectors(definition, open);
        if (unresolved.isEmpty()) {
            return true;
        }
        // Connectors remain, but no more pieces may be added.
        if (!underGlobalPieceCeiling(definition, placed)) {
            return false;
        }
        // Collect the candidate moves of every unresolved target before picking one.
        List<ClosureTargetMoves> targetMoves = new ArrayList<>();
        for (OpenConnector target : unresolved) {
            List<ClosureMove> moves = closureMovesForTarget(level, definition, endcapRoom,
                    target, placed, open, roomUses, blueprintUses);
            if (!moves.isEmpty()) {
                targetMoves.add(new ClosureTargetMoves(target, moves));
            }
            if (planning != null && planning.budget().exhausted()) {
                return false;
            }
        }
        if (targetMoves.isEmpty()) {
            return false;
        }
        // The target with the fewest moves goes first, then the one still owing more endcap
        // hallways, then by position. Only that target is branched on at this level; the others
        // are handled by deeper calls once it is closed.
        targetMoves.sort(Comparator
                .comparingInt((ClosureTargetMoves value) -> value.moves().size())
                .thenComparingInt(value -> -value.target().endcapHallwaysRemaining())
                .thenComparingLong(value -> value.target().worldPos().asLong()));
        List<ClosureMove> moves = new ArrayList<>(targetMoves.get(0).moves());
        // Moves that close the most pairs come first, then endcaps before route hallways, then
        // name, rotation and origin for a fixed order.
        moves.sort(Comparator
                .comparingInt(ClosureMove::autoPairsClosed).reversed()
                .thenComparingInt(closure -> closure.endcap() ? 0 : 1)
                .thenComparing(closure -> closure.blueprint().toString())
                .thenComparingInt(closure -> closure.piece().rotation().ordinal())
                .thenComparingLong(closure -> closure.piece().origin().asLong()));
        for (ClosureMove move : moves) {
            List<OpenConnector> openBefore = new ArrayList<>(open);
            int placedBefore = placed.size();
            int blueprintUsedBefore = blueprintUses.getOrDefault(move.blueprint(), 0);
            int roomUsedBefore = roomUses.getOrDefault(move.roomCode(), 0);
            // Applies the move the same way the end-path search does, then opens and prunes the
            // new piece's exits.
            consumeOpen(open, move.target());
            placed.add(move.piece());
            blueprintUses.put(move.blueprint(), blueprintUsedBefore + 1);
            roomUses.put(move.roomCode(), roomUsedBefore + 1);
            addOpenConnectors(level, definition, move.piece(), move.piece().usedMarkerPos(), open);
            prunePhysicallyPairedOpenConnectors(definition, open);
            if (solveConnectorClosure(level, definition, endcapRoom, placed, open,
                    roomUses, blueprintUses, depth + 1, maxDepth)) {
                return true;
            }
            // Undoes the move: truncates placed, restores open, and restores or removes the use
            // counts.
            while (placed.size() > placedBefore) {
                placed.remove(placed.size() - 1);
            }
            open.clear();
            open.addAll(openBefore);
            if (blueprintUsedBefore == 0) {
                blueprintUses.remove(move.blueprint());
            } else {
                blueprintUses.put(move.blueprint(), blueprintUsedBefore);
            }
            if (roomUsedBefore == 0) {
                roomUses.remove(move.roomCode());
            } else {
                roomUses.put(move.roomCode(), roomUsedBefore);
            }
            // Each undo charges the backtrack budget, and a refusal ends the search at every
            // level.
            if (planning != null) {
                if (!planning.budget().backtrack()) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Codes are compared as stored in open, which addOpenConnectors has already normalised.
     */
    private static List<OpenConnector> requiredClosureConnectors(DungeonDefinition definition, List<OpenConnector> open) {
        return open.stream()
                .filter(connector -> definition.generation().growthConnectors().contains(connector.code()))
                .filter(connector -> !definition.piece(connector.owner()).allowUnmatchedConnectors())
                .toList();
    }

    /**
     * Repeatedly places single-connector endcaps on required open connectors
     * that accept one directly, until none is left that does. Each placed
     * endcap is added before the next round, so it may enable another one.
     * Returns the number of endcaps placed.
     */
    private static int sealDirectEndcapsGreedily(ServerLevel level,
                                                 DungeonDefinition definition,
                                                 DungeonDefinition.RoomDefinition endcapRoom,
                                                 List<PlacedPiece> placed,
                                                 List<OpenConnector> open,
                                                 Map<String, Integer> roomUses,
                                                 Map<ResourceLocation, Integer> blueprintUses) {
        // Without an endcap room nothing can be sealed directly.
        if (endcapRoom == null) {
            return 0;
        }
        int sealed = 0;
        while (true) {
            prunePhysicallyPairedOpenConnectors(definition, open);
            List<ClosureTargetMoves> directTargets = new ArrayList<>();
            // Each round rebuilds the candidates, because every endcap changes open and the set of
            // occupied boxes.
            for (OpenConnector target : requiredClosureConnectors(definition, open)) {
                List<ClosureMove> directMoves = closureMovesForTarget(level, definition, endcapRoom,
                        target, placed, open, roomUses, blueprintUses).stream()
                        .filter(ClosureMove::endcap)
                        .toList();
                if (!directMoves.isEmpty()) {
                    directTargets.add(new ClosureTargetMoves(target, directMoves));
                }
            }
            if (directTargets.isEmpty()) {
                return sealed;
            }
            // The target with the fewest endcap options is sealed first. Among its options, the
            // one closing the most pairs wins, and the first in list order wins a tie.
            directTargets.sort(Comparator
                    .comparingInt((ClosureTargetMoves value) -> value.moves().size())
                    .thenComparingLong(value -> value.target().worldPos().asLong()));
            ClosureMove move = directTargets.get(0).moves().stream()
                    .max(Comparator.comparingInt(ClosureMove::autoPairsClosed))
                    .orElse(null);
            if (move == null) {
                return sealed;
            }
            consumeOpen(open, move.target());
            placed.add(move.piece());
            // merge is used because greedy placements are never undone.
            blueprintUses.merge(move.blueprint(), 1, Integer::sum);
            roomUses.merge(move.roomCode(), 1, Integer::sum);
            addOpenConnectors(level, definition, move.piece(), move.piece().usedMarkerPos(), open);
            prunePhysicallyPairedOpenConnectors(definition, open);
            sealed++;
        }
    }

    /**
     * Lists every legal closure for one target. First come single-marker endcap blueprints from
     * the endcap room, offered only when the target owes no more hallways and the room is below
     * maxUses, then two-marker route hallways. Both groups are sorted by name, so the result does
     * not depend on map order.
     */
    private static List<ClosureMove> closureMovesForTarget(ServerLevel level,
                                                            DungeonDefinition definition,
                                                            DungeonDefinition.RoomDefinition endcapRoom,
                                                            OpenConnector target,
                                                            List<PlacedPiece> placed,
                                                            List<OpenConnector> open,
                                                            Map<String, Integer> roomUses,
                                                            Map<ResourceLocation, Integer> blueprintUses) {
        List<ClosureMove> moves = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        // A target still owing endcap hallways may receive only a hallway, never an endcap.
        if (target.endcapHallwaysRemaining() == 0
                && roomUses.getOrDefault(endcapRoom.code(), 0) < endcapRoom.maxUses()) {
            for (ResourceLocation blueprint : endcapRoom.blueprints().stream()
                    .sorted(Comparator.comparing(ResourceLocation::toString))
                    .toList()) {
                DungeonDefinition.PieceDefinition policy = definition.piece(blueprint);
                // An endcap must have exactly one connection marker, the one that joins the
                // target.
                if (!policy.enabled()
                        || DungeonBlueprintCatalog.connectionMarkers(level, blueprint, BlockPos.ZERO, Rotation.NONE).size() != 1
                        || blueprintUses.getOrDefault(blueprint, 0) >= policy.maxUses()) {
                    continue;
                }
                addClosureCandidates(level, definition, target, blueprint, endcapRoom.code(),
                        true, placed, open, moves, seen);
            }
        }
        List<ResourceLocation> routes = definition.pieces()
                .values()
                .stream()
                .filter(DungeonDefinition.PieceDefinition::enabled)
                .filter(DungeonDefinition.PieceDefinition::hallway)
                .filter(policy -> !policy.endcap() && !policy.floorTransition())
                .filter(policy -> blueprintUses.getOrDefault(policy.id(), 0) < policy.maxUses())
                .map(DungeonDefinition.PieceDefinition::id)
                .filter(id -> DungeonBlueprintCatalog.connectionMarkers(level, id, BlockPos.ZERO, Rotation.NONE).size() == 2)
                .sorted(Comparator.comparing(ResourceLocation::toString))
                .toList();
        for (ResourceLocation blueprint : routes) {
            DungeonDefinition.RoomDefinition room = findRoomForBlueprint(definition, blueprint);
            // A route hallway must belong to an enabled single room below maxUses.
            if (room == null || !room.enabled() || !room.type().equals("single")
                    || roomUses.getOrDefault(room.code(), 0) >= room.maxUses()) {
                continue;
            }
            addClosureCandidates(level, definition, target, blueprint, room.code(),
                    false, placed, open, moves, seen);
        }
        return moves;
    }

    /**
     * Turns every legal placement of the blueprint on the target into a move, skipping placements
     * already seen for this target. Each move is scored by the pairs it would close.
     */
    private static void addClosureCandidates(ServerLevel level,
                                              DungeonDefinition definition,
                                              OpenConnector target,
                                              ResourceLocation blueprint,
                                              String roomCode,
                                              boolean endcap,
                                              List<PlacedPiece> placed,
                                              List<OpenConnector> open,
                                              List<ClosureMove> moves,
                                              Set<String> seen) {
        for (PlacedPiece candidate : findAssemblyCandidates(level, definition, blueprint, roomCode, target, placed)) {
            String key = target.code() + ':' + target.worldPos().asLong() + ':' + blueprint + ':'
                    + candidate.rotation().name() + ':' + candidate.origin().asLong() + ':'
                    + candidate.usedMarkerPos().asLong();
            if (!seen.add(key)) {
                continue;
            }
            moves.add(new ClosureMove(target, blueprint, roomCode, candidate, endcap,
                    assemblyAutoPairsClosed(level, definition, open, target, candidate)));
        }
    }

    /**
     * Candidate closure moves grouped by the target they would close.
     */
    private record ClosureTargetMoves(OpenConnector target, List<ClosureMove> moves) {
    }

    /**
     * One closure placement; endcap marks a move taken from the endcap room, and autoPairsClosed
     * is its ranking score.
     */
    private record ClosureMove(OpenConnector target, ResourceLocation blueprint, String roomCode,
                               PlacedPiece piece, boolean endcap, int autoPairsClosed) {
    }

    /**
     * Grows the body one piece per loop iteration until the piece, room, size and floor-transition
     * requirements all hold. Each iteration tries, in order: a linear entrance trunk, a branching
     * hallway when dead ends need spare connectors, a due stair, an unmet required piece or room,
     * a general hallway, and finally any stair still owed. If none of these attaches, growth
     * fails. The reserved end connector is refreshed each iteration and withheld from all of these
     * steps.
     */
    private static boolean growOrdinaryDungeonFromStart(ServerLevel level,
                                                        DungeonDefinition definition,
                                                        List<PlacedPiece> placed,
                                                        List<OpenConnector> open,
                                                        Map<String, Integer> roomUses,
                                                        Map<ResourceLocation, Integer> blueprintUses,
                                                        RandomSource random,
                                                        BlockPos start,
                                                        Set<ResourceLocation> deferredEndBlueprints,
                                                        List<String> notes) {
        // Iteration cap of at least 10000, or 600 per required piece. Example: minPieces 30 gives
        // 18000.
        int safety = Math.max(10_000, definition.generation().minPieces() * 600);
        int growthSteps = 0;
        PlanningContext planning = ACTIVE_CONTEXT.get();
        // At least one floor, and exactly one without a context.
        int floorCount = planning == null ? 1 : Math.max(1, planning.floorPlan().floorCount());
        // Growth steps per stair. Example: minPieces 30 over 3 floors gives ceil(30 / 3) = 10, and
        // small dungeons still get at least 4.
        int bodyTargetPerTransition = Math.max(
                4,
                (int) Math.ceil(Math.max(definition.generation().minPieces(), floorCount)
                        / (double) floorCount)
        );
        notes.add("Ordinary growth: one global C1/C2 frontier; selected floors require "
                + requiredFloorTransitions() + " stair transition piece(s). Required rooms are fitted "
                + "when geometry allows; a room that does not fit yet never aborts the dungeon by itself.");
        if (planning != null && planning.initialBranchHallways() > 0) {
            notes.add("Entrance trunk: " + planning.initialBranchHallways()
                    + " two-connector hallway piece(s) before the first forced branch for this seed.");
        }
        // The loop also stops at the global piece ceiling, and the requirement check after the
        // loop then decides the result.
        while (safety-- > 0 && underGlobalPieceCeiling(definition, placed)) {
            prunePhysicallyPairedOpenConnectors(definition, open);
            boolean pieceRequirementsMet = requiredBlueprintMinimumsMet(definition, blueprintUses,
                    deferredEndBlueprints);
            boolean roomRequirementsMet = requiredOrdinaryRoomMinimumsMet(definition, roomUses,
                    deferredEndBlueprints);
            boolean sizeMet = placed.size() >= definition.generation().minPieces();
            boolean floorTransitionsMet = floorTransitionRequirementMet(definition, placed);
            // The reservation is active only once all stairs are placed and there is something to
            // defer.
            refreshReservedEndFrontier(level, definition, open, deferredEndBlueprints, blueprintUses,
                    start, floorTransitionsMet && !deferredEndBlueprints.isEmpty());

            if (pieceRequirementsMet && roomRequirementsMet && sizeMet && floorTransitionsMet) {
                // With deferred pieces pending, a finished body must have a reserved connector
                // deep enough for the end path; otherwise the layout is rejected rather than grown
                // further.
                if (!deferredEndBlueprints.isEmpty()
                        && (planning == null || !planning.endFrontier().present())) {
                    notes.add("Ordinary body completed without a live connector at the configured "
                            + "end_path_min_depth=" + definition.generation().endPathMinDepth()
                            + "; rejecting this layout instead of padding it with hallways.");
                    return false;
                }
                long liveOrdinary = open.stream()
                        .filter(connector -> isGrowthConnector(definition, connector.code()))
                        .filter(DungeonGenerator::availableForOrdinaryGrowth)
                        .count();
                notes.add("Ordinary body complete after " + growthSteps + " growth step(s): pieces="
                        + placed.size() + ", stairs=" + countFloorTransitions(definition, placed)
                        + "/" + requiredFloorTransitions() + ", live C1/C2 frontiers=" + liveOrdinary + '.');
                return true;
            }

            // Live connectors exclude the reserved one.
            List<OpenConnector> liveOrdinary = open.stream()
                    .filter(connector -> isGrowthConnector(definition, connector.code()))
                    .filter(DungeonGenerator::availableForOrdinaryGrowth)
                    .toList();
            if (liveOrdinary.isEmpty()) {
                notes.add("Global ordinary C1/C2 frontier was exhausted before all ordinary "
                        + "requirements were satisfied. pieces=" + pieceRequirementsMet
                        + ", rooms=" + roomRequirementsMet + ", size=" + placed.size() + '/'
                        + definition.generation().minPieces() + ", stairs="
                        + countFloorTransitions(definition, placed) + '/' + requiredFloorTransitions()
                        + '.');
                return false;
            }

            // Aim for a few more live connectors than dead ends still owed, between 3 and 8.
            int remainingDeadEnds = remainingOrdinaryDeadEndObligations(level, definition, blueprintUses,
                    deferredEndBlueprints);
            int desiredFrontierReserve = Math.max(3, Math.min(8, remainingDeadEnds + 2));
            // While a single live connector is still shallower than the seed's
            // entrance trunk length, extend it linearly before any branching.
            if (planning != null && liveOrdinary.size() == 1
                    && liveOrdinary.get(0).routeDepth() < planning.initialBranchHallways()
                    && extendFrontierForGrowth(level, definition, placed, open, roomUses, blueprintUses,
                    random, start, null, false, false)) {
                growthSteps++;
                continue;
            }
            // Branching comes first when dead ends are owed and the frontier is below the reserve,
            // so placing a dead end later does not close off the last live connector.
            if (remainingDeadEnds > 0 && liveOrdinary.size() < desiredFrontierReserve
                    && extendAnyBranchingFrontier(level, definition, placed, open, roomUses,
                    blueprintUses, random, start)) {
                growthSteps++;
                continue;
            }

            // A stair is due after enough growth steps per transition, or once everything else is met.
            int stairsPlaced = countFloorTransitions(definition, placed);
            // Example: with 10 steps per transition and one stair placed, the second stair becomes
            // due at 20 growth steps, or earlier once every other requirement is met.
            boolean stairDue = stairsPlaced < requiredFloorTransitions()
                    && (growthSteps >= (stairsPlaced + 1) * bodyTargetPerTransition
                    || (pieceRequirementsMet && roomRequirementsMet && sizeMet));
            if (stairDue) {
                // The helper removes the target from open; the caller adds the piece, its uses and
                // its exits.
                Optional<PlacedPiece> transition = tryPlaceOneFloorTransitionOnFrontier(level, definition,
                        placed, open, blueprintUses, random, start, null);
                if (transition.isPresent()) {
                    PlacedPiece value = transition.get();
                    placed.add(value);
                    roomUses.merge(value.roomCode(), 1, Integer::sum);
                    blueprintUses.merge(value.blueprint(), 1, Integer::sum);
                    addOpenConnectors(level, definition, value, value.usedMarkerPos(), open);
                    prunePhysicallyPairedOpenConnectors(definition, open);
                    growthSteps++;
                    notes.add("Floor transition " + countFloorTransitions(definition, placed)
                            + '/' + requiredFloorTransitions() + ": " + value.blueprint());
                    continue;
                }
            }

            // Place an unmet required piece when one fits on the frontier.
            Optional<PlacedPiece> requiredPlacement = tryPlaceUnmetRequiredOnFrontier(level, definition,
                    placed, open, roomUses, blueprintUses, random, start, deferredEndBlueprints, null);
            // deferredEndBlueprints is passed as the excluded set, so both passes of the helper
            // skip end-path pieces.
            if (requiredPlacement.isPresent()) {
                PlacedPiece value = requiredPlacement.get();
                placed.add(value);
                roomUses.merge(value.roomCode(), 1, Integer::sum);
                blueprintUses.merge(value.blueprint(), 1, Integer::sum);
                addOpenConnectors(level, definition, value, value.usedMarkerPos(), open);
                prunePhysicallyPairedOpenConnectors(definition, open);
                growthSteps++;
                continue;
            }

            // Branching hallways are preferred while the frontier is at or below the reserve, and
            // straight ones otherwise.
            boolean preferBranch = liveOrdinary.size() <= desiredFrontierReserve;
            if (extendFrontierForGrowth(level, definition, placed, open, roomUses, blueprintUses, random,
                    start, null, preferBranch, true)) {
                growthSteps++;
                continue;
            }
            // Last resort when nothing else attached: an owed stair is placed even if it is not
            // due yet.
            if (stairsPlaced < requiredFloorTransitions()) {
                Optional<PlacedPiece> transition = tryPlaceOneFloorTransitionOnFrontier(level, definition,
                        placed, open, blueprintUses, random, start, null);
                if (transition.isPresent()) {
                    PlacedPiece value = transition.get();
                    placed.add(value);
                    roomUses.merge(value.roomCode(), 1, Integer::sum);
                    blueprintUses.merge(value.blueprint(), 1, Integer::sum);
                    addOpenConnectors(level, definition, value, value.usedMarkerPos(), open);
                    prunePhysicallyPairedOpenConnectors(definition, open);
                    growthSteps++;
                    notes.add("Floor transition " + countFloorTransitions(definition, placed)
                            + '/' + requiredFloorTransitions() + ": " + value.blueprint());
                    continue;
                }
            }
            notes.add("Global ordinary growth had live C1/C2 connector(s), but no unmet required "
                    + "piece, hallway/junction, or required stair could legally attach. Remaining "
                    + "checks: pieces=" + pieceRequirementsMet + ", rooms=" + roomRequirementsMet
                    + ", size=" + placed.size() + '/' + definition.generation().minPieces()
                    + ", stairs=" + countFloorTransitions(definition, placed) + '/'
                    + requiredFloorTransitions() + ", dead-end obligations=" + remainingDeadEnds + '.');
            return false;
        }
        // After the safety cap or the piece ceiling, the result rests on the four requirement
        // checks alone.
        notes.add("Global ordinary growth exhausted its safety budget before all requirements were satisfied.");
        return requiredBlueprintMinimumsMet(definition, blueprintUses, deferredEndBlueprints)
                && requiredOrdinaryRoomMinimumsMet(definition, roomUses, deferredEndBlueprints)
                && placed.size() >= definition.generation().minPieces()
                && floorTransitionRequirementMet(definition, placed);
    }

    /**
     * Normalises the code before testing membership in growthConnectors.
     */
    private static boolean isGrowthConnector(DungeonDefinition definition, String code) {
        return definition.generation().growthConnectors().contains(DungeonDefinition.normalizeConnectorCode(code));
    }


	/**
	 * Counts a blueprint's markers with growth codes at the zero origin; rotation does not change
	 * the count.
	 */
	private static int ordinaryGrowthConnectorCount(ServerLevel level, DungeonDefinition definition,
			ResourceLocation blueprint) {
		int count = 0;
		for (DungeonBlueprintCatalog.ConnectionMarker marker : DungeonBlueprintCatalog.connectionMarkers(level,
				blueprint, BlockPos.ZERO, Rotation.NONE)) {
			String code = DungeonDefinition.normalizeConnectorCode(marker.code());
			if (isGrowthConnector(definition, code)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Horizontal footprint from the catalog, with each side at least 1. A blueprint that cannot be
	 * inspected counts as area 1.
	 */
	private static int blueprintHorizontalArea(ServerLevel level, ResourceLocation blueprint) {
		return DungeonBlueprintCatalog.inspect(level, blueprint)
				.map(info -> Math.max(1, info.sizeX()) * Math.max(1, info.sizeZ()))
				.orElse(1);
	}

	/**
	 * Dead-end obligations: missing uses of enabled, non-endcap, non-transition pieces outside the
	 * excluded set that have at most one growth connector. Example: a one-connector piece with
	 * minUses 3 and one use adds 2.
	 */
	private static int remainingOrdinaryDeadEndObligations(ServerLevel level, DungeonDefinition definition,
			Map<ResourceLocation, Integer> blueprintUses, Set<ResourceLocation> deferredEndBlueprints) {
		int remaining = 0;
		for (DungeonDefinition.PieceDefinition policy : definition.pieces().values()) {
			if (!policy.enabled()
					|| policy.endcap()
					|| policy.floorTransition()
					|| deferredEndBlueprints.contains(policy.id())
					|| ordinaryGrowthConnectorCount(level, definition, policy.id()) > 1) {
				continue;
			}
			remaining += Math.max(0, policy.minUses() - blueprintUses.getOrDefault(policy.id(), 0));
		}
		return remaining;
	}

	/**
	 * Attaches one branching hallway, one with three or more growth connectors, to the first
	 * ordinary target that accepts it while keeping owed hallways routable.
	 */
	private static boolean extendAnyBranchingFrontier(ServerLevel level, DungeonDefinition definition,
			List<PlacedPiece> placed, List<OpenConnector> open, Map<String, Integer> roomUses,
			Map<ResourceLocation, Integer> blueprintUses, RandomSource random,
			BlockPos start) {
		if (!underGlobalPieceCeiling(definition, placed)) {
			return false;
		}
		// Only targets that owe no endcap hallways are used.
		List<OpenConnector> targets = ordinaryGrowthTargets(definition, open, random, start, null).stream()
				.filter(target -> target.endcapHallwaysRemaining() == 0)
				.toList();
		List<ResourceLocation> branches = shuffledCopy(definition.pieces().values().stream()
				.filter(DungeonDefinition.PieceDefinition::enabled)
				.filter(DungeonDefinition.PieceDefinition::hallway)
				.filter(policy -> !policy.floorTransition())
				.filter(policy -> blueprintUses.getOrDefault(policy.id(), 0) < policy.maxUses())
				.filter(policy -> ordinaryGrowthConnectorCount(level, definition, policy.id()) >= 3)
				.map(DungeonDefinition.PieceDefinition::id)
				.toList(), random);
		// Shuffled first and then stably sorted, so the most growth connectors come first, then
		// the smallest footprint, with random order only among exact ties.
		branches.sort(Comparator
				.comparingInt((ResourceLocation id) -> ordinaryGrowthConnectorCount(level, definition, id))
				.reversed()
				.thenComparingInt(id -> blueprintHorizontalArea(level, id)));
		for (OpenConnector target : targets) {
			for (ResourceLocation blueprint : branches) {
				DungeonDefinition.RoomDefinition room = findRoomForBlueprint(definition, blueprint);
				if (room == null || !room.enabled()) {
					continue;
				}
				// Each attempt gets fresh per-decision limits.
				resetDecisionBudget();
				Optional<PlacedPiece> result = tryAttach(level, definition, blueprint,
						room.code(), target, placed, random);
				if (result.isEmpty()) {
					continue;
				}
				// Rejects the placement if some connector that owes endcap hallways after the move
				// could not receive that many straight hallways in a row.
				if (!mandatoryBranchHallwaysRemainRoutable(level, definition, result.get(),
						target, placed, open, blueprintUses)) {
					continue;
				}
				consumeOpen(open, target);
				PlacedPiece value = result.get();
				placed.add(value);
				roomUses.merge(value.roomCode(), 1, Integer::sum);
				blueprintUses.merge(value.blueprint(), 1, Integer::sum);
				addOpenConnectors(level, definition, value, value.usedMarkerPos(), open);
				prunePhysicallyPairedOpenConnectors(definition, open);
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces the frontier set with the piece's open growth exits.
	 */
	private static void resetActiveFrontierToPiece(ServerLevel level, DungeonDefinition definition,
			PlacedPiece piece, List<OpenConnector> open,
			Set<BlockPos> activeLevelFrontier) {
		activeLevelFrontier.clear();
		refreshActiveFrontierWithPiece(level, definition, piece, open, activeLevelFrontier);
	}

	/**
	 * Maintains the set of positions forming the active frontier. The new piece's exits are added
	 * only while still open, and its entrance marker is never added.
	 */
	private static void refreshActiveFrontierWithPiece(ServerLevel level, DungeonDefinition definition,
			PlacedPiece piece, List<OpenConnector> open,
			Set<BlockPos> activeLevelFrontier) {
		// Drop frontier positions that no longer have an open growth connector.
		activeLevelFrontier.removeIf(pos -> open.stream().noneMatch(connector ->
				isGrowthConnector(definition, connector.code()) && connector.worldPos().equals(pos)));
		for (DungeonBlueprintCatalog.ConnectionMarker marker : DungeonBlueprintCatalog.connectionMarkers(level,
				piece.blueprint(), piece.origin(), piece.rotation())) {
			String code = DungeonDefinition.normalizeConnectorCode(marker.code());
			if (!isGrowthConnector(definition, code)) {
				continue;
			}
			if (piece.usedMarkerPos() != null && marker.worldPos().equals(piece.usedMarkerPos())) {
				continue;
			}
			boolean stillOpen = open.stream().anyMatch(connector ->
					connector.code().equals(code) && connector.worldPos().equals(marker.worldPos()));
			if (stillOpen) {
				activeLevelFrontier.add(marker.worldPos());
			}
		}
	}

	/**
	 * Zero without a context, because the floor plan lives in the context.
	 */
	private static int requiredFloorTransitions() {
		PlanningContext planning = ACTIVE_CONTEXT.get();
		return planning == null ? 0 : planning.floorPlan().requiredTransitions();
	}

	/**
	 * Requires an exact match, so extra stairs fail the check just as missing ones do.
	 */
	private static boolean floorTransitionRequirementMet(DungeonDefinition definition,
			List<PlacedPiece> placed) {
		return countFloorTransitions(definition, placed) == requiredFloorTransitions();
	}

	/**
	 * Finds one floor-transition placement on a frontier target without adding it: the target is
	 * removed from open and the piece is returned for the caller to add. A candidate must leave an
	 * exit that a hallway can attach to and must keep owed hallways routable.
	 */
	private static Optional<PlacedPiece> tryPlaceOneFloorTransitionOnFrontier(ServerLevel level,
			DungeonDefinition definition, List<PlacedPiece> placed,
			List<OpenConnector> open, Map<ResourceLocation, Integer> blueprintUses,
			RandomSource random, BlockPos start, Set<BlockPos> allowedFrontier) {
		// No stair is placed once the plan's count is reached; placementAllowed enforces the same
		// cap.
		if (countFloorTransitions(definition, placed) >= requiredFloorTransitions()) {
			return Optional.empty();
		}
		List<OpenConnector> targets = ordinaryGrowthTargets(definition, open, random, start, allowedFrontier).stream()
				.filter(target -> target.endcapHallwaysRemaining() == 0)
				.toList();
		List<DungeonDefinition.PieceDefinition> candidates = definition.pieces().values().stream()
				.filter(DungeonDefinition.PieceDefinition::enabled)
				.filter(DungeonDefinition.PieceDefinition::floorTransition)
				.filter(policy -> blueprintUses.getOrDefault(policy.id(), 0) < policy.maxUses())
				.filter(policy -> {
					DungeonDefinition.RoomDefinition owner = findRoomForBlueprint(definition, policy.id());
					return owner != null && owner.enabled() && owner.type().equals("single");
				})
				.toList();
		// Recomputes the deferred set on every call, to keep end-path pieces out of the dead-end
		// count.
		int remainingDeadEnds = remainingOrdinaryDeadEndObligations(level, definition, blueprintUses,
				deferredEndBlueprints(level, definition));
		// Keep enough open connectors around for the dead ends still to be placed.
		int desiredFrontierReserve = Math.max(3, Math.min(8, remainingDeadEnds + 2));
		int currentFrontierSize = targets.size();
		// Shuffled before the stable sort, so candidates with equal scores are tried in random
		// order.
		List<DungeonDefinition.PieceDefinition> orderedCandidates = shuffledCopy(candidates, random);
		orderedCandidates.sort(Comparator.comparingInt((DungeonDefinition.PieceDefinition policy) -> {
			int connectorCount = ordinaryGrowthConnectorCount(level, definition, policy.id());
			// Projected frontier after the move: the consumed target and the stair's own entrance
			// marker take away two connectors. Example: 2 live targets and a stair with 2 growth
			// markers give 2, which scores 1 against a reserve of 3; a lower score is tried first.
			int projectedFrontierSize = Math.max(0, currentFrontierSize + connectorCount - 2);
			return Math.abs(projectedFrontierSize - desiredFrontierReserve);
		}));
		for (OpenConnector target : targets) {
			for (DungeonDefinition.PieceDefinition policy : orderedCandidates) {
				DungeonDefinition.RoomDefinition owner = findRoomForBlueprint(definition, policy.id());
				if (owner == null) {
					continue;
				}
				resetDecisionBudget();
				Optional<PlacedPiece> result = tryAttach(level, definition, policy.id(),
						owner.code(), target, placed, random);
				if (result.isEmpty()) {
					continue;
				}
				// A stair without a growable exit would leave growth no way to continue past it.
				if (!transitionHasGrowableExit(level, definition, result.get(), placed, open, target,
						blueprintUses, random)) {
					continue;
				}
				if (!mandatoryBranchHallwaysRemainRoutable(level, definition, result.get(), target,
						placed, open, blueprintUses)) {
					continue;
				}
				consumeOpen(open, target);
				return result;
			}
		}
		return Optional.empty();
	}

	/**
	 * Simulates the placement on copies of placed and open, then checks the stair's exits; the
	 * real state is not changed.
	 */
	private static boolean transitionHasGrowableExit(ServerLevel level, DungeonDefinition definition,
			PlacedPiece transition, List<PlacedPiece> placed, List<OpenConnector> open,
			OpenConnector consumedTarget,
			Map<ResourceLocation, Integer> blueprintUses, RandomSource random) {
		// Simulate the placement on copies so the real state stays untouched.
		List<PlacedPiece> withTransition = new TrackedPieceList(placed);
		withTransition.add(transition);
		List<OpenConnector> simulatedOpen = new ArrayList<>(open);
		consumeOpen(simulatedOpen, consumedTarget);
		addOpenConnectors(level, definition, transition, transition.usedMarkerPos(), simulatedOpen);
		prunePhysicallyPairedOpenConnectors(definition, simulatedOpen);
		return hasGrowableTransitionExit(level, definition, transition, withTransition,
				simulatedOpen, blueprintUses, random, null);
	}

	/**
	 * Clears the frontier set and fills it with the transition's exits that can take a hallway.
	 */
	private static boolean resetActiveFrontierToGrowableTransitionExits(ServerLevel level,
			DungeonDefinition definition, PlacedPiece transition, List<PlacedPiece> placed,
			List<OpenConnector> open, Map<ResourceLocation, Integer> blueprintUses,
			RandomSource random, Set<BlockPos> activeLevelFrontier) {
		activeLevelFrontier.clear();
		return hasGrowableTransitionExit(level, definition, transition, placed, open,
				blueprintUses, random, activeLevelFrontier);
	}

	/**
	 * True when at least one of the transition's growth exits, other than its entrance, is still
	 * open and accepts some enabled hallway. When collector is given, every such exit position is
	 * added to it.
	 */
	private static boolean hasGrowableTransitionExit(ServerLevel level, DungeonDefinition definition,
			PlacedPiece transition, List<PlacedPiece> placed, List<OpenConnector> open,
			Map<ResourceLocation, Integer> blueprintUses, RandomSource random,
			Set<BlockPos> collector) {
		List<ResourceLocation> hallways = definition.pieces().values().stream()
				.filter(DungeonDefinition.PieceDefinition::enabled)
				.filter(DungeonDefinition.PieceDefinition::hallway)
				.filter(policy -> !policy.floorTransition())
				.filter(policy -> blueprintUses.getOrDefault(policy.id(), 0) < policy.maxUses())
				.map(DungeonDefinition.PieceDefinition::id)
				.toList();
		if (hallways.isEmpty()) {
			return false;
		}
		Set<BlockPos> transitionConnectorPositions = DungeonBlueprintCatalog.connectionMarkers(level,
						transition.blueprint(), transition.origin(), transition.rotation())
				.stream()
				.filter(marker -> {
					String code = DungeonDefinition.normalizeConnectorCode(marker.code());
					return isGrowthConnector(definition, code);
				})
				.filter(marker -> transition.usedMarkerPos() == null
						|| !marker.worldPos().equals(transition.usedMarkerPos()))
				.map(DungeonBlueprintCatalog.ConnectionMarker::worldPos)
				.collect(Collectors.toCollection(LinkedHashSet::new));
		boolean found = false;
		for (OpenConnector exit : open) {
			if (!transitionConnectorPositions.contains(exit.worldPos())
					|| !isGrowthConnector(definition, exit.code())) {
				continue;
			}
			boolean growable = false;
			for (ResourceLocation hallway : hallways) {
				DungeonDefinition.RoomDefinition owner = findRoomForBlueprint(definition, hallway);
				if (owner == null || !owner.enabled()) {
					continue;
				}
				// tryAttach draws from random, so this check also advances the random stream used
				// by later choices.
				resetDecisionBudget();
				if (tryAttach(level, definition, hallway, owner.code(), exit, placed, random).isPresent()) {
					growable = true;
					break;
				}
			}
			if (growable) {
				found = true;
				if (collector != null) {
					collector.add(exit.worldPos());
				}
			}
		}
		return found;
	}

	/**
	 * Places at most one piece toward unmet minimums, without adding it to placed. It tries pieces
	 * below their own minUses first, then blueprints of non-special rooms below minUses. The
	 * target is removed from open and the piece is returned.
	 */
	private static Optional<PlacedPiece> tryPlaceUnmetRequiredOnFrontier(ServerLevel level,
			DungeonDefinition definition, List<PlacedPiece> placed,
			List<OpenConnector> open, Map<String, Integer> roomUses,
			Map<ResourceLocation, Integer> blueprintUses, RandomSource random,
			BlockPos start, Set<ResourceLocation> assemblyOwned, Set<BlockPos> allowedFrontier) {
		List<ResourceLocation> requiredBlueprints = new ArrayList<>();
		for (DungeonDefinition.PieceDefinition policy : definition.pieces().values()) {
			if (policy.enabled()
					&& !policy.endcap()
					&& !policy.floorTransition()
					&& !assemblyOwned.contains(policy.id())
					&& blueprintUses.getOrDefault(policy.id(), 0) < policy.minUses()) {
				requiredBlueprints.add(policy.id());
			}
		}
		// Shuffle, then a stable sort: fewest growth connectors first, then larger footprint, with
		// random order among ties.
		shuffle(requiredBlueprints, random);
		requiredBlueprints.sort(Comparator
				.comparingInt((ResourceLocation id) -> ordinaryGrowthConnectorCount(level, definition, id))
				.thenComparing(Comparator
						.comparingInt((ResourceLocation id) -> blueprintHorizontalArea(level, id))
						.reversed()));
		List<OpenConnector> targets = ordinaryGrowthTargets(definition, open, random, start, allowedFrontier);
		// The set passed as assemblyOwned is also the excluded set for the dead-end count.
		int remainingDeadEnds = remainingOrdinaryDeadEndObligations(level, definition, blueprintUses, assemblyOwned);
		int desiredFrontierReserve = Math.max(3, Math.min(8, remainingDeadEnds + 2));
		for (ResourceLocation blueprint : requiredBlueprints) {
			DungeonDefinition.RoomDefinition owner = findRoomForBlueprint(definition, blueprint);
			if (owner == null || !owner.enabled() || !owner.type().equals("single")) {
				continue;
			}
			DungeonDefinition.PieceDefinition policy = definition.piece(blueprint);
			if (blueprintUses.getOrDefault(blueprint, 0) >= policy.maxUses()) {
				continue;
			}
			int connectorCount = ordinaryGrowthConnectorCount(level, definition, blueprint);
			// Dead ends wait while the frontier is too small to spare a connector.
			if (connectorCount <= 1 && targets.size() <= desiredFrontierReserve) {
				continue;
			}
			for (OpenConnector target : targets) {
				// A target still owing endcap hallways only takes a hallway with exactly two
				// growth connectors. Example: such a target is skipped for any room piece that is
				// not a hallway.
				if (target.endcapHallwaysRemaining() > 0
						&& (!policy.hallway() || connectorCount != 2)) {
					continue;
				}
				resetDecisionBudget();
				Optional<PlacedPiece> result = tryAttach(level, definition, blueprint,
						owner.code(), target, placed, random);
				if (result.isEmpty()) {
					continue;
				}
				if (!mandatoryBranchHallwaysRemainRoutable(level, definition, result.get(), target,
						placed, open, blueprintUses)) {
					continue;
				}
				consumeOpen(open, target);
				return result;
			}
		}
		// Rooms sorted by code. Rooms whose minimum is met, special rooms and non-single rooms are
		// left out.
		List<DungeonDefinition.RoomDefinition> unmetRooms = definition.rooms().values().stream()
				.filter(room -> room.enabled()
						&& room.type().equals("single")
						&& !isSpecialRoom(definition, room.code()))
				.filter(room -> roomUses.getOrDefault(room.code(), 0) < room.minUses())
				.sorted(Comparator.comparing(DungeonDefinition.RoomDefinition::code))
				.toList();
		for (DungeonDefinition.RoomDefinition room : unmetRooms) {
			for (ResourceLocation blueprint : room.blueprints()) {
				DungeonDefinition.PieceDefinition policy = definition.piece(blueprint);
				if (!policy.enabled()
						|| policy.endcap()
						|| policy.floorTransition()
						|| assemblyOwned.contains(blueprint)
						|| blueprintUses.getOrDefault(blueprint, 0) >= policy.maxUses()) {
					continue;
				}
				int connectorCount = ordinaryGrowthConnectorCount(level, definition, blueprint);
				if (connectorCount <= 1 && targets.size() <= desiredFrontierReserve) {
					continue;
				}
				for (OpenConnector target : targets) {
					if (target.endcapHallwaysRemaining() > 0
							&& (!policy.hallway() || connectorCount != 2)) {
						continue;
					}
						resetDecisionBudget();
					Optional<PlacedPiece> result = tryAttach(level, definition, blueprint,
						room.code(), target, placed, random);
					if (result.isEmpty()) {
						continue;
					}
					if (!mandatoryBranchHallwaysRemainRoutable(level, definition, result.get(),
							target, placed, open, blueprintUses)) {
						continue;
					}
					consumeOpen(open, target);
					return result;
				}
			}
		}
		return Optional.empty();
	}

	/**
	 * Attaches one hallway to the first target that accepts one. preferBranch orders junction
	 * hallways first, allowBranching false limits the list to hallways with two growth connectors,
	 * and allowedFrontier, when given, restricts the targets and is updated with the new piece's
	 * exits.
	 */
	private static boolean extendFrontierForGrowth(ServerLevel level, DungeonDefinition definition,
			List<PlacedPiece> placed, List<OpenConnector> open, Map<String, Integer> roomUses,
			Map<ResourceLocation, Integer> blueprintUses, RandomSource random,
			BlockPos start, Set<BlockPos> allowedFrontier, boolean preferBranch,
			boolean allowBranching) {
		List<OpenConnector> targets = ordinaryGrowthTargets(definition, open, random, start, allowedFrontier);
		List<ResourceLocation> hallways = shuffledCopy(definition.pieces().values().stream()
				.filter(DungeonDefinition.PieceDefinition::enabled)
				.filter(DungeonDefinition.PieceDefinition::hallway)
				.filter(policy -> !policy.floorTransition())
				.filter(policy -> blueprintUses.getOrDefault(policy.id(), 0) < policy.maxUses())
				.filter(policy -> allowBranching
						|| ordinaryGrowthConnectorCount(level, definition, policy.id()) == 2)
				.map(DungeonDefinition.PieceDefinition::id)
				.toList(), random);
		// A stable sort on a shuffled list, with only two groups (preferred or not) and random
		// order within each. This count uses all connection markers, not only growth ones.
		hallways.sort(Comparator.comparingInt((ResourceLocation id) -> {
			int connectors = DungeonBlueprintCatalog.connectionMarkers(level, id, BlockPos.ZERO, Rotation.NONE).size();
			if (preferBranch) {
				return connectors >= 3 ? 0 : 1;
			}
			return connectors == 2 ? 0 : 1;
		}));
		for (OpenConnector target : targets) {
			for (ResourceLocation blueprint : hallways) {
				int connectorCount = ordinaryGrowthConnectorCount(level, definition, blueprint);
				// Targets owing endcap hallways only accept straight hallways with two growth
				// connectors.
				if (target.endcapHallwaysRemaining() > 0 && connectorCount != 2) {
					continue;
				}
				DungeonDefinition.RoomDefinition room = findRoomForBlueprint(definition, blueprint);
				if (room == null) {
					continue;
				}
					resetDecisionBudget();
					Optional<PlacedPiece> result = tryAttach(level, definition, blueprint, room.code(),
							target, placed, random);
				if (result.isEmpty()) {
					continue;
				}
				if (!mandatoryBranchHallwaysRemainRoutable(level, definition, result.get(), target,
						placed, open, blueprintUses)) {
					continue;
				}
				consumeOpen(open, target);
				PlacedPiece value = result.get();
				placed.add(value);
				roomUses.merge(value.roomCode(), 1, Integer::sum);
				blueprintUses.merge(value.blueprint(), 1, Integer::sum);
				addOpenConnectors(level, definition, value, value.usedMarkerPos(), open);
				prunePhysicallyPairedOpenConnectors(definition, open);
				// The used target leaves the frontier set and the new piece's open growth exits
				// join it.
				if (allowedFrontier != null) {
					allowedFrontier.remove(target.worldPos());
					refreshActiveFrontierWithPiece(level, definition, value, open, allowedFrontier);
				}
				return true;
			}
		}
		return false;
	}


    /**
     * Ordinary growth targets: open growth connectors that are not reserved for the end path and
     * that lie in allowedFrontier when one is given, in random order. Those owing the most endcap
     * hallways come first. With more than one target, two calls out of three also put deeper and
     * farther connectors first.
     */
    private static List<OpenConnector> ordinaryGrowthTargets(DungeonDefinition definition, List<OpenConnector> open,
                                                             RandomSource random, BlockPos start,
                                                             Set<BlockPos> allowedFrontier) {
        List<OpenConnector> targets = open.stream()
                .filter(connector -> isGrowthConnector(definition, connector.code()))
                .filter(DungeonGenerator::availableForOrdinaryGrowth)
                .filter(connector -> allowedFrontier == null || allowedFrontier.contains(connector.worldPos()))
                .collect(Collectors.toCollection(ArrayList::new));
        shuffle(targets, random);
        // Connectors that still owe endcap hallways come first; most of the time the rest
        // prefer pushing away from the start position.
        Comparator<OpenConnector> order = Comparator.comparingInt(OpenConnector::endcapHallwaysRemaining).reversed();
        // The extra draw happens only with more than one target, so a frontier of one draws one
        // number fewer.
        if (targets.size() > 1 && random.nextInt(3) != 0) {
            order = order.thenComparing(outwardConnectorComparator(start).reversed());
        }
        targets.sort(order);
        return targets;
    }

    /**
     * Simulates the candidate placement on copies and checks that every connector still owing
     * endcap hallways can be served. The real lists and counts are untouched.
     */
    private static boolean mandatoryBranchHallwaysRemainRoutable(ServerLevel level, DungeonDefinition definition,
                                                                 PlacedPiece candidate, OpenConnector consumedTarget,
                                                                 List<PlacedPiece> placed, List<OpenConnector> open,
                                                                 Map<ResourceLocation, Integer> blueprintUses) {
        List<PlacedPiece> simulatedPlaced = new TrackedPieceList(placed);
        simulatedPlaced.add(candidate);
        List<OpenConnector> simulatedOpen = new ArrayList<>(open);
        consumeOpen(simulatedOpen, consumedTarget);
        addOpenConnectors(level, definition, candidate, candidate.usedMarkerPos(), simulatedOpen);
        prunePhysicallyPairedOpenConnectors(definition, simulatedOpen);
        Map<ResourceLocation, Integer> simulatedUses = new LinkedHashMap<>(blueprintUses);
        simulatedUses.merge(candidate.blueprint(), 1, Integer::sum);
        // One visited-node counter is shared across the whole check through the one-element array.
        return routeMandatoryBranchHallways(level, definition, simulatedPlaced, simulatedOpen, simulatedUses,
                new int[]{0});
    }

    /**
     * Depth-first check that copies the state at every node instead of undoing moves. It picks the
     * connector owing the most endcap hallways and tries straight hallways on it. Each placed
     * hallway lowers what its exit owes, so a chain ends when that count reaches zero.
     */
    private static boolean routeMandatoryBranchHallways(ServerLevel level, DungeonDefinition definition,
                                                        List<PlacedPiece> placed, List<OpenConnector> open,
                                                        Map<ResourceLocation, Integer> blueprintUses,
                                                        int[] visitedNodes) {
        // Bounded depth-first search: give up once too many nodes have been visited.
        if (++visitedNodes[0] > 20000) return false;
        prunePhysicallyPairedOpenConnectors(definition, open);
        OpenConnector target = open.stream()
                .filter(connector -> definition.generation().growthConnectors().contains(connector.code()))
                .filter(connector -> connector.endcapHallwaysRemaining() > 0)
                .max(Comparator.comparingInt(OpenConnector::endcapHallwaysRemaining))
                .orElse(null);
        // Nothing is owed anywhere, so the layout is routable.
        if (target == null) return true;

        // Straight two-way hallways, smallest footprint first.
        List<ResourceLocation> routes = definition.pieces().values().stream()
                .filter(DungeonDefinition.PieceDefinition::enabled)
                .filter(DungeonDefinition.PieceDefinition::hallway)
                .filter(policy -> !policy.endcap() && !policy.floorTransition())
                .filter(policy -> blueprintUses.getOrDefault(policy.id(), 0) < policy.maxUses())
                .map(DungeonDefinition.PieceDefinition::id)
                .filter(id -> ordinaryGrowthConnectorCount(level, definition, id) == 2)
                .sorted(Comparator.comparingInt(id -> blueprintHorizontalArea(level, id)))
                .toList();
        for (ResourceLocation blueprint : routes) {
            DungeonDefinition.RoomDefinition room = findRoomForBlueprint(definition, blueprint);
            if (room == null || !room.enabled() || !room.type().equals("single")) continue;
            // findAssemblyCandidates does not charge the planning budget, so only the 20000-node
            // cap limits this search.
            for (PlacedPiece route : findAssemblyCandidates(level, definition, blueprint, room.code(), target,
                    placed)) {
                List<PlacedPiece> nextPlaced = new TrackedPieceList(placed);
                nextPlaced.add(route);
                List<OpenConnector> nextOpen = new ArrayList<>(open);
                consumeOpen(nextOpen, target);
                addOpenConnectors(level, definition, route, route.usedMarkerPos(), nextOpen);
                prunePhysicallyPairedOpenConnectors(definition, nextOpen);
                Map<ResourceLocation, Integer> nextUses = new LinkedHashMap<>(blueprintUses);
                nextUses.merge(blueprint, 1, Integer::sum);
                if (routeMandatoryBranchHallways(level, definition, nextPlaced, nextOpen, nextUses, visitedNodes)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when every enabled, non-endcap, non-transition piece outside the excluded set has at
     * least minUses uses.
     */
    private static boolean requiredBlueprintMinimumsMet(DungeonDefinition definition,
                                                        Map<ResourceLocation, Integer> blueprintUses,
                                                        Set<ResourceLocation> assemblyOwned) {
        for (DungeonDefinition.PieceDefinition policy : definition.pieces().values()) {
            if (policy.enabled() && !policy.endcap() && !policy.floorTransition()
                    && !assemblyOwned.contains(policy.id())
                    && blueprintUses.getOrDefault(policy.id(), 0) < policy.minUses()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ordinary room minimums, leaving out special rooms and rooms whose blueprints are all
     * deferred. A room with no blueprints is still checked.
     */
    private static boolean requiredOrdinaryRoomMinimumsMet(DungeonDefinition definition,
                                                           Map<String, Integer> roomUses,
                                                           Set<ResourceLocation> deferredBlueprints) {
        for (DungeonDefinition.RoomDefinition room : definition.rooms().values()) {
            if (room.enabled() && room.type().equals("single") && !isSpecialRoom(definition, room.code())
                    && (room.blueprints().isEmpty()
                    || !room.blueprints().stream().allMatch(deferredBlueprints::contains))
                    && roomUses.getOrDefault(room.code(), 0) < room.minUses()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tries to place the blueprint anywhere on the live frontier. When no spot fits, it grows the
     * frontier by one hallway and tries again, until the piece is placed, no hallway attaches, the
     * blueprint reaches maxUses or the piece ceiling is reached.
     */
    private static boolean attachRequiredBlueprintGrowing(ServerLevel level, DungeonDefinition definition,
                                                          DungeonDefinition.RoomDefinition room,
                                                          ResourceLocation blueprint, List<PlacedPiece> placed,
                                                          List<OpenConnector> open, Map<String, Integer> roomUses,
                                                          Map<ResourceLocation, Integer> blueprintUses,
                                                          RandomSource random, BlockPos start, List<String> notes) {
        DungeonDefinition.PieceDefinition policy = definition.piece(blueprint);
        while (underGlobalPieceCeiling(definition, placed)
                && blueprintUses.getOrDefault(blueprint, 0) < policy.maxUses()) {
            resetDecisionBudget();
            Optional<PlacedPiece> direct = attachSpecificBlueprintAnywhere(level, definition, room, blueprint,
                    placed, open, random);
            if (direct.isPresent()) {
                PlacedPiece value = direct.get();
                placed.add(value);
                roomUses.merge(room.code(), 1, Integer::sum);
                blueprintUses.merge(value.blueprint(), 1, Integer::sum);
                addOpenConnectors(level, definition, value, value.usedMarkerPos(), open);
                return true;
            }
            // No spot fits yet: grow the frontier by one hallway and try again.
            if (!extendAnyOrdinaryFrontier(level, definition, placed, open, roomUses, blueprintUses, random, start)) {
                // No hallway could be added, so the frontier cannot grow toward a fitting spot.
                return false;
            }
        }
        return false;
    }

    /**
     * Same grow-and-retry loop as attachRequiredBlueprintGrowing, but for any blueprint of the
     * given room.
     */
    private static boolean attachRequiredRoomGrowing(ServerLevel level, DungeonDefinition definition,
                                                     DungeonDefinition.RoomDefinition room, List<PlacedPiece> placed,
                                                     List<OpenConnector> open, Map<String, Integer> roomUses,
                                                     Map<ResourceLocation, Integer> blueprintUses,
                                                     RandomSource random, BlockPos start, List<String> notes) {
        while (underGlobalPieceCeiling(definition, placed)
                && roomUses.getOrDefault(room.code(), 0) < room.maxUses()) {
            resetDecisionBudget();
            // Targets and blueprints are shuffled anew in every round.
            for (OpenConnector target : shuffledCopy(open, random)) {
                if (!isGrowthConnector(definition, target.code()) || !availableForOrdinaryGrowth(target)) continue;
                for (ResourceLocation blueprint : shuffledCopy(room.blueprints(), random)) {
                    DungeonDefinition.PieceDefinition policy = definition.piece(blueprint);
                    if (!policy.enabled() || blueprintUses.getOrDefault(blueprint, 0) >= policy.maxUses()) continue;
                    Optional<PlacedPiece> result = tryAttach(level, definition, blueprint, room.code(), target,
                            placed, random);
                    if (result.isEmpty()) continue;
                    consumeOpen(open, target);
                    PlacedPiece value = result.get();
                    placed.add(value);
                    roomUses.merge(room.code(), 1, Integer::sum);
                    blueprintUses.merge(value.blueprint(), 1, Integer::sum);
                    addOpenConnectors(level, definition, value, value.usedMarkerPos(), open);
                    return true;
                }
            }
            if (!extendAnyOrdinaryFrontier(level, definition, placed, open, roomUses, blueprintUses, random, start)) {
                return false;
            }
        }
        return false;
    }

    /**
     * Adds one hallway to the deepest, farthest usable connector that accepts one, trying a
     * straight two-marker hallway first and then any hallway.
     */
    private static boolean extendAnyOrdinaryFrontier(ServerLevel level, DungeonDefinition definition,
                                                     List<PlacedPiece> placed, List<OpenConnector> open,
                                                     Map<String, Integer> roomUses,
                                                     Map<ResourceLocation, Integer> blueprintUses,
                                                     RandomSource random, BlockPos start) {
        if (!underGlobalPieceCeiling(definition, placed)) return false;
        List<OpenConnector> targets = open.stream()
                .filter(connector -> isGrowthConnector(definition, connector.code()))
                .filter(DungeonGenerator::availableForOrdinaryGrowth)
                .sorted(outwardConnectorComparator(start).reversed())
                .toList();
        for (OpenConnector target : targets) {
            resetDecisionBudget();
            Optional<PlacedPiece> hallway = attachStraightHallwayToExactOpen(level, definition, target, placed,
                    random, blueprintUses);
            if (hallway.isEmpty()) {
                // Fall back to any remaining hallway blueprint.
                List<ResourceLocation> hallways = definition.pieces().values().stream()
                        .filter(DungeonDefinition.PieceDefinition::enabled)
                        .filter(DungeonDefinition.PieceDefinition::hallway)
                        .filter(policy -> !policy.floorTransition())
                        .filter(policy -> blueprintUses.getOrDefault(policy.id(), 0) < policy.maxUses())
                        .map(DungeonDefinition.PieceDefinition::id)
                        .toList();
                for (ResourceLocation blueprint : shuffledCopy(hallways, random)) {
                    DungeonDefinition.RoomDefinition room = findRoomForBlueprint(definition, blueprint);
                    if (room == null) continue;
                    Optional<PlacedPiece> candidate = tryAttach(level, definition, blueprint, room.code(), target,
                            placed, random);
                    if (candidate.isPresent()) {
                        hallway = candidate;
                        break;
                    }
                }
            }
            if (hallway.isEmpty()) continue;
            consumeOpen(open, target);
            PlacedPiece value = hallway.get();
            placed.add(value);
            roomUses.merge(value.roomCode(), 1, Integer::sum);
            blueprintUses.merge(value.blueprint(), 1, Integer::sum);
            addOpenConnectors(level, definition, value, value.usedMarkerPos(), open);
            return true;
        }
        return false;
    }

    /**
     * Returns the first ordinary target, in random order, that accepts the blueprint. The target
     * is consumed only on success.
     */
    private static Optional<PlacedPiece> attachSpecificBlueprintAnywhere(ServerLevel level,
                                                                         DungeonDefinition definition,
                                                                         DungeonDefinition.RoomDefinition room,
                                                                         ResourceLocation blueprint,
                                                                         List<PlacedPiece> placed,
                                                                         List<OpenConnector> open,
                                                                         RandomSource random) {
        if (!definition.piece(blueprint).enabled()) return Optional.empty();
        for (OpenConnector target : shuffledCopy(open, random)) {
            if (!isGrowthConnector(definition, target.code()) || !availableForOrdinaryGrowth(target)) continue;
            Optional<PlacedPiece> result = tryAttach(level, definition, blueprint, room.code(), target, placed,
                    random);
            if (result.isPresent()) {
                consumeOpen(open, target);
                return result;
            }
        }
        return Optional.empty();
    }

    /**
     * Attaches a hallway to one given target, trying every enabled non-transition hallway in
     * random order.
     */
    private static Optional<PlacedPiece> attachHallwayToExactOpen(ServerLevel level, DungeonDefinition definition,
                                                                  OpenConnector target, List<PlacedPiece> placed,
                                                                  RandomSource random) {
        List<ResourceLocation> hallways = definition.pieces().values().stream()
                .filter(DungeonDefinition.PieceDefinition::enabled)
                .filter(DungeonDefinition.PieceDefinition::hallway)
                .filter(policy -> !policy.floorTransition())
                .map(DungeonDefinition.PieceDefinition::id)
                .toList();
        for (ResourceLocation blueprint : shuffledCopy(hallways, random)) {
            DungeonDefinition.RoomDefinition room = findRoomForBlueprint(definition, blueprint);
            if (room == null) continue;
            Optional<PlacedPiece> result = tryAttach(level, definition, blueprint, room.code(), target, placed,
                    random);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    /**
     * Attaches one of the room's blueprints anywhere, then records the piece, its room use and its
     * exits.
     */
    private static boolean attachRoomAnywhere(ServerLevel level, DungeonDefinition definition,
                                              DungeonDefinition.RoomDefinition room, List<PlacedPiece> placed,
                                              List<OpenConnector> open, Map<String, Integer> roomUses,
                                              RandomSource random) {
        Optional<PlacedPiece> attached = attachSpecificRoomAnywhere(level, definition, room, placed, open, random);
        if (attached.isEmpty()) return false;
        PlacedPiece piece = attached.get();
        placed.add(piece);
        roomUses.merge(room.code(), 1, Integer::sum);
        addOpenConnectors(level, definition, piece, piece.usedMarkerPos(), open);
        return true;
    }

    /**
     * Random order over the targets and over the room's blueprints. Returns the first fit and
     * consumes its target.
     */
    private static Optional<PlacedPiece> attachSpecificRoomAnywhere(ServerLevel level, DungeonDefinition definition,
                                                                    DungeonDefinition.RoomDefinition room,
                                                                    List<PlacedPiece> placed,
                                                                    List<OpenConnector> open,
                                                                    RandomSource random) {
        List<OpenConnector> targets = shuffledCopy(open, random);
        List<ResourceLocation> blueprints = shuffledCopy(room.blueprints(), random);
        for (OpenConnector target : targets) {
            if (!isGrowthConnector(definition, target.code()) || !availableForOrdinaryGrowth(target)) continue;
            for (ResourceLocation blueprint : blueprints) {
                if (!definition.piece(blueprint).enabled()) continue;
                Optional<PlacedPiece> result = tryAttach(level, definition, blueprint, room.code(), target, placed,
                        random);
                if (result.isPresent()) {
                    consumeOpen(open, target);
                    return result;
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Tries the room's enabled blueprints in random order on one given target.
     */
    private static Optional<PlacedPiece> attachToExactOpen(ServerLevel level, DungeonDefinition definition,
                                                           DungeonDefinition.RoomDefinition room,
                                                           OpenConnector target, List<PlacedPiece> placed,
                                                           RandomSource random) {
        for (ResourceLocation blueprint : shuffledCopy(room.blueprints(), random)) {
            if (!definition.piece(blueprint).enabled()) continue;
            Optional<PlacedPiece> result = tryAttach(level, definition, blueprint, room.code(), target, placed,
                    random);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    /**
     * Random order over the targets and blueprints. Returns the first fit and consumes its target.
     */
    private static Optional<PlacedPiece> attachAssemblyPart(ServerLevel level, DungeonDefinition definition,
                                                            List<ResourceLocation> blueprints,
                                                            List<PlacedPiece> placed, List<OpenConnector> open,
                                                            RandomSource random, String roomCode) {
        if (blueprints.isEmpty()) return Optional.empty();
        // Assembly parts only attach to C5/C6 connectors.
        for (OpenConnector target : shuffledCopy(open, random)) {
            if (!target.code().equals("C5") && !target.code().equals("C6")) continue;
            for (ResourceLocation blueprint : shuffledCopy(blueprints, random)) {
                Optional<PlacedPiece> result = tryAttach(level, definition, blueprint, roomCode, target, placed,
                        random);
                if (result.isPresent()) {
                    consumeOpen(open, target);
                    return result;
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Returns the first enabled single room with any blueprint carrying the given marker code, in
     * room order.
     */
    private static DungeonDefinition.RoomDefinition findRoomWithConnector(ServerLevel level,
                                                                          DungeonDefinition definition,
                                                                          String code) {
        for (DungeonDefinition.RoomDefinition room : definition.rooms().values()) {
            if (!room.enabled() || !room.type().equals("single")) continue;
            for (ResourceLocation blueprint : room.blueprints()) {
                if (DungeonBlueprintCatalog.hasConnectionMarker(level, blueprint, code)) return room;
            }
        }
        return null;
    }

    /**
     * Three fallbacks in order, as marked inline, returning null when none applies.
     */
    private static DungeonDefinition.RoomDefinition findEndcapRoom(ServerLevel level, DungeonDefinition definition) {
        // First choice: a room with an enabled endcap piece.
        for (DungeonDefinition.RoomDefinition room : definition.rooms().values()) {
            if (!room.enabled() || !room.type().equals("single")) continue;
            for (ResourceLocation blueprint : room.blueprints()) {
                if (definition.piece(blueprint).enabled() && definition.piece(blueprint).endcap()) return room;
            }
        }
        // Then the configured R12 room.
        DungeonDefinition.RoomDefinition configured = definition.rooms().get("R12");
        if (configured != null && configured.enabled() && configured.type().equals("single")) return configured;
        // Finally any room whose blueprint has exactly one CN marker.
        for (DungeonDefinition.RoomDefinition room : definition.rooms().values()) {
            if (!room.enabled() || !room.type().equals("single")) continue;
            for (ResourceLocation blueprint : room.blueprints()) {
                Optional<DungeonBlueprintCatalog.BlueprintInfo> info =
                        DungeonBlueprintCatalog.inspect(level, blueprint);
                if (info.isEmpty()) continue;
                int connectors = info.get().markers().entrySet().stream()
                        .filter(entry -> entry.getKey().startsWith("CN"))
                        .mapToInt(Map.Entry::getValue)
                        .sum();
                if (connectors == 1) return room;
            }
        }
        return null;
    }

    /**
     * Places the start blueprint exactly at origin without a joining marker. A door start piece
     * makes its exits owe minHallwaysBeforeEndcap hallways; other start pieces owe none.
     */
    private static Optional<PlacedPiece> planInitial(ServerLevel level, DungeonDefinition definition,
                                                     ResourceLocation blueprint, BlockPos origin, Rotation rotation,
                                                     String roomCode) {
        Optional<BoundingBox> boxValue = DungeonBlueprintCatalog.boundingBox(level, blueprint, origin, rotation);
        if (boxValue.isEmpty()) return Optional.empty();
        BoundingBox box = boxValue.get();
        // A start piece outside the layout zones fails the attempt.
        if (!layoutAllows(definition, blueprint, box)) return Optional.empty();
        int endcapHallways = definition.piece(blueprint).door()
                ? definition.piece(blueprint).minHallwaysBeforeEndcap()
                : 0;
        return Optional.of(new PlacedPiece(blueprint, roomCode, origin, rotation, box, null, endcapHallways, 0));
    }

    /**
     * Loads the template, takes the armor-stand copy from ArmorStandStructureEntities, and places
     * it with origin as both position and pivot, using flag 2 for client updates. Returns false
     * when the template is missing or placement reports failure.
     */
    private static boolean placePlanned(ServerLevel level, PlacedPiece piece, RandomSource random) {
        Optional<StructureTemplate> optional = level.getStructureManager().get(piece.blueprint());
        if (optional.isEmpty()) return false;
        StructurePlaceSettings settings = settings(piece.rotation());
        StructureTemplate template = ArmorStandStructureEntities.armorStandOnlyCopy(level, optional.get());
        return template.placeInWorld(level, piece.origin(), piece.origin(), settings, random, 2);
    }


    /**
     * Candidate for a branch seed, carrying the two scores attachBranchSeed sorts by.
     */
    private record BlueprintCandidate(String roomCode, ResourceLocation blueprint, int connectorCount,
                                      int flexibility) { }

    /**
     * Result of aligning a marker with a target connector: the piece origin, where the marker
     * lands in the world, and whether the join is valid.
     */
    private record ExactConnectorJoin(BlockPos origin, BlockPos candidateConnectorWorld, boolean isExact) {
        /**
         * The positions here are placeholders. Callers must check isExact before using origin.
         * Both positions are ZERO here, so callers must test isExact before using them.
         */
        private static ExactConnectorJoin invalid() {
            return new ExactConnectorJoin(BlockPos.ZERO, BlockPos.ZERO, false);
        }
    }


    // Re-places the piece's template, clipped to each run of air cells along the seam's longest axis.
    private static boolean repairAirRunsFromPiece(ServerLevel level, PlacedPiece piece, BoundingBox seam, RandomSource random) {
        // A missing template fails the repair.
        Optional<StructureTemplate> optional = level.getStructureManager().get(piece.blueprint());
        if (optional.isEmpty()) return false;
        StructureTemplate template = optional.get();
        int sizeX = seam.maxX() - seam.minX() + 1;
        int sizeY = seam.maxY() - seam.minY() + 1;
        int sizeZ = seam.maxZ() - seam.minZ() + 1;
        // The run axis is the seam's longest side, and ties go to X, then Y. Example: a seam 1
        // wide in X, 4 tall and 10 long in Z runs along Z.
        Direction.Axis runAxis = sizeX >= sizeY && sizeX >= sizeZ
                ? Direction.Axis.X
                : (sizeY >= sizeZ ? Direction.Axis.Y : Direction.Axis.Z);

        // The two outer axes are the other two: Y then Z for an X run, X then Z for a Y run, and X
        // then Y for a Z run. This matches the argument order of axisPos.
        int firstOuterMin = runAxis == Direction.Axis.X ? seam.minY() : seam.minX();
        int firstOuterMax = runAxis == Direction.Axis.X ? seam.maxY() : seam.maxX();
        int secondOuterMin = runAxis == Direction.Axis.Z ? seam.minY() : seam.minZ();
        int secondOuterMax = runAxis == Direction.Axis.Z ? seam.maxY() : seam.maxZ();
        int runMin = runAxis == Direction.Axis.X ? seam.minX() : (runAxis == Direction.Axis.Y ? seam.minY() : seam.minZ());
        int runMax = runAxis == Direction.Axis.X ? seam.maxX() : (runAxis == Direction.Axis.Y ? seam.maxY() : seam.maxZ());

        // Each line along the run axis is scanned for maximal runs of air.
        for (int first = firstOuterMin; first <= firstOuterMax; first++) {
            for (int second = secondOuterMin; second <= secondOuterMax; second++) {
                int cursor = runMin;
                while (cursor <= runMax) {
                    while (cursor <= runMax && !level.getBlockState(axisPos(runAxis, cursor, first, second)).isAir()) {
                        cursor++;
                    }
                    if (cursor > runMax) {
                        break;
                    }
                    int airRunStart = cursor;
                    while (cursor <= runMax && level.getBlockState(axisPos(runAxis, cursor, first, second)).isAir()) {
                        cursor++;
                    }
                    int airRunEnd = cursor - 1;
                    // Placement is clipped to one air run, and structure void and air are skipped
                    // from the template. Only cells that are air now can be filled, and existing
                    // blocks are left as they are.
                    BoundingBox clippedRun = axisBox(runAxis, airRunStart, airRunEnd, first, second);
                    StructurePlaceSettings settings = settings(piece.rotation())
                            .setIgnoreEntities(true)
                            .setBoundingBox(clippedRun)
                            .addProcessor(BlockIgnoreProcessor.STRUCTURE_AND_AIR);
                    // The caller measures what was restored by recounting air afterwards.
                    template.placeInWorld(level, piece.origin(), piece.origin(), settings, random, 2);
                }
            }
        }
        return true;
    }

    /**
     * Maps a run coordinate and two outer coordinates back to x, y and z for the given run axis.
     */
    private static BlockPos axisPos(Direction.Axis axis, int run, int first, int second) {
        return switch (axis) {
            case X -> new BlockPos(run, first, second);
            case Y -> new BlockPos(first, run, second);
            case Z -> new BlockPos(first, second, run);
        };
    }

    /**
     * One-block-thick box covering the cells from runStart to runEnd on the run axis.
     */
    private static BoundingBox axisBox(Direction.Axis axis, int runStart, int runEnd, int first, int second) {
        BlockPos start = axisPos(axis, runStart, first, second);
        BlockPos end = axisPos(axis, runEnd, first, second);
        return new BoundingBox(start.getX(), start.getY(), start.getZ(), end.getX(), end.getY(), end.getZ());
    }

    /**
     * Counts the air cells in the box, inclusive on all axes.
     */
    private static int countAirCells(ServerLevel level, BoundingBox box) {
        int count = 0;
        for (int y = box.minY(); y <= box.maxY(); y++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                for (int x = box.minX(); x <= box.maxX(); x++) {
                    if (level.getBlockState(new BlockPos(x, y, z)).isAir()) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * One-shot form of SeamRepairBatch: the same seam rule and the same left-then-right repair,
     * stopping at the first missing template.
     */
    private static SolidRepairResult repairMissingSeamSolids(ServerLevel level, List<PlacedPiece> placed,
                                                             RandomSource random) {
        int seams = 0;
        int airCells = 0;
        int restoredCells = 0;
        for (int leftIndex = 0; leftIndex < placed.size(); leftIndex++) {
            PlacedPiece left = placed.get(leftIndex);
            for (int rightIndex = leftIndex + 1; rightIndex < placed.size(); rightIndex++) {
                PlacedPiece right = placed.get(rightIndex);
                BoundingBox leftBox = left.box();
                BoundingBox rightBox = right.box();
                int minX = Math.max(leftBox.minX(), rightBox.minX());
                int minY = Math.max(leftBox.minY(), rightBox.minY());
                int minZ = Math.max(leftBox.minZ(), rightBox.minZ());
                int maxX = Math.min(leftBox.maxX(), rightBox.maxX());
                int maxY = Math.min(leftBox.maxY(), rightBox.maxY());
                int maxZ = Math.min(leftBox.maxZ(), rightBox.maxZ());
                if (minX > maxX || minY > maxY || minZ > maxZ) {
                    continue;
                }
                int overlapX = maxX - minX + 1;
                int overlapY = maxY - minY + 1;
                int overlapZ = maxZ - minZ + 1;
                // Only one-block-thick overlaps count as seams.
                if (overlapX != 1 && overlapY != 1 && overlapZ != 1) {
                    continue;
                }
                seams++;
                BoundingBox seam = new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
                int missingBefore = countAirCells(level, seam);
                airCells += missingBefore;
                if (!repairAirRunsFromPiece(level, left, seam, random) || !repairAirRunsFromPiece(level, right, seam, random)) {
                    return new SolidRepairResult(false, seams, airCells, restoredCells);
                }
                restoredCells += missingBefore - countAirCells(level, seam);
            }
        }
        return new SolidRepairResult(true, seams, airCells, restoredCells);
    }


    /**
     * Attaches a junction room to the first ordinary target that takes one. It considers rooms
     * that are not special, with blueprints that have at least three markers whose heights span at
     * most 3 blocks. Candidates with the widest connectsTo list come first, then those with the
     * most markers, and each is tried with the deterministic attach.
     */
    private static Optional<PlacedPiece> attachBranchSeed(ServerLevel level, DungeonDefinition definition,
                                                          List<PlacedPiece> placed, List<OpenConnector> open,
                                                          RandomSource random) {
        List<OpenConnector> targets = shuffledCopy(open, random);
        for (OpenConnector target : targets) {
            if (!isGrowthConnector(definition, target.code()) || !availableForOrdinaryGrowth(target)) {
                continue;
            }
            List<BlueprintCandidate> candidates = new ArrayList<>();
            for (DungeonDefinition.RoomDefinition room : definition.rooms().values()) {
                if (!room.enabled() || !room.type().equals("single") || isSpecialRoom(definition, room.code())) {
                    continue;
                }
                for (ResourceLocation blueprint : room.blueprints()) {
                    List<DungeonBlueprintCatalog.ConnectionMarker> connectionMarkers = DungeonBlueprintCatalog.connectionMarkers(
                            level,
                            blueprint,
                            BlockPos.ZERO,
                            Rotation.NONE
                    );
                    int connectors = connectionMarkers.size();
                    if (connectors < 3) {
                        continue;
                    }
                    // Marker heights at the zero origin. Example: markers at y 0 and y 4 span 4,
                    // which excludes the blueprint.
                    int minY = connectionMarkers.stream().mapToInt(marker -> marker.worldPos().getY()).min().orElse(0);
                    int maxY = connectionMarkers.stream().mapToInt(marker -> marker.worldPos().getY()).max().orElse(0);
                    if (maxY - minY > 3) {
                        continue;
                    }
                    // Flexibility is the largest connectsTo size among the blueprint's marker
                    // codes; unknown codes are ignored.
                    int flexibility = connectionMarkers.stream()
                            .map(marker -> definition.connectors().get(DungeonDefinition.normalizeConnectorCode(marker.code())))
                            .filter(Objects::nonNull)
                            .mapToInt(connector -> connector.connectsTo().size())
                            .max()
                            .orElse(0);
                    candidates.add(new BlueprintCandidate(room.code(), blueprint, connectors, flexibility));
                }
            }
            candidates.sort(Comparator.comparingInt(BlueprintCandidate::flexibility).reversed()
                    .thenComparing(Comparator.comparingInt(BlueprintCandidate::connectorCount).reversed()));
            for (BlueprintCandidate candidate : candidates) {
                Optional<PlacedPiece> result = tryAttachDeterministic(level, definition, candidate.blueprint(),
                        candidate.roomCode(), target, placed);
                if (result.isPresent()) {
                    consumeOpen(open, target);
                    return result;
                }
            }
        }
        return Optional.empty();
    }


    /**
     * Tries rotations in fixed order and markers in catalog order, and returns the first valid
     * placement. Each marker visited charges one node.
     */
    private static Optional<PlacedPiece> tryAttachDeterministic(ServerLevel level, DungeonDefinition definition,
                                                                ResourceLocation blueprint, String roomCode, OpenConnector target,
                                                                List<PlacedPiece> placed) {
        for (Rotation rotation : ROTATIONS) {
            List<DungeonBlueprintCatalog.ConnectionMarker> markers = DungeonBlueprintCatalog.connectionMarkers(level, blueprint,
                    BlockPos.ZERO, rotation);
            for (DungeonBlueprintCatalog.ConnectionMarker marker : markers) {
                PlanningContext planning = ACTIVE_CONTEXT.get();
                // A refused node means the budget is exhausted, the attempt timed out, or it was
                // cancelled or interrupted.
                if (planning != null && !planning.budget().visitNode()) {
                    return Optional.empty();
                }
                if (!connects(definition, target.code(), marker.code())) {
                    continue;
                }
                ExactConnectorJoin join = exactConnectorJoin(target, marker);
                if (!join.isExact()) {
                    continue;
                }
                BlockPos origin = join.origin();
                BlockPos wantedMarkerPos = join.candidateConnectorWorld();
                // A missing bounding box counts as an invalid placement.
                BoundingBox box = DungeonBlueprintCatalog.boundingBox(level, blueprint, origin, rotation).orElse(null);
                if (box == null
                        || !layoutAllows(definition, blueprint, box)
                        || collides(box, placed)
                        || !placementAllowed(level, definition, blueprint, origin, rotation, wantedMarkerPos.getY(), placed)) {
                    continue;
                }
                // Route depth is one more than the target's, and the endcap hallway count comes
                // from nextHallwayRequirement.
                return Optional.of(new PlacedPiece(
                        blueprint,
                        roomCode,
                        origin,
                        rotation,
                        box,
                        wantedMarkerPos,
                        nextHallwayRequirement(definition, blueprint, target),
                        target.routeDepth() + 1
                ));
            }
        }
        return Optional.empty();
    }


    /**
     * Deterministic assembly attach: each C5 or C6 target in list order, each enabled blueprint in
     * the given order.
     */
    private static Optional<PlacedPiece> attachAssemblyPartDeterministic(ServerLevel level, DungeonDefinition definition,
                                                                         List<ResourceLocation> blueprints, List<PlacedPiece> placed,
                                                                         List<OpenConnector> open, String roomCode) {
        if (blueprints.isEmpty()) {
            return Optional.empty();
        }
        // Assembly parts only attach to open C5 or C6 connectors.
        for (OpenConnector target : new ArrayList<>(open)) {
            if (!target.code().equals("C5") && !target.code().equals("C6")) {
                continue;
            }
            for (ResourceLocation blueprint : blueprints) {
                if (!definition.piece(blueprint).enabled()) continue;
                Optional<PlacedPiece> result = tryAttachDeterministic(level, definition, blueprint, roomCode, target, placed);
                if (result.isPresent()) {
                    consumeOpen(open, target);
                    return result;
                }
            }
        }
        return Optional.empty();
    }


    /**
     * Builds the blueprint list for one assembly stage and solves it. After the last stage it
     * succeeds only when no connector owned by the assembly is still open.
     */
    private static boolean solveAssemblyStages(ServerLevel level, DungeonDefinition definition, String roomCode,
                                               DungeonDefinition.AssemblyDefinition assembly,
                                               List<PlacedPiece> placed, List<OpenConnector> open,
                                               Map<ResourceLocation, Integer> blueprintUses, int stageIndex) {
        prunePhysicallyPairedOpenConnectors(definition, open);
        if (stageIndex >= assembly.stages().size()) {
            return open.stream().noneMatch(connector -> isAssemblyConnectorOwnedBy(assembly, connector));
        }
        DungeonDefinition.AssemblyStageDefinition stage = assembly.stages().get(stageIndex);
        List<ResourceLocation> remaining = new ArrayList<>();
        for (String group : stage.groups()) {
            // Groups with no requirement or no blueprints add nothing.
            int required = assembly.requiredPieces().getOrDefault(group, 0);
            List<ResourceLocation> groupBlueprints = assembly.pieces().getOrDefault(group, List.of());
            if (required <= 0 || groupBlueprints.isEmpty()) {
                continue;
            }
            // Counts the group's pieces across the whole placed list.
            int already = 0;
            for (PlacedPiece piece : placed) {
                if (groupBlueprints.contains(piece.blueprint())) {
                    already++;
                }
            }
            // Blueprints are cycled round-robin. Example: group [A, B] with 3 required and 1
            // already placed adds B, then A.
            for (int i = already; i < required; i++) {
                remaining.add(groupBlueprints.get(i % groupBlueprints.size()));
            }
        }
        return solveAssemblyStage(level, definition, roomCode, assembly, stageIndex, stage, remaining, placed, open, blueprintUses, 0);
    }


    /**
     * Backtracking placement of one stage's remaining blueprints on the stage's target connectors.
     * When the list is empty, every requireClosed code owned by the assembly must be closed before
     * moving on to the next stage.
     */
    private static boolean solveAssemblyStage(ServerLevel level, DungeonDefinition definition, String roomCode,
                                              DungeonDefinition.AssemblyDefinition assembly, int stageIndex,
                                              DungeonDefinition.AssemblyStageDefinition stage,
                                              List<ResourceLocation> remaining, List<PlacedPiece> placed,
                                              List<OpenConnector> open,
                                              Map<ResourceLocation, Integer> blueprintUses, int depth) {
        PlanningContext planning = ACTIVE_CONTEXT.get();
        if (planning != null && planning.budget().exhausted()) {
            return false;
        }

        prunePhysicallyPairedOpenConnectors(definition, open);
        if (remaining.isEmpty()) {
            for (String requiredClosed : stage.requireClosed()) {
                if (open.stream().anyMatch(connector -> connector.code().equals(requiredClosed)
                        && isAssemblyConnectorOwnedBy(assembly, connector))) {
                    return false;
                }
            }
            return solveAssemblyStages(level, definition, roomCode, assembly, placed, open, blueprintUses, stageIndex + 1);
        }
        // Cap of 96 placements within a stage.
        if (depth > 96) {
            return false;
        }

        // Targets are open connectors with a stage target code that belong to this assembly.
        List<OpenConnector> targets = open.stream()
                .filter(connector -> stage.targetConnectors().contains(connector.code()))
                .filter(connector -> isAssemblyConnectorOwnedBy(assembly, connector))
                .toList();
        if (targets.isEmpty()) {
            return false;
        }

        List<AssemblyMove> moves = new ArrayList<>();
        Set<ResourceLocation> uniqueRemaining = new LinkedHashSet<>(remaining);
        Set<String> seenMoves = new LinkedHashSet<>();
        for (OpenConnector target : targets) {
            for (ResourceLocation blueprint : uniqueRemaining) {
                DungeonDefinition.PieceDefinition policy = definition.piece(blueprint);
                if (!policy.enabled() || blueprintUses.getOrDefault(blueprint, 0) >= policy.maxUses()) {
                    continue;
                }
                List<PlacedPiece> candidates = findAssemblyCandidatesFiltered(level, definition, blueprint, roomCode,
                        target, placed, stage.pieceConnectors());
                for (PlacedPiece candidate : candidates) {
                    String key = target.worldPos().asLong() + ":" + target.code() + ":" + blueprint + ":"
                            + candidate.rotation().name() + ":" + candidate.origin().asLong() + ":" + candidate.usedMarkerPos().asLong();
                    if (!seenMoves.add(key)) continue;
                    // Each move is scored by simulating it: the pairs it closes and the stage
                    // sockets it leaves open.
                    int autoPairs = assemblyAutoPairsClosed(level, definition, open, target, candidate);
                    int stageSocketsAfter = assemblyStageSocketsRemainingAfterMove(level, definition, assembly, stage, open, target, candidate);
                    moves.add(new AssemblyMove(target, blueprint, candidate, autoPairs, stageSocketsAfter));
                }
            }
        }
        if (moves.isEmpty()) {
            return false;
        }
        // Prefer moves that close the most connector pairs, then those leaving the fewest stage sockets open.
        moves.sort(Comparator.comparingInt(AssemblyMove::autoPairsClosed).reversed()
                .thenComparingInt(AssemblyMove::stageSocketsRemaining)
                .thenComparing(move -> move.target().worldPos().asLong())
                .thenComparing(move -> move.blueprint().toString())
                .thenComparing(move -> move.piece().rotation().ordinal())
                .thenComparing(move -> move.piece().origin().asLong()));

        for (AssemblyMove move : moves) {
            List<OpenConnector> openBefore = new ArrayList<>(open);
            int placedBefore = placed.size();
            int usedBefore = blueprintUses.getOrDefault(move.blueprint(), 0);
            consumeOpen(open, move.target());
            placed.add(move.piece());
            blueprintUses.put(move.blueprint(), usedBefore + 1);
            addOpenConnectors(level, definition, move.piece(), move.piece().usedMarkerPos(), open);
            prunePhysicallyPairedOpenConnectors(definition, open);
            List<ResourceLocation> nextRemaining = new ArrayList<>(remaining);
            nextRemaining.remove(move.blueprint());
            if (solveAssemblyStage(level, definition, roomCode, assembly, stageIndex, stage, nextRemaining,
                    placed, open, blueprintUses, depth + 1)) {
                return true;
            }
            while (placed.size() > placedBefore) {
                placed.remove(placed.size() - 1);
            }
            open.clear();
            open.addAll(openBefore);
            if (usedBefore == 0) {
                blueprintUses.remove(move.blueprint());
            } else {
                blueprintUses.put(move.blueprint(), usedBefore);
            }
            if (planning != null && !planning.budget().backtrack()) {
                return false;
            }
        }
        return false;
    }


    /**
     * Simulates the move and counts the connectors that pruning removes, two per pair. Example:
     * pruning drops 4 connectors, so 2 pairs are closed.
     */
    private static int assemblyAutoPairsClosed(ServerLevel level, DungeonDefinition definition,
                                               List<OpenConnector> open, OpenConnector target, PlacedPiece candidate) {
        List<OpenConnector> simulated = new ArrayList<>(open);
        consumeOpen(simulated, target);
        addOpenConnectors(level, definition, candidate, candidate.usedMarkerPos(), simulated);
        int beforePrune = simulated.size();
        prunePhysicallyPairedOpenConnectors(definition, simulated);
        return Math.max(0, (beforePrune - simulated.size()) / 2);
    }


    /**
     * Simulates the move and counts open assembly-owned connectors whose code is any of the
     * stage's target, piece or requireClosed codes.
     */
    private static int assemblyStageSocketsRemainingAfterMove(ServerLevel level, DungeonDefinition definition,
                                                              DungeonDefinition.AssemblyDefinition assembly,
                                                              DungeonDefinition.AssemblyStageDefinition stage,
                                                              List<OpenConnector> open, OpenConnector target,
                                                              PlacedPiece candidate) {
        List<OpenConnector> simulated = new ArrayList<>(open);
        consumeOpen(simulated, target);
        addOpenConnectors(level, definition, candidate, candidate.usedMarkerPos(), simulated);
        prunePhysicallyPairedOpenConnectors(definition, simulated);
        Set<String> relevant = new LinkedHashSet<>();
        relevant.addAll(stage.targetConnectors());
        relevant.addAll(stage.pieceConnectors());
        relevant.addAll(stage.requireClosed());
        int count = 0;
        for (OpenConnector connector : simulated) {
            if (!isAssemblyConnectorOwnedBy(assembly, connector)) continue;
            if (relevant.contains(connector.code())) count++;
        }
        return count;
    }

    /**
     * One assembly placement with its two ranking scores.
     */
    private record AssemblyMove(OpenConnector target, ResourceLocation blueprint, PlacedPiece piece,
                                int autoPairsClosed, int stageSocketsRemaining) { }


    /**
     * A connector of a placed piece as seen by validatePhysicalConnectorPairs, carrying its
     * owner's allow-unmatched flag.
     */
    private record PlannedConnector(
            String code,
            BlockPos worldPos,
            Direction direction,
            ResourceLocation owner,
            boolean allowUnmatched
    ) {
    }


    /**
     * Same as tryAttachDeterministic, but only markers whose normalised code appears in
     * allowedPieceConnectors are tried; an empty list allows all markers.
     */
    private static Optional<PlacedPiece> tryAttachDeterministicWithConnectorFilter(
            ServerLevel level,
            DungeonDefinition definition,
            ResourceLocation blueprint,
            String roomCode,
            OpenConnector target,
            List<PlacedPiece> placed,
            List<String> allowedPieceConnectors
    ) {
        for (Rotation rotation : ROTATIONS) {
            List<DungeonBlueprintCatalog.ConnectionMarker> markers = DungeonBlueprintCatalog.connectionMarkers(level, blueprint, BlockPos.ZERO, rotation);
            for (DungeonBlueprintCatalog.ConnectionMarker marker : markers) {
                PlanningContext planning = ACTIVE_CONTEXT.get();
                if (planning != null && !planning.budget().visitNode()) {
                    return Optional.empty();
                }

                String markerCode = DungeonDefinition.normalizeConnectorCode(marker.code());
                if (!allowedPieceConnectors.isEmpty()
                        && !allowedPieceConnectors.contains(markerCode)) {
                    continue;
                }
                if (!connects(definition, target.code(), markerCode)) {
                    continue;
                }

                ExactConnectorJoin join = exactConnectorJoin(target, marker);
                if (!join.isExact()) {
                    continue;
                }

                BlockPos origin = join.origin();
                BlockPos wantedMarkerPos = join.candidateConnectorWorld();
                BoundingBox box = DungeonBlueprintCatalog.boundingBox(level, blueprint, origin, rotation).orElse(null);
                if (box == null || !layoutAllows(definition, blueprint, box) || collides(box, placed)) {
                    continue;
                }
                if (!placementAllowed(level, definition, blueprint, origin, rotation, wantedMarkerPos.getY(), placed)) {
                    continue;
                }

                return Optional.of(new PlacedPiece(blueprint, roomCode, origin, rotation, box, wantedMarkerPos, nextHallwayRequirement(definition, blueprint, target), target.routeDepth() + 1));
            }
        }
        return Optional.empty();
    }

    /**
     * Builds the set of assembly blueprints on each call and checks the connector's owner against
     * it.
     */
    private static boolean isAssemblyConnectorOwnedBy(
            DungeonDefinition.AssemblyDefinition assembly,
            OpenConnector connector
    ) {
        Set<ResourceLocation> owned = new LinkedHashSet<>();
        if (assembly.root() != null) {
            owned.add(assembly.root());
        }
        for (List<ResourceLocation> group : assembly.pieces().values()) {
            owned.addAll(group);
        }
        return owned.contains(connector.owner());
    }

    /**
     * Backtracking placement of an assembly's remaining blueprints on open C5, C6 or C7
     * connectors. It succeeds when none of those codes is left open.
     */
    private static boolean solveAssembly(ServerLevel level, DungeonDefinition definition, String roomCode, List<ResourceLocation> remaining, List<PlacedPiece> placed, List<OpenConnector> open, Map<ResourceLocation, Integer> blueprintUses, int depth) {
        PlanningContext planning = ACTIVE_CONTEXT.get();
        if (planning != null && planning.budget().exhausted()) {
            return false;
        }

        prunePhysicallyPairedOpenConnectors(definition, open);

        if (remaining.isEmpty()) {
            return open.stream().noneMatch(connector -> isAssemblyConnector(connector.code()));
        }
        if (depth > 64) {
            return false;
        }

        List<OpenConnector> targets = open.stream()
                .filter(connector -> isAssemblyConnector(connector.code()))
                .toList();
        if (targets.isEmpty()) {
            return false;
        }

        for (OpenConnector target : targets) {
            for (int i = 0; i < remaining.size(); i++) {
                ResourceLocation blueprint = remaining.get(i);
                DungeonDefinition.PieceDefinition policy = definition.piece(blueprint);
                if (!policy.enabled() || blueprintUses.getOrDefault(blueprint, 0) >= policy.maxUses()) {
                    continue;
                }

                List<PlacedPiece> candidates = findAssemblyCandidates(level, definition, blueprint, roomCode, target, placed);
                if (candidates.isEmpty()) {
                    continue;
                }

                for (PlacedPiece value : candidates) {
                    List<OpenConnector> openBefore = new ArrayList<>(open);
                    int placedBefore = placed.size();
                    int usedBefore = blueprintUses.getOrDefault(blueprint, 0);

                    consumeOpen(open, target);
                    placed.add(value);
                    blueprintUses.put(blueprint, usedBefore + 1);
                    addOpenConnectors(level, definition, value, value.usedMarkerPos(), open);
                    prunePhysicallyPairedOpenConnectors(definition, open);

                    List<ResourceLocation> nextRemaining = new ArrayList<>(remaining);
                    // Removes by index, dropping exactly the blueprint just tried.
                    nextRemaining.remove(i);
                    if (solveAssembly(level, definition, roomCode, nextRemaining, placed, open, blueprintUses, depth + 1)) {
                        return true;
                    }

                    // Roll back this candidate before trying the next one
                    while (placed.size() > placedBefore) {
                        placed.remove(placed.size() - 1);
                    }
                    open.clear();
                    open.addAll(openBefore);
                    if (usedBefore == 0) {
                        blueprintUses.remove(blueprint);
                    } else {
                        blueprintUses.put(blueprint, usedBefore);
                    }
                    if (planning != null && !planning.budget().backtrack()) {
                        return false;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns every valid placement, not just the first: all rotations and allowed markers,
     * deduplicated by rotation, origin and joining marker position. When the budget refuses, the
     * placements found so far are returned.
     */
    private static List<PlacedPiece> findAssemblyCandidatesFiltered(
            ServerLevel level,
            DungeonDefinition definition,
            ResourceLocation blueprint,
            String roomCode,
            OpenConnector target,
            List<PlacedPiece> placed,
            List<String> allowedPieceConnectors
    ) {
        List<PlacedPiece> results = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();

        for (Rotation rotation : ROTATIONS) {
            List<DungeonBlueprintCatalog.ConnectionMarker> markers = DungeonBlueprintCatalog.connectionMarkers(level, blueprint, BlockPos.ZERO, rotation);
            for (DungeonBlueprintCatalog.ConnectionMarker marker : markers) {
                PlanningContext planning = ACTIVE_CONTEXT.get();
                if (planning != null && !planning.budget().visitNode()) {
                    return results;
                }

                String markerCode = DungeonDefinition.normalizeConnectorCode(marker.code());
                if (!allowedPieceConnectors.isEmpty()
                        && !allowedPieceConnectors.contains(markerCode)) {
                    continue;
                }
                if (!connects(definition, target.code(), markerCode)) {
                    continue;
                }

                ExactConnectorJoin join = exactConnectorJoin(target, marker);
                if (!join.isExact()) {
                    continue;
                }

                BlockPos origin = join.origin();
                BlockPos wantedMarkerPos = join.candidateConnectorWorld();
                BoundingBox box = DungeonBlueprintCatalog.boundingBox(level, blueprint, origin, rotation).orElse(null);
                if (box == null || !layoutAllows(definition, blueprint, box) || collides(box, placed)) {
                    continue;
                }
                if (!placementAllowed(level, definition, blueprint, origin, rotation, wantedMarkerPos.getY(), placed)) {
                    continue;
                }

                String key = rotation.name() + ":" + origin.asLong() + ":" + wantedMarkerPos.asLong();
                if (!seen.add(key)) {
                    continue;
                }
                results.add(new PlacedPiece(blueprint, roomCode, origin, rotation, box, wantedMarkerPos, nextHallwayRequirement(definition, blueprint, target), target.routeDepth() + 1));
            }
        }

        return results;
    }

    /**
     * Like the filtered variant, but it tries all markers and does not charge the planning budget.
     */
    private static List<PlacedPiece> findAssemblyCandidates(ServerLevel level, DungeonDefinition definition, ResourceLocation blueprint, String roomCode, OpenConnector target, List<PlacedPiece> placed) {
        List<PlacedPiece> results = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (Rotation rotation : ROTATIONS) {
            List<DungeonBlueprintCatalog.ConnectionMarker> markers = DungeonBlueprintCatalog.connectionMarkers(level, blueprint, BlockPos.ZERO, rotation);
            for (DungeonBlueprintCatalog.ConnectionMarker marker : markers) {
                String markerCode = DungeonDefinition.normalizeConnectorCode(marker.code());
                if (!connects(definition, target.code(), markerCode)) {
                    continue;
                }

                ExactConnectorJoin join = exactConnectorJoin(target, marker);
                if (!join.isExact()) {
                    continue;
                }

                BlockPos origin = join.origin();
                BlockPos wantedMarkerPos = join.candidateConnectorWorld();
                BoundingBox box = DungeonBlueprintCatalog.boundingBox(level, blueprint, origin, rotation).orElse(null);
                if (box == null || !layoutAllows(definition, blueprint, box) || collides(box, placed)) {
                    continue;
                }
                if (!placementAllowed(level, definition, blueprint, origin, rotation, wantedMarkerPos.getY(), placed)) {
                    continue;
                }

                String key = rotation.name() + ":" + origin.asLong() + ":" + wantedMarkerPos.asLong();
                if (!seen.add(key)) {
                    continue;
                }

                results.add(new PlacedPiece(blueprint, roomCode, origin, rotation, box, wantedMarkerPos, nextHallwayRequirement(definition, blueprint, target), target.routeDepth() + 1));
            }
        }
        return results;
    }

    /**
     * Literal codes that solveAssembly treats as assembly connectors.
     */
    private static boolean isAssemblyConnector(String code) {
        return code.equals("C5")
                || code.equals("C6")
                || code.equals("C7");
    }

    /**
     * Collects every enabled connector on every placed piece. It then reports each connector on a
     * piece that disallows unmatched connectors and that has no compatible connector directly
     * facing it. Comparing all pairs makes this quadratic in the number of connectors.
     */
    private static List<String> validatePhysicalConnectorPairs(
            ServerLevel level,
            DungeonDefinition definition,
            List<PlacedPiece> placed
    ) {
        List<PlannedConnector> connectors = new ArrayList<>();
        for (PlacedPiece piece : placed) {
            DungeonDefinition.PieceDefinition policy = definition.piece(piece.blueprint());
            for (DungeonBlueprintCatalog.ConnectionMarker marker : DungeonBlueprintCatalog.connectionMarkers(level, piece.blueprint(), piece.origin(), piece.rotation())) {
                String code = DungeonDefinition.normalizeConnectorCode(marker.code());
                DungeonDefinition.ConnectorDefinition connectorDefinition = definition.connectors().get(code);
                if (connectorDefinition == null || !connectorDefinition.enabled()) {
                    continue;
                }
                connectors.add(new PlannedConnector(
                        code,
                        marker.worldPos(),
                        marker.direction(),
                        piece.blueprint(),
                        policy.allowUnmatchedConnectors()
                ));
            }
        }

        List<String> errors = new ArrayList<>();
        for (PlannedConnector connector : connectors) {
            if (connector.allowUnmatched()) {
                continue;
            }

            boolean paired = connectors.stream().anyMatch(other ->
                    other != connector
                            && connectorFacesTouch(connector.worldPos(), connector.direction(), other.worldPos(), other.direction())
                            && connects(definition, connector.code(), other.code())
            );

            if (!paired) {
                errors.add("Unmatched physical connector " + connector.code()
                        + " on " + connector.owner()
                        + " at " + connector.worldPos().toShortString());
            }
        }
        return errors;
    }

    /**
     * Random attach used by ordinary growth: rotations and markers are shuffled, and the first
     * valid placement wins.
     */
    private static Optional<PlacedPiece> tryAttach(ServerLevel level, DungeonDefinition definition, ResourceLocation blueprint, String roomCode, OpenConnector target, List<PlacedPiece> placed, RandomSource random) {
        List<Rotation> rotations = new ArrayList<>(List.of(ROTATIONS));
        shuffle(rotations, random);
        for (Rotation rotation : rotations) {
            List<DungeonBlueprintCatalog.ConnectionMarker> markers = DungeonBlueprintCatalog.connectionMarkers(level, blueprint, BlockPos.ZERO, rotation);
            List<DungeonBlueprintCatalog.ConnectionMarker> shuffledMarkers = shuffledCopy(markers, random);
            for (DungeonBlueprintCatalog.ConnectionMarker marker : shuffledMarkers) {
                PlanningContext planning = ACTIVE_CONTEXT.get();
                if (planning != null && !planning.budget().visitNode()) {
                    return Optional.empty();
                }

                if (!connects(definition, target.code(), marker.code())) {
                    continue;
                }

                ExactConnectorJoin join = exactConnectorJoin(target, marker);
                if (!join.isExact()) {
                    continue;
                }

                BlockPos origin = join.origin();
                BlockPos wantedMarkerPos = join.candidateConnectorWorld();
                BoundingBox box = DungeonBlueprintCatalog.boundingBox(level, blueprint, origin, rotation).orElse(null);
                if (box == null || !layoutAllows(definition, blueprint, box) || collides(box, placed)) {
                    continue;
                }
                if (!placementAllowed(level, definition, blueprint, origin, rotation, wantedMarkerPos.getY(), placed)) {
                    continue;
                }

                return Optional.of(new PlacedPiece(blueprint, roomCode, origin, rotation, box, wantedMarkerPos, nextHallwayRequirement(definition, blueprint, target), target.routeDepth() + 1));
            }
        }
        return Optional.empty();
    }

    /**
     * Hallways owed by a new piece's exits. A hallway lowers the target's count by one, and a door
     * raises it to at least max(1, minHallwaysBeforeEndcap). Example: a target owing 2 and a
     * hallway piece give 1; a door with minHallwaysBeforeEndcap 3 gives at least 3.
     */
    private static int nextHallwayRequirement(DungeonDefinition definition, ResourceLocation blueprint, OpenConnector target) {
        DungeonDefinition.PieceDefinition policy = definition.piece(blueprint);
        int remaining = target == null ? 0 : target.endcapHallwaysRemaining();
        if (policy.hallway() && remaining > 0) {
            remaining--;
        }
        if (policy.door()) {
            remaining = Math.max(remaining, Math.max(1, policy.minHallwaysBeforeEndcap()));
        }
        return remaining;
    }

    /**
     * Only floor transitions are limited, and only with a context: another one is allowed while
     * fewer than the plan's required count are placed. Every other piece passes.
     */
    private static boolean placementAllowed(
            ServerLevel level,
            DungeonDefinition definition,
            ResourceLocation blueprint,
            BlockPos origin,
            Rotation rotation,
            int anchorY,
            List<PlacedPiece> placed
    ) {
        PlanningContext planning = ACTIVE_CONTEXT.get();
        if (planning == null) {
            return true;
        }

        DungeonDefinition.PieceDefinition policy = definition.piece(blueprint);
        if (!policy.floorTransition()) {
            return true;
        }

        int alreadyPlaced = countFloorTransitions(definition, placed);
        return alreadyPlaced < planning.floorPlan().requiredTransitions();
    }

    /**
     * Counts the pieces whose policy marks them as floor transitions.
     */
    private static int countFloorTransitions(DungeonDefinition definition, List<PlacedPiece> placed) {
        int count = 0;
        for (PlacedPiece piece : placed) {
            if (definition.piece(piece.blueprint()).floorTransition()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Adds floor transitions until the plan's count is reached, growing the frontier as needed for
     * each one. It fails when the count is already exceeded or when no candidate can be placed.
     */
    private static boolean satisfyFloorTransitionCount(
            ServerLevel level,
            DungeonDefinition definition,
            List<PlacedPiece> placed,
            List<OpenConnector> open,
            Map<String, Integer> roomUses,
            Map<ResourceLocation, Integer> blueprintUses,
            RandomSource random,
            BlockPos start,
            List<String> notes
    ) {
        PlanningContext planning = ACTIVE_CONTEXT.get();
        if (planning == null) {
            return true;
        }

        int target = planning.floorPlan().requiredTransitions();
        int current = countFloorTransitions(definition, placed);
        if (current > target) {
            notes.add("WARNING: layout already contains " + current
                    + " stair transitions but selected floors require " + target + ".");
            return false;
        }

        // Loop cap of 32 per missing transition, and at least 32. Example: 3 missing give 96.
        int safety = Math.max(32, (target - current) * 32);
        while (current < target
                && safety-- > 0
                && underGlobalPieceCeiling(definition, placed)) {
            List<DungeonDefinition.PieceDefinition> candidates = definition.pieces().values().stream()
                    .filter(DungeonDefinition.PieceDefinition::enabled)
                    .filter(DungeonDefinition.PieceDefinition::floorTransition)
                    .filter(policy -> blueprintUses.getOrDefault(policy.id(), 0) < policy.maxUses())
                    .filter(policy -> {
                        DungeonDefinition.RoomDefinition owner = findRoomForBlueprint(definition, policy.id());
                        return owner != null && owner.enabled() && owner.type().equals("single");
                    })
                    .toList();

            if (candidates.isEmpty()) {
                break;
            }

            boolean placedTransition = false;
            for (DungeonDefinition.PieceDefinition policy
                    : shuffledCopy(candidates, random)) {
                DungeonDefinition.RoomDefinition owner = findRoomForBlueprint(definition, policy.id());
                if (owner == null) {
                    continue;
                }

                resetDecisionBudget();
                if (attachRequiredBlueprintGrowing(
                        level,
                        definition,
                        owner,
                        policy.id(),
                        placed,
                        open,
                        roomUses,
                        blueprintUses,
                        random,
                        start,
                        notes
                )) {
                    current++;
                    placedTransition = true;
                    notes.add("Floor transition " + current + "/" + target + ": " + policy.id());
                    break;
                }
            }

            if (!placedTransition) {
                break;
            }
        }

        if (current != target) {
            notes.add("Required floor transitions not satisfied: " + current + "/" + target);
            return false;
        }

        return true;
    }

    /**
     * Both codes are normalised, and both connectors must be defined, enabled and list each other.
     * Example: if C1 lists C2 but C2 does not list C1, they do not connect.
     */
    private static boolean connects(DungeonDefinition definition, String leftCode, String rightCode) {
        String left = DungeonDefinition.normalizeConnectorCode(leftCode);
        String right = DungeonDefinition.normalizeConnectorCode(rightCode);
        DungeonDefinition.ConnectorDefinition leftDef = definition.connectors().get(left);
        DungeonDefinition.ConnectorDefinition rightDef = definition.connectors().get(right);
        if (leftDef == null || rightDef == null || !leftDef.enabled() || !rightDef.enabled()) {
            return false;
        }
        return leftDef.connectsTo().contains(right) && rightDef.connectsTo().contains(left);
    }

    // Computes the origin that places the candidate marker directly in front of the target connector;
    // only horizontal, opposite-facing connectors can join.
    private static ExactConnectorJoin exactConnectorJoin(
            OpenConnector target,
            DungeonBlueprintCatalog.ConnectionMarker rotatedCandidateMarker
    ) {
        // Example: a target at (10,64,5) facing east and a rotated marker at (0,1,3) facing west.
        // The marker must sit at (11,64,5), so the origin is (11,63,2).
        Direction targetFace = target.direction();
        Direction candidateFace = rotatedCandidateMarker.direction();

        if (targetFace.getAxis().isVertical() || candidateFace.getAxis().isVertical()) {
            return ExactConnectorJoin.invalid();
        }

        // The candidate marker must face back toward the target.
        if (candidateFace != targetFace.getOpposite()) {
            return ExactConnectorJoin.invalid();
        }

        BlockPos targetPos = target.worldPos();
        BlockPos candidateWorld = targetPos.relative(targetFace);
        BlockPos localRotatedMarker = rotatedCandidateMarker.worldPos();
        BlockPos origin = new BlockPos(
                candidateWorld.getX() - localRotatedMarker.getX(),
                candidateWorld.getY() - localRotatedMarker.getY(),
                candidateWorld.getZ() - localRotatedMarker.getZ()
        );
        // The marker's world position is recomputed from the origin and checked again with
        // connectorFacesTouch before the join is accepted.
        BlockPos resolvedCandidate = localRotatedMarker.offset(origin);
        boolean exact = resolvedCandidate.equals(candidateWorld)
                && connectorFacesTouch(targetPos, targetFace, resolvedCandidate, candidateFace);
        return new ExactConnectorJoin(origin, resolvedCandidate, exact);
    }


    /**
     * Uses the spatial index when placed is a TrackedPieceList, and scans the whole list
     * otherwise.
     */
    private static boolean collides(BoundingBox candidate, List<PlacedPiece> placed) {
        Iterable<PlacedPiece> candidates = placed instanceof TrackedPieceList tracked
            ? tracked.near(candidate)
            : placed;
        for (PlacedPiece existing : candidates) {
            BoundingBox other = existing.box();

            // Overlap per axis in blocks, zero or negative when the boxes are apart. Example: x
            // ranges 0..10 and 10..20 overlap by 1.
            int overlapX = Math.min(candidate.maxX(), other.maxX())
                - Math.max(candidate.minX(), other.minX())
                + 1;
            int overlapY = Math.min(candidate.maxY(), other.maxY())
                - Math.max(candidate.minY(), other.minY())
                + 1;
            int overlapZ = Math.min(candidate.maxZ(), other.maxZ())
                - Math.max(candidate.minZ(), other.minZ())
                + 1;

            // Pieces may share a one-block wall; a deeper overlap on every axis
            // counts as a collision.
            if (overlapX > 1 && overlapY > 1 && overlapZ > 1) {
                return true;
            }
        }

        return false;
    }


    /**
     * Small spatial index for collision checks during backtracking.
     * The source list remains authoritative; the index is rebuilt whenever the
     * list's modification count changes, so backtracking never has to
     * invalidate entries manually.
     */
    private static final class CollisionIndex {
        private static final int CELL_SHIFT = 5; // 32-block cells.
        /**
         * One bucket per 32-block cell. A piece spanning several cells sits in each of them.
         */
        private final Map<Cell, List<PlacedPiece>> cells = new HashMap<>();
        /**
         * Starts at a value a new list's modCount does not hold, so the first query builds the
         * index.
         */
        private int indexedVersion = Integer.MIN_VALUE;

        Iterable<PlacedPiece> near(TrackedPieceList pieces, int version, BoundingBox candidate) {
            if (indexedVersion != version) {
                rebuild(pieces, version);
            }
            // The HashSet removes pieces found in several cells. Its order is undefined, which
            // does not matter because collides only asks whether any piece overlaps.
            Set<PlacedPiece> result = new HashSet<>();
            // The arithmetic shift floors negative coordinates too: -1 >> 5 is -1 and 31 >> 5 is
            // 0.
            for (int x = candidate.minX() >> CELL_SHIFT; x <= candidate.maxX() >> CELL_SHIFT; x++)
                for (int y = candidate.minY() >> CELL_SHIFT; y <= candidate.maxY() >> CELL_SHIFT; y++)
                    for (int z = candidate.minZ() >> CELL_SHIFT; z <= candidate.maxZ() >> CELL_SHIFT; z++) {
                        List<PlacedPiece> bucket = cells.get(new Cell(x, y, z));
                        if (bucket != null) result.addAll(bucket);
                    }
            return result;
        }

        /**
         * Rebuilds from scratch; the cost grows with the number of pieces and the cells they
         * cover.
         */
        private void rebuild(List<PlacedPiece> pieces, int version) {
            cells.clear();
            for (PlacedPiece piece : pieces) {
                BoundingBox box = piece.box();
                for (int x = box.minX() >> CELL_SHIFT; x <= box.maxX() >> CELL_SHIFT; x++)
                    for (int y = box.minY() >> CELL_SHIFT; y <= box.maxY() >> CELL_SHIFT; y++)
                        for (int z = box.minZ() >> CELL_SHIFT; z <= box.maxZ() >> CELL_SHIFT; z++)
                            cells.computeIfAbsent(new Cell(x, y, z), ignored -> new ArrayList<>()).add(piece);
            }
            indexedVersion = version;
        }

        private record Cell(int x, int y, int z) {}
    }

    /**
     * Zone rule. Freeform allows everything. Contained requires the box to lie inside one of the
     * piece's zones, or inside any zone when the piece lists none. Other modes constrain only
     * pieces that list zones. Zones are offsets from the context's layout origin.
     */
    private static boolean layoutAllows(
        DungeonDefinition definition,
        ResourceLocation blueprint,
        BoundingBox candidate
    ) {
        DungeonDefinition.LayoutDefinition layout = definition.layout();

        if (layout.mode().equals("freeform")) {
            return true;
        }

        DungeonDefinition.PieceDefinition policy =
                definition.piece(blueprint);

        List<String> requiredZones;

        if (layout.mode().equals("contained")) {
            requiredZones = policy.zones().isEmpty()
                    ? new ArrayList<>(layout.zones().keySet())
                    : policy.zones();
        } else {
            if (policy.zones().isEmpty()) {
                return true;
            }

            requiredZones = policy.zones();
        }

        PlanningContext context =
                ACTIVE_CONTEXT.get();

        if (context == null) {
            // Without a context there is no origin, so a zone-constrained piece is refused.
            return false;
        }

        for (String zoneId : requiredZones) {
            DungeonDefinition.ZoneDefinition zone =
                    layout.zones().get(zoneId);

            if (zone == null) {
                // Unknown zone ids are skipped.
                continue;
            }

            BlockPos origin =
                    context.layoutOrigin();

            // Example: origin (100,64,100) with zone min (0,0,0) and max (31,15,31) allows boxes
            // within x 100..131, y 64..79 and z 100..131.
            int minX = origin.getX() + zone.min().x();
            int minY = origin.getY() + zone.min().y();
            int minZ = origin.getZ() + zone.min().z();

            int maxX = origin.getX() + zone.max().x();
            int maxY = origin.getY() + zone.max().y();
            int maxZ = origin.getZ() + zone.max().z();

            boolean inside =
                    candidate.minX() >= minX
                 && candidate.maxX() <= maxX
                 && candidate.minY() >= minY
                 && candidate.maxY() <= maxY
                 && candidate.minZ() >= minZ
                 && candidate.maxZ() <= maxZ;

            if (inside) {
                return true;
            }
        }

        return false;
    }

    /**
     * Opens every enabled connector of a placed piece except the one at consumedWorldPos. Each new
     * connector gets the piece's route depth and the number of endcap hallways its exit owes.
     */
    private static void addOpenConnectors(
            ServerLevel level,
            DungeonDefinition definition,
            PlacedPiece piece,
        BlockPos consumedWorldPos,
        List<OpenConnector> open
    ) {
        List<DungeonBlueprintCatalog.ConnectionMarker> pieceConnectors = DungeonBlueprintCatalog.connectionMarkers(
                level,
                piece.blueprint(),
                piece.origin(),
                piece.rotation()
        );
        // Counts all growth markers, the entrance included; more than two make the piece a
        // junction.
        long growthSockets = pieceConnectors.stream()
                .map(marker -> DungeonDefinition.normalizeConnectorCode(marker.code()))
                .filter(definition.generation().growthConnectors()::contains)
                .count();
        int branchEndcapRequirement = piece.endcapHallwaysRemaining();
        if (growthSockets > 2) {
            // Example: a piece with three growth markers that owes 0, with
            // junctionBranchMinHallways 2, makes each exit owe 2 hallways.
            branchEndcapRequirement = Math.max(
                    branchEndcapRequirement,
                    definition.generation().junctionBranchMinHallways()
            );
        }

        for (DungeonBlueprintCatalog.ConnectionMarker marker : pieceConnectors) {
            String code = DungeonDefinition.normalizeConnectorCode(marker.code());
            DungeonDefinition.ConnectorDefinition connectorDefinition = definition.connectors().get(code);
            if (connectorDefinition == null || !connectorDefinition.enabled()) {
                continue;
            }

            // The consumed connector is the piece's entrance, not an exit;
            // skip exactly that position.
            if (consumedWorldPos != null && marker.worldPos().equals(consumedWorldPos)) {
                continue;
            }

            OpenConnector value = new OpenConnector(
                    code,
                    marker.worldPos(),
                    marker.direction(),
                    piece.blueprint(),
                    marker.worldPos(),
                    branchEndcapRequirement,
                    piece.routeDepth()
            );

            // A connector already open at the same position with the same code is not added twice.
            boolean exists = open.stream()
                    .anyMatch(existing ->
                            existing.worldPos().equals(value.worldPos())
                                    && existing.code().equals(value.code())
                    );

            if (!exists) {
                open.add(value);
            }
        }
    }

    /**
     * True for blocks at the same height that are exactly one block apart along x or z.
     */
    private static boolean horizontallyFaceAdjacent(BlockPos left, BlockPos right) {
        if (left.getY() != right.getY()) {
            return false;
        }

        int dx = Math.abs(left.getX() - right.getX());
        int dz = Math.abs(left.getZ() - right.getZ());

        return dx + dz == 1;
    }

    /**
     * True when both faces are horizontal and opposite, and the right block is the block in front
     * of the left. Example: left at (0,64,0) facing east and right at (1,64,0) facing west.
     */
    private static boolean connectorFacesTouch(
            BlockPos left,
            Direction leftFace,
            BlockPos right,
            Direction rightFace
    ) {
        if (leftFace.getAxis().isVertical() || rightFace.getAxis().isVertical()) {
            return false;
        }

        return leftFace.getOpposite() == rightFace
                && left.relative(leftFace).equals(right);
    }

    /**
     * Removes connectors that face a compatible partner. Pairing is greedy in list order, each
     * connector joins at most one pair, and the survivors keep their order.
     */
    private static void prunePhysicallyPairedOpenConnectors(
            DungeonDefinition definition,
            List<OpenConnector> open
    ) {
        Set<Integer> paired = new LinkedHashSet<>();

        for (int i = 0; i < open.size(); i++) {
            if (paired.contains(i)) {
                continue;
            }

            OpenConnector left = open.get(i);
            for (int j = i + 1; j < open.size(); j++) {
                if (paired.contains(j)) {
                    continue;
                }

                OpenConnector right = open.get(j);
                if (!connectorFacesTouch(
                        left.worldPos(),
                        left.direction(),
                        right.worldPos(),
                        right.direction()
                ) || !connects(definition, left.code(), right.code())) {
                    continue;
                }

                paired.add(i);
                paired.add(j);
                break;
            }
        }

        if (paired.isEmpty()) {
            return;
        }

        List<OpenConnector> kept = new ArrayList<>(open.size() - paired.size());
        for (int i = 0; i < open.size(); i++) {
            if (!paired.contains(i)) {
                kept.add(open.get(i));
            }
        }
        open.clear();
        open.addAll(kept);
    }

    /**
     * Removes the target itself and any other entry with the same position and code.
     */
    private static void consumeOpen(List<OpenConnector> open, OpenConnector target) {
        open.removeIf(value -> value == target
                || (value.worldPos().equals(target.worldPos()) && value.code().equals(target.code())));
    }

    /**
     * Replaces every marker block inside any piece box with air, using flag 3 for neighbour and
     * client updates. A position shared by overlapping boxes is checked once.
     */
    private static int removeTechnicalMarkersAfterValidation(ServerLevel level, List<PlacedPiece> placed) {
        Set<BlockPos> visited = new LinkedHashSet<>();
        int removed = 0;

        for (PlacedPiece piece : placed) {
            BoundingBox box = piece.box();
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    for (int x = box.minX(); x <= box.maxX(); x++) {
                        BlockPos pos = new BlockPos(x, y, z);
                        if (!visited.add(pos)) {
                            continue;
                        }

                        if (level.getBlockState(pos).getBlock() instanceof DungeonMarkerBlock) {
                            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                            removed++;
                        }
                    }
                }
            }
        }

        return removed;
    }

    /**
     * No mirroring, the piece's rotation, and entities included.
     */
    private static StructurePlaceSettings settings(Rotation rotation) {
        return new StructurePlaceSettings()
                .setMirror(Mirror.NONE)
                .setRotation(rotation)
                .setIgnoreEntities(false);
    }

    /**
     * Returns a shuffled copy; the source list is not changed.
     */
    private static <T> List<T> shuffledCopy(List<T> source, RandomSource random) {
        List<T> copy = new ArrayList<>(source);
        shuffle(copy, random);
        return copy;
    }

    // In-place Fisher-Yates shuffle driven by the given random source.
    private static <T> void shuffle(List<T> list, RandomSource random) {
        // Each step draws one number, so a list of n elements advances the random stream by n - 1
        // draws.
        for (int i = list.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            T tmp = list.get(i);
            list.set(i, list.get(j));
            list.set(j, tmp);
        }
    }

    /**
     * Per-attempt planning state shared through ACTIVE_CONTEXT.
     */
    private record PlanningContext(
            FloorPlan floorPlan,
            SearchBudget budget,
            EndFrontierReservation endFrontier,
            BlockPos layoutOrigin,
            int initialBranchHallways
    ) {
        /**
         * Uses a fresh flag that nobody sets, so only the budget and the deadline can stop the
         * search.
         */
        static PlanningContext create(DungeonDefinition definition, BlockPos start, long seed) {
            return create(definition, start, seed, new AtomicBoolean(false));
        }

        static PlanningContext create(
                DungeonDefinition definition,
                BlockPos start,
                long seed,
                AtomicBoolean cancelled
        ) {
            DungeonDefinition.GenerationSettings settings = definition.generation();
            // A random separate from the layout random and seeded from the attempt seed, so the
            // floor count and trunk length are fixed for a given seed.
            RandomSource random = RandomSource.create(seed ^ 0x4D595DF4D0F33173L);
            int floorCount = settings.minFloors();

            if (settings.maxFloors() > settings.minFloors()) {
                // Example: minFloors 1 and maxFloors 3 give 1, 2 or 3 floors.
                floorCount += random.nextInt(settings.maxFloors()
                        - settings.minFloors()
                        + 1);
            }

            int initialBranchHallways = settings.initialBranchMinHallways();
            if (settings.initialBranchMaxHallways() > settings.initialBranchMinHallways()) {
                // The trunk length is drawn the same way, between initialBranchMinHallways and
                // initialBranchMaxHallways inclusive.
                initialBranchHallways += random.nextInt(settings.initialBranchMaxHallways()
                        - settings.initialBranchMinHallways()
                        + 1);
            }

            // The search gives up 15 seconds after planning starts.
            return new PlanningContext(
                    new FloorPlan(Math.max(1, floorCount)),
                    new SearchBudget(
                            settings.maxSearchNodes(),
                            settings.maxBacktracks(),
                            System.nanoTime() + MAX_LAYOUT_ATTEMPT_NANOS,
                            cancelled
                    ),
                    new EndFrontierReservation(),
                    start.immutable(),
                    initialBranchHallways
            );
        }
    }

    /**
     * Holds at most one reserved connector position for the end path, and whether ordinary growth
     * must avoid it.
     */
    private static final class EndFrontierReservation {
        private BlockPos position;
        private boolean protectedForOrdinaryGrowth;

        void refresh(
                DungeonDefinition definition,
                List<OpenConnector> open,
                BlockPos start,
                boolean enabled,
                Set<String> compatibleTargetCodes
        ) {
            if (!enabled) {
                position = null;
                protectedForOrdinaryGrowth = false;
                return;
            }
            // Picks the deepest open growth connector with a compatible code at or beyond
            // endPathMinDepth, and the farthest from start on a tie.
            OpenConnector best = open.stream()
                    .filter(connector -> definition.generation().growthConnectors().contains(connector.code()))
                    .filter(connector -> compatibleTargetCodes.contains(DungeonDefinition.normalizeConnectorCode(connector.code())))
                    .filter(connector -> connector.routeDepth() >= definition.generation().endPathMinDepth())
                    .max(outwardConnectorComparator(start))
                    .orElse(null);
            position = best == null ? null : best.worldPos();
            protectedForOrdinaryGrowth = best != null;
        }

        boolean protects(OpenConnector connector) {
            return protectedForOrdinaryGrowth
                    && position != null
                    && position.equals(connector.worldPos());
        }

        /**
         * Stops protecting the connector but keeps its position, so present() stays true and the
         * end path can lock onto it.
         */
        BlockPos release() {
            protectedForOrdinaryGrowth = false;
            return position;
        }

        boolean present() {
            return position != null;
        }
    }

    /**
     * Floor count of at least 1. The transitions needed are the floors minus one; for example, 3
     * floors need 2.
     */
    private static final class FloorPlan {
        private final int floorCount;

        private FloorPlan(int floorCount) {
            this.floorCount = Math.max(1, floorCount);
        }

        int floorCount() { return floorCount; }
        int requiredTransitions() { return Math.max(0, floorCount - 1); }
    }

    /**
     * Per-decision node and backtrack limits, plus a deadline and a cancellation flag. The totals
     * count across decisions for the summary.
     */
    private static final class SearchBudget {
        private final int maxNodes;
        private final int maxBacktracks;
        private long totalNodes;
        private long totalBacktracks;
        private int decisionNodes;
        private int decisionBacktracks;
        private boolean exhausted;
        private boolean timedOut;
        private final long deadlineNanos;
        private final AtomicBoolean cancelled;

        SearchBudget(int maxNodes, int maxBacktracks, long deadlineNanos, AtomicBoolean cancelled) {
            // At least 100 nodes per decision. A negative backtrack limit becomes 0, which lets
            // the first backtrack exhaust the budget.
            this.maxNodes = Math.max(100, maxNodes);
            this.maxBacktracks = Math.max(0, maxBacktracks);
            this.deadlineNanos = deadlineNanos;
            this.cancelled = cancelled;
            beginDecision();
        }

        void beginDecision() {
            decisionNodes = 0;
            decisionBacktracks = 0;
            exhausted = false;
        }

        /**
         * Charges one node. Returns false once over the limit, after the deadline, or when
         * cancelled or interrupted.
         */
        boolean visitNode() {
            if (deadlineReached()) {
                return false;
            }
            if (exhausted) {
                return false;
            }

            decisionNodes++;
            totalNodes++;
            // Example: with a limit of 100, the 101st node exhausts the decision.
            if (decisionNodes > maxNodes) {
                exhausted = true;
            }

            return !exhausted;
        }

        /**
         * Works like visitNode for backtracks; with a limit of 0, the first backtrack exhausts the
         * budget.
         */
        boolean backtrack() {
            if (deadlineReached()) {
                return false;
            }
            if (exhausted) {
                return false;
            }

            decisionBacktracks++;
            totalBacktracks++;
            if (decisionBacktracks > maxBacktracks) {
                exhausted = true;
            }

            return !exhausted;
        }

        /**
         * Reflects only the most recent visitNode or backtrack; it does not check the deadline
         * itself.
         */
        boolean exhausted() { return exhausted; }

        boolean timedOut() { return timedOut; }

        private boolean deadlineReached() {
            // Cancellation and a thread interrupt exhaust the budget without marking a timeout.
            if (cancelled.get() || Thread.currentThread().isInterrupted()) {
                exhausted = true;
                return true;
            }
            if (System.nanoTime() < deadlineNanos) {
                return false;
            }
            // timedOut is never cleared. beginDecision resets exhausted, but the next check sets
            // it again.
            timedOut = true;
            exhausted = true;
            return true;
        }

        /**
         * One-line summary added to the notes of a run.
         */
        String summary() {
            return "Search work: totalNodes=" + totalNodes
                    + ", totalBacktracks=" + totalBacktracks
                    + ", timedOut=" + timedOut
                    + ", perDecisionLimits=" + maxNodes + "/" + maxBacktracks;
        }
    }


}
