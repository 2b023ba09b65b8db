package com.welbelix.sgjourney_mobs.dungeon;

import com.welbelix.sgjourney_mobs.dungeon.data.DungeonDefinition;
import com.welbelix.sgjourney_mobs.dungeon.markers.DungeonMarkerBlock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;

public final class DungeonGenerator {
    private static final ThreadLocal<PlanningContext> ACTIVE_CONTEXT = new ThreadLocal<>();

    private static boolean collides(BoundingBox candidate, List<PlacedPiece> placed) {
        // Only a TrackedPieceList narrows the scan through its spatial index. Any other list is
        // scanned in full.
        Iterable<PlacedPiece> candidates = placed instanceof TrackedPieceList tracked
            ? tracked.near(candidate)
            : placed;
        for (PlacedPiece existing : candidates) {
            BoundingBox other = existing.box();

            // The overlap is inclusive: maxX 10 against minX 10 gives 1, a shared wall. Zero or
            // negative means the boxes are apart.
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

    private static final class TrackedPieceList extends ArrayList<PlacedPiece> {
        private final CollisionIndex collisionIndex = new CollisionIndex();

        TrackedPieceList() {}

        TrackedPieceList(Collection<? extends PlacedPiece> values) {
            super(values);
        }

        Iterable<PlacedPiece> near(BoundingBox candidate) {
            // modCount changes only on structural edits such as add, remove and clear. Replacing
            // an element with set() leaves the index as it was, so pieces must be changed
            // structurally.
            return collisionIndex.near(this, modCount, candidate);
        }
    }

    /**
     * Small spatial index for collision checks during backtracking.
     * The source list remains authoritative; the index is rebuilt whenever the
     * list's modification count changes, so backtracking never has to
     * invalidate entries manually.
     */
    private static final class CollisionIndex {
        /**
         * A shift of 5 gives 32-block cells. The arithmetic shift floors negative coordinates, so
         * x = -1 falls in cell -1 (covering -32..-1), and x = 30..40 spans cells 0 and 1.
         */
        private static final int CELL_SHIFT = 5; // 32-block cells.
        private final Map<Cell, List<PlacedPiece>> cells = new HashMap<>();
        /**
         * This sentinel differs from a new list's modCount of 0, so the first lookup always builds
         * the index.
         */
        private int indexedVersion = Integer.MIN_VALUE;

        Iterable<PlacedPiece> near(TrackedPieceList pieces, int version, BoundingBox candidate) {
            if (indexedVersion != version) {
                rebuild(pieces, version);
            }
            // A piece spanning several cells sits in several buckets. The set returns it once, in
            // no fixed order, which is enough because collides() only needs one hit.
            Set<PlacedPiece> result = new HashSet<>();
            for (int x = candidate.minX() >> CELL_SHIFT; x <= candidate.maxX() >> CELL_SHIFT; x++)
                for (int y = candidate.minY() >> CELL_SHIFT; y <= candidate.maxY() >> CELL_SHIFT; y++)
                    for (int z = candidate.minZ() >> CELL_SHIFT; z <= candidate.maxZ() >> CELL_SHIFT; z++) {
                        List<PlacedPiece> bucket = cells.get(new Cell(x, y, z));
                        if (bucket != null) result.addAll(bucket);
                    }
            return result;
        }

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

        // In contained mode, a piece that names no zones must still fit inside one of the layout's
        // zones. In other modes such a piece is unrestricted.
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

        // Zone checks need the layout origin, so with no planning context bound to this thread
        // every zoned candidate is rejected.
        if (context == null) {
            return false;
        }

        for (String zoneId : requiredZones) {
            DungeonDefinition.ZoneDefinition zone =
                    layout.zones().get(zoneId);

            // Unknown zone ids are skipped. If none of the listed ids exist, the candidate is
            // rejected.
            if (zone == null) {
                continue;
            }

            BlockPos origin =
                    context.layoutOrigin();

            int minX = origin.getX() + zone.min().x();
            int minY = origin.getY() + zone.min().y();
            int minZ = origin.getZ() + zone.min().z();

            int maxX = origin.getX() + zone.max().x();
            int maxY = origin.getY() + zone.max().y();
            int maxZ = origin.getZ() + zone.max().z();

            // The bounds are inclusive and must hold within a single zone. A box spanning two
            // adjacent zones fails both.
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
        long growthSockets = pieceConnectors.stream()
                .map(marker -> DungeonDefinition.normalizeConnectorCode(marker.code()))
                .filter(definition.generation().growthConnectors()::contains)
                .count();
        int branchEndcapRequirement = piece.endcapHallwaysRemaining();
        // More than two growth sockets marks a junction, so each of its exits gets at least the
        // junction branch hallway minimum. The count includes disabled connectors and the
        // entrance.
        if (growthSockets > 2) {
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

    private static boolean horizontallyFaceAdjacent(BlockPos left, BlockPos right) {
        if (left.getY() != right.getY()) {
            return false;
        }

        int dx = Math.abs(left.getX() - right.getX());
        int dz = Math.abs(left.getZ() - right.getZ());

        // Same Y and a Manhattan distance of 1: (0,5,0) and (1,5,0) are adjacent, but the diagonal
        // (1,5,1) is not.
        return dx + dz == 1;
    }

    private static boolean connectorFacesTouch(
            BlockPos left,
            Direction leftFace,
            BlockPos right,
            Direction rightFace
    ) {
        if (leftFace.getAxis().isVertical() || rightFace.getAxis().isVertical()) {
            return false;
        }

        // The faces must be opposite and left's neighbour must be right, which also makes the test
        // symmetric. Vertical faces never pair.
        return leftFace.getOpposite() == rightFace
                && left.relative(leftFace).equals(right);
    }

    private static void prunePhysicallyPairedOpenConnectors(
            DungeonDefinition definition,
            List<OpenConnector> open
    ) {
        // Pairing is greedy in list order, and each connector pairs at most once. Both halves of a
        // touching, compatible pair are dropped because they already close each other.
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

        // Survivors keep their original relative order.
        List<OpenConnector> kept = new ArrayList<>(open.size() - paired.size());
        for (int i = 0; i < open.size(); i++) {
            if (!paired.contains(i)) {
                kept.add(open.get(i));
            }
        }
        open.clear();
        open.addAll(kept);
    }

    private static void consumeOpen(List<OpenConnector> open, OpenConnector target) {
        // This also removes duplicates sharing the target's position and code, not only the target
        // instance.
        open.removeIf(value -> value == target
                || (value.worldPos().equals(target.worldPos()) && value.code().equals(target.code())));
    }

    private static int removeTechnicalMarkersAfterValidation(ServerLevel level, List<PlacedPiece> placed) {
        Set<BlockPos> visited = new LinkedHashSet<>();
        int removed = 0;

        for (PlacedPiece piece : placed) {
            BoundingBox box = piece.box();
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    for (int x = box.minX(); x <= box.maxX(); x++) {
                        BlockPos pos = new BlockPos(x, y, z);
                        // Boxes that share walls overlap. The visited set stops those blocks being
                        // checked or counted twice.
                        if (!visited.add(pos)) {
                            continue;
                        }

                        if (level.getBlockState(pos).getBlock() instanceof DungeonMarkerBlock) {
                            // Flag 3 updates neighbours and sends the change to clients.
                            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                            removed++;
                        }
                    }
                }
            }
        }

        return removed;
    }

    private static StructurePlaceSettings settings(Rotation rotation) {
        return new StructurePlaceSettings()
                .setMirror(Mirror.NONE)
                .setRotation(rotation)
                .setIgnoreEntities(false);
    }

    private static <T> List<T> shuffledCopy(List<T> source, RandomSource random) {
        // The source list is left untouched.
        List<T> copy = new ArrayList<>(source);
        shuffle(copy, random);
        return copy;
    }

    // In-place Fisher-Yates shuffle driven by the given random source.
    private static <T> void shuffle(List<T> list, RandomSource random) {
        for (int i = list.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            T tmp = list.get(i);
            list.set(i, list.get(j));
            list.set(j, tmp);
        }
    }

    private record PlanningContext(
            FloorPlan floorPlan,
            SearchBudget budget,
            EndFrontierReservation endFrontier,
            BlockPos layoutOrigin,
            int initialBranchHallways
    ) {
        static PlanningContext create(DungeonDefinition definition, BlockPos start, long seed) {
            // This flag is never set, so only the deadline or a thread interrupt stops the search
            // early.
            return create(definition, start, seed, new AtomicBoolean(false));
        }

        static PlanningContext create(
                DungeonDefinition definition,
                BlockPos start,
                long seed,
                AtomicBoolean cancelled
        ) {
            DungeonDefinition.GenerationSettings settings = definition.generation();
            // The seed is mixed so these draws come from their own stream. The same seed always
            // gives the same floor and hallway counts.
            RandomSource random = RandomSource.create(seed ^ 0x4D595DF4D0F33173L);
            int floorCount = settings.minFloors();

            if (settings.maxFloors() > settings.minFloors()) {
                // The range is inclusive: min 2 and max 4 give 2 + nextInt(3), so 2 to 4. When max
                // is not above min, min is used.
                floorCount += random.nextInt(settings.maxFloors()
                        - settings.minFloors()
                        + 1);
            }

            int initialBranchHallways = settings.initialBranchMinHallways();
            if (settings.initialBranchMaxHallways() > settings.initialBranchMinHallways()) {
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
                            System.nanoTime() + 15_000_000_000L,
                            cancelled
                    ),
                    new EndFrontierReservation(),
                    start.immutable(),
                    initialBranchHallways
            );
        }
    }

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
            // Codes in the open list were normalized when added. The connector chosen is the one
            // outwardConnectorComparator ranks highest among growth connectors deep enough and
            // compatible with a target.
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
         * Releasing lifts protection but keeps the position, so present() stays true until the
         * next refresh.
         */
        BlockPos release() {
            protectedForOrdinaryGrowth = false;
            return position;
        }

        boolean present() {
            return position != null;
        }
    }

    private static final class FloorPlan {
        private final int floorCount;

        private FloorPlan(int floorCount) {
            this.floorCount = Math.max(1, floorCount);
        }

        int floorCount() { return floorCount; }
        /**
         * One transition is needed between each pair of floors, so 3 floors need 2 and 1 floor
         * needs 0.
         */
        int requiredTransitions() { return Math.max(0, floorCount - 1); }
    }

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
            // At least 100 nodes per decision. A negative backtrack limit becomes 0, so the first
            // backtrack exhausts the decision.
            this.maxNodes = Math.max(100, maxNodes);
            this.maxBacktracks = Math.max(0, maxBacktracks);
            this.deadlineNanos = deadlineNanos;
            this.cancelled = cancelled;
            beginDecision();
        }

        /**
         * Only the per-decision counters reset. Totals and timedOut persist across decisions.
         */
        void beginDecision() {
            decisionNodes = 0;
            decisionBacktracks = 0;
            exhausted = false;
        }

        /**
         * The deadline is checked first, so after a timeout or cancel every call fails even after
         * beginDecision. With a limit of 100, calls 1 to 100 succeed and call 101 fails.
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
            if (decisionNodes > maxNodes) {
                exhausted = true;
            }

            return !exhausted;
        }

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

        boolean exhausted() { return exhausted; }

        boolean timedOut() { return timedOut; }

        private boolean deadlineReached() {
            // Cancellation or an interrupt exhausts the budget without setting timedOut, so the
            // summary tells the two apart. The interrupt flag is left set.
            if (cancelled.get() || Thread.currentThread().isInterrupted()) {
                exhausted = true;
                return true;
            }
            if (System.nanoTime() < deadlineNanos) {
                return false;
            }
            timedOut = true;
            exhausted = true;
            return true;
        }

        String summary() {
            return "Search work: totalNodes=" + totalNodes
                    + ", totalBacktracks=" + totalBacktracks
                    + ", timedOut=" + timedOut
                    + ", perDecisionLimits=" + maxNodes + "/" + maxBacktracks;
        }
    }

    private record BlueprintCandidate(
            String roomCode,
            ResourceLocation blueprint,
            int connectorCount,
            int flexibility
    ) {}

    private record ExactConnectorJoin(BlockPos origin, BlockPos candidateConnectorWorld, boolean isExact) {
        /**
         * Both positions are ZERO here, so callers must test isExact before using them.
         */
        private static ExactConnectorJoin invalid() {
            return new ExactConnectorJoin(BlockPos.ZERO, BlockPos.ZERO, false);
        }
    }

    private record PlannedConnector(
            String code,
            BlockPos worldPos,
            Direction direction,
            ResourceLocation owner,
            boolean allowUnmatched
    ) {}

    public record PlacedPiece(
            ResourceLocation blueprint,
            String roomCode,
            BlockPos origin,
            Rotation rotation,
            BoundingBox box,
            BlockPos usedMarkerPos,
            int endcapHallwaysRemaining,
            int routeDepth
    ) {}

    public record OpenConnector(
            String code,
            BlockPos worldPos,
            Direction direction,
            ResourceLocation owner,
        BlockPos connectionWorldPos,
            int endcapHallwaysRemaining,
            int routeDepth
    ) {}

    private static final class PlanCapture {
        private PlannedDungeon value;
    }

    private record AttemptPlan(int attempt, PlannedDungeon plan) {}

    public record PlannedDungeon(
            GenerationResult result,
            DungeonDefinition definition,
            List<PlacedPiece> pieces
    ) {}

    public record PhaseResult(boolean success, String message) {}

    public record GenerationResult(
            boolean success,
            long seed,
            int pieces,
            int assemblyPieces,
            int openConnectors,
            Map<String, Integer> roomUses,
            BoundingBox bounds,
            List<String> notes,
            String message
    ) {
        public static GenerationResult failure(
                long seed,
                String message,
                List<String> notes
        ) {
            // The counts are zero and the bounds null. List.copyOf rejects null note entries.
            return new GenerationResult(
                    false,
                    seed,
                    0,
                    0,
                    0,
                    Map.of(),
                    null,
                    List.copyOf(notes),
                    message
            );
        }
    }
}
