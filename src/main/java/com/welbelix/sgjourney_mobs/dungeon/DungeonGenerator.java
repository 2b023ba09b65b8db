package com.welbelix.sgjourney_mobs.dungeon;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.dungeon.data.DungeonDefinition;
import com.welbelix.sgjourney_mobs.dungeon.markers.DungeonMarkerBlock;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class DungeonGenerator {

    private record SolidRepairResult(boolean success, int seams, int airCells, int restoredCells) {}

    public record PlacedPiece(ResourceLocation blueprint, String roomCode, BlockPos origin, Rotation rotation,
            BoundingBox box, BlockPos usedMarkerPos, int endcapHallwaysRemaining, int routeDepth) {}

    public record PhaseResult(boolean success, String message) {}

    public record GenerationResult(boolean success, long seed, int pieces, int assemblyPieces, int openConnectors,
            Map<String, Integer> roomUses, BoundingBox bounds, List<String> notes, String message) {
        /**
         * A failure always has zero counts, no room uses and null bounds. The notes are copied, so
         * later edits to the caller's list do not show.
         */
        public static GenerationResult failure(long seed, String message, List<String> notes) {
            return new GenerationResult(false, seed, 0, 0, 0, Map.of(), null, List.copyOf(notes), message);
        }
    }

    /**
     * 15,000,000,000 ns is 15 seconds.
     */
    private static final long MAX_LAYOUT_ATTEMPT_NANOS = 15000000000L;
    /**
     * Thread-local, so parallel attempts on different threads never share a planning context.
     */
    private static final ThreadLocal<PlanningContext> ACTIVE_CONTEXT = new ThreadLocal<>();
    private static final ThreadLocal<PlanCapture> ACTIVE_PLAN_CAPTURE = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> PREVALIDATED_PLAN = ThreadLocal.withInitial(() -> false);
    private static final Rotation[] ROTATIONS = {Rotation.NONE, Rotation.CLOCKWISE_90, Rotation.CLOCKWISE_180,
            Rotation.COUNTERCLOCKWISE_90};
    private static final Direction[] CONNECTOR_FACES = {Direction.NORTH, Direction.SOUTH, Direction.WEST,
            Direction.EAST};

    private DungeonGenerator() {}

    public static PlannedDungeon plan(ServerLevel level, DungeonDefinition definition, BlockPos start, long seed) {
        PlanCapture capture = new PlanCapture();
        ACTIVE_PLAN_CAPTURE.set(capture);
        // The flag makes generate skip blueprint validation, so the caller must already have
        // validated the definition.
        PREVALIDATED_PLAN.set(true);
        try {
            GenerationResult result = generate(level, definition, start, seed);
            // If no plan was captured, the result is returned with no pieces.
            return capture.value != null ? capture.value : new PlannedDungeon(result, definition, List.of());
        } finally {
            ACTIVE_PLAN_CAPTURE.remove();
            PREVALIDATED_PLAN.remove();
        }
    }

    public static PlannedDungeon planParallel(ServerLevel level, DungeonDefinition definition, BlockPos start, long seed, Executor executor, int parallelism) {
        return planParallel(level, definition, start, seed, executor, parallelism, new AtomicBoolean(false));
    }

    public static PlannedDungeon planParallel(ServerLevel level, DungeonDefinition definition, BlockPos start, long seed, Executor executor, int parallelism, AtomicBoolean cancellation) {
        int maxAttempts = Math.max(1, definition.generation().maxLayoutAttempts());
        // Batch size is clamped to 1..maxAttempts. For example, parallelism 8 with 5 attempts
        // gives one batch of 5, and parallelism 0 gives batches of 1.
        int width = Math.max(1, Math.min(parallelism, maxAttempts));
        long planningStarted = System.nanoTime();
        AttemptPlan last = null;
        // A flag that is already true on entry runs no batch at all and falls through to the "did
        // not start" failure.
        for (int batchStart = 0; batchStart < maxAttempts && !cancellation.get(); batchStart += width) {
            int batchEnd = Math.min(maxAttempts, batchStart + width);
            // Attempts share the caller's cancellation flag; a finished batch sets it.
            AtomicBoolean stopBatch = cancellation;
            List<CompletableFuture<AttemptPlan>> futures = new ArrayList<>(batchEnd - batchStart);
            for (int i = batchStart; i < batchEnd; i++) {
                int attempt = i;
                futures.add(CompletableFuture.supplyAsync(() -> planSingleAttempt(level, definition, start, seed, attempt, maxAttempts, planningStarted, stopBatch), executor));
            }

            // Results are joined in attempt order, so the lowest-numbered success wins even when a
            // later attempt finishes first. This keeps the chosen layout independent of thread
            // timing. Exceptions thrown by an attempt surface here from join.
            for (int i = 0; i < futures.size(); i++) {
                AttemptPlan candidate = futures.get(i).join();
                last = candidate;
                if (candidate.plan().result().success() || isDeterministicFailure(candidate.plan().result())) {
                    // This sets the caller's own cancellation flag, so after a success the flag
                    // passed in reads true.
                    stopBatch.set(true);
                    // CompletableFuture.cancel does not interrupt a running supplier, so attempts
                    // already running stop only through the shared flag set above.
                    for (int j = i + 1; j < futures.size(); j++) {
                        futures.get(j).cancel(true);
                    }
                    return candidate.plan();
                }
            }
        }

        // Because maxAttempts is at least 1, this only happens when planning was cancelled before
        // the first batch.
        if (last == null) {
            GenerationResult result = GenerationResult.failure(seed, "Dungeon generation did not start.", List.of());
            return new PlannedDungeon(result, definition, List.of());
        }

        // The final failure carries the notes of the last attempt joined, which is the highest
        // index of the last batch.
        GenerationResult failed = last.plan().result();
        List<String> notes = new ArrayList<>(failed.notes());
        notes.add("Tried " + maxAttempts + " deterministic layout attempts; none satisfied the dungeon rules.");
        GenerationResult result = GenerationResult.failure(seed, "Could not construct a fully connected dungeon after " + maxAttempts + " attempts.", notes);
        return new PlannedDungeon(result, definition, List.of());
    }

    private static AttemptPlan planSingleAttempt(ServerLevel level, DungeonDefinition definition, BlockPos start, long baseSeed, int attempt, int maxAttempts, long planningStarted, AtomicBoolean cancelled) {
        long attemptStarted = System.nanoTime();
        // Uses the same formula as generate, so attempt n gets the same seed on either path.
        // Attempt 0 uses the base seed unchanged, and attempt 1 uses the base plus the constant,
        // wrapping on long overflow.
        long attemptSeed = baseSeed + -7046029254386353131L * attempt;
        PlanningContext context = PlanningContext.create(definition, start, attemptSeed, cancelled);
        PlanCapture capture = new PlanCapture();
        ACTIVE_CONTEXT.set(context);
        ACTIVE_PLAN_CAPTURE.set(capture);
        PREVALIDATED_PLAN.set(true);
        GenerationResult result;
        try {
            result = generateAttempt(level, definition, start, attemptSeed);
        } finally {
            // Workers come from a shared executor, so the thread-locals are cleared even on
            // failure. Otherwise the next task on the same thread would inherit this attempt's
            // context.
            ACTIVE_CONTEXT.remove();
            ACTIVE_PLAN_CAPTURE.remove();
            PREVALIDATED_PLAN.remove();
        }
        long attemptMs = (System.nanoTime() - attemptStarted) / 1_000_000L;
        long cumulativeMs = (System.nanoTime() - planningStarted) / 1_000_000L;
        SGJourneyMobs.LOGGER.info("Dungeon Director parallel layout attempt {}/{} seed={} success={} timedOut={} attemptMs={} cumulativeMs={}", attempt + 1, maxAttempts, attemptSeed, result.success(), context.budget().timedOut(), attemptMs, cumulativeMs);
        PlannedDungeon plan = capture.value != null ? capture.value : new PlannedDungeon(result, definition, List.of());
        return new AttemptPlan(attempt, plan);
    }

    /**
     * These are failures that no other seed can fix, so retrying stops at once. The match is on
     * message prefixes, and rewording those messages changes the retry behaviour.
     */
    private static boolean isDeterministicFailure(GenerationResult result) {
        return result.message().startsWith("Dungeon definition")
                || result.message().startsWith("Blueprint validation")
                || result.message().startsWith("No enabled single room");
    }

    public static boolean commitPiece(ServerLevel level, PlacedPiece piece, long seed) {
        // XOR with the packed origin gives each piece its own random stream. The same piece and
        // seed always place identically, whatever the commit order.
        return placePlanned(level, piece, RandomSource.create(seed ^ piece.origin().asLong()));
    }

    public static PhaseResult repairSeams(ServerLevel level, List<PlacedPiece> pieces, long seed) {
        SolidRepairResult value = repairMissingSeamSolids(level, pieces, RandomSource.create(seed));
        return new PhaseResult(value.success(), "checked " + value.seams() + " seam(s), inspected " + value.airCells() + " air cell(s), restored " + value.restoredCells() + " solid(s), replaced 0 existing blocks");
    }

    public static SeamRepairBatch seamRepair(List<PlacedPiece> pieces, long seed) {
        return new SeamRepairBatch(List.copyOf(pieces), seed);
    }

    public static final class SeamRepairBatch {
        private final List<SeamTask> tasks = new ArrayList<>();
        private final RandomSource random;
        private int taskIndex;
        private int airCells;
        private int restoredCells;
        private boolean failed;

        /**
         * Every pair of pieces is compared, so construction is quadratic in the piece count. The
         * shared random makes results depend on the order of the piece list.
         */
        private SeamRepairBatch(List<PlacedPiece> pieces, long seed) {
            this.random = RandomSource.create(seed);
            for (int left = 0; left < pieces.size(); left++) {
                PlacedPiece a = pieces.get(left);
                for (int right = left + 1; right < pieces.size(); right++) {
                    PlacedPiece b = pieces.get(right);
                    BoundingBox ba = a.box();
                    BoundingBox bb = b.box();
                    int minX = Math.max(ba.minX(), bb.minX());
                    int minY = Math.max(ba.minY(), bb.minY());
                    int minZ = Math.max(ba.minZ(), bb.minZ());
                    int maxX = Math.min(ba.maxX(), bb.maxX());
                    int maxY = Math.min(ba.maxY(), bb.maxY());
                    int maxZ = Math.min(ba.maxZ(), bb.maxZ());
                    if (minX <= maxX && minY <= maxY && minZ <= maxZ) {
                        // Box bounds are inclusive, so two boxes sharing the wall x=10 give
                        // minX=maxX=10 and sx=1.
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
            // The deadline is checked before each seam, so a seam that has started always
            // finishes. A deadline already passed does nothing.
            while (!failed && taskIndex < tasks.size() && System.nanoTime() < deadlineNanos) {
                SeamTask task = tasks.get(taskIndex++);
                int before = countAirCells(level, task.seam());
                airCells += before;
                if (!repairAirRunsFromPiece(level, task.left(), task.seam(), random) || !repairAirRunsFromPiece(level, task.right(), task.seam(), random)) {
                    // After a failure, further ticks do nothing and done() reports true.
                    failed = true;
                    return;
                }
                // Restored count is the drop in air cells across both repairs of this seam.
                restoredCells += before - countAirCells(level, task.seam());
            }
        }

        public boolean done() { return failed || taskIndex >= tasks.size(); }
        public boolean success() { return done() && !failed; }
        public int completed() { return taskIndex; }
        public int total() { return tasks.size(); }
        public String message() { return "checked " + tasks.size() + " seam(s), inspected " + airCells + " air cell(s), restored " + restoredCells + " solid(s), replaced 0 existing blocks"; }
        private record SeamTask(PlacedPiece left, PlacedPiece right, BoundingBox seam) {}
    }

    public static DungeonLootMarkerProcessor.Result processLoot(ServerLevel level, DungeonDefinition definition, List<PlacedPiece> pieces, long seed) {
        return DungeonLootMarkerProcessor.process(level, definition, pieces, seed);
    }

    public static DungeonEntityMarkerProcessor.Result processEntities(ServerLevel level, DungeonDefinition definition, List<PlacedPiece> pieces, long seed) {
        return DungeonEntityMarkerProcessor.spawn(level, definition, pieces, seed);
    }

    public static int finishMarkers(ServerLevel level, DungeonDefinition definition, List<PlacedPiece> pieces, long seed) {
        // Objectives are registered while the marker blocks are still in the world, before they
        // are removed.
        DungeonObjectiveManager.register(level, definition, pieces, seed);
        return removeTechnicalMarkersAfterValidation(level, pieces);
    }

    public static MarkerCleanupBatch markerCleanup(List<PlacedPiece> pieces) { return new MarkerCleanupBatch(List.copyOf(pieces)); }

    public static final class MarkerCleanupBatch {
        private final List<PlacedPiece> pieces;
        /**
         * A linked set drops positions shared by several pieces but keeps first-seen order.
         */
        private final Set<BlockPos> positions = new LinkedHashSet<>();
        private List<BlockPos> ordered = List.of();
        private int pieceIndex, markerIndex, removed;

        private MarkerCleanupBatch(List<PlacedPiece> pieces) { this.pieces = pieces; }

        /**
         * The first phase collects marker positions from every piece. Removal starts only after
         * the last piece is read.
         */
        public void tick(ServerLevel level, long deadlineNanos) {
            while (pieceIndex < pieces.size() && System.nanoTime() < deadlineNanos) {
                PlacedPiece piece = pieces.get(pieceIndex++);
                for (DungeonBlueprintCatalog.BlueprintMarker marker : DungeonBlueprintCatalog.markers(level, piece.blueprint(), piece.origin(), piece.rotation())) {
                    positions.add(marker.worldPos());
                }
                // The removal list is fixed once collection ends. With no pieces it stays empty
                // and the batch is done at once.
                if (pieceIndex == pieces.size()) ordered = List.copyOf(positions);
            }
            if (pieceIndex < pieces.size()) return;
            while (markerIndex < ordered.size() && System.nanoTime() < deadlineNanos) {
                BlockPos pos = ordered.get(markerIndex++);
                // Positions that no longer hold a marker block are skipped and are not counted as
                // removed.
                if (!(level.getBlockState(pos).getBlock() instanceof DungeonMarkerBlock)) continue;
                // UPDATE_CLIENTS sends the change to clients without neighbour updates. Only a
                // successful setBlock is counted.
                if (level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS)) removed++;
            }
        }

        public boolean done() { return pieceIndex >= pieces.size() && markerIndex >= ordered.size(); }
        public int removed() { return removed; }
        public int completedPieces() { return pieceIndex; }
        public int totalPieces() { return pieces.size(); }
        public int completedMarkers() { return markerIndex; }
        public int totalMarkers() { return ordered.size(); }
    }

    public static GenerationResult generate(ServerLevel level, DungeonDefinition definition, BlockPos start, long seed) {
        long generationStarted = System.nanoTime();
        // Retries below reuse this check only once, because validation depends on the definition
        // and not the seed.
        if (!PREVALIDATED_PLAN.get()) {
            List<String> blueprintErrors = DungeonBlueprintCatalog.validate(level, definition);
            if (!blueprintErrors.isEmpty()) {
                return GenerationResult.failure(seed, "Blueprint validation failed before generation.", blueprintErrors);
            }
        }
        GenerationResult last = null;
        int maxAttempts = Math.max(1, definition.generation().maxLayoutAttempts());
        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            long attemptStarted = System.nanoTime();
            long attemptSeed = seed + -7046029254386353131L * attempt;
            PlanningContext context = PlanningContext.create(definition, start, attemptSeed);
            ACTIVE_CONTEXT.set(context);
            GenerationResult result;
            try {
                result = generateAttempt(level, definition, start, attemptSeed);
            } finally {
                ACTIVE_CONTEXT.remove();
            }
            long elapsedMs = (System.nanoTime() - generationStarted) / 1_000_000L;
            long attemptMs = (System.nanoTime() - attemptStarted) / 1_000_000L;
            SGJourneyMobs.LOGGER.info("Dungeon Director layout attempt {}/{} seed={} success={} timedOut={} attemptMs={} cumulativeMs={}", attempt + 1, maxAttempts, attemptSeed, result.success(), context.budget().timedOut(), attemptMs, elapsedMs);
            if (result.success()) return result;
            last = result;
            // A failure that every seed would repeat ends the loop early instead of spending the
            // remaining attempts.
            if (isDeterministicFailure(result)) {
                return result;
            }
        }
        if (last == null) return GenerationResult.failure(seed, "Dungeon generation did not start.", List.of());
        List<String> notes = new ArrayList<>(last.notes());
        notes.add("Tried " + maxAttempts + " deterministic layout attempts; none satisfied the dungeon rules.");
        return GenerationResult.failure(seed, "Could not construct a fully connected dungeon after " + maxAttempts + " attempts.", notes);
    }

    public record PlannedDungeon(GenerationResult result, DungeonDefinition definition, List<PlacedPiece> pieces) {}
    private record AttemptPlan(int attempt, PlannedDungeon plan) {}
    private static final class PlanCapture { private PlannedDungeon value; }
}
