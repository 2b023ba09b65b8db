package com.welbelix.sgjourney_mobs.dungeon;
import com.welbelix.sgjourney_mobs.dungeon.data.DungeonDefinition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class DungeonGenerator {
    /**
     * Per-thread planning state. Every helper here treats a missing context as no budget and no
     * reserved frontier.
     */
    private static final ThreadLocal<PlanningContext> ACTIVE_CONTEXT = new ThreadLocal<>();
    public record PlacedPiece(ResourceLocation blueprint, String roomCode, BlockPos origin, Rotation rotation, BoundingBox box, BlockPos usedMarkerPos, int endcapHallwaysRemaining, int routeDepth) {
    }

    public record OpenConnector(String code, BlockPos worldPos, Direction direction, ResourceLocation owner, BlockPos connectionWorldPos, int endcapHallwaysRemaining, int routeDepth) {
    }

    /**
     * True when any inspectable blueprint has at least two markers whose key starts with "CN",
     * counting each marker's stored count. Blueprints that fail inspection are skipped; no usable
     * blueprint gives false.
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

    private static boolean isSpecialRoom(DungeonDefinition definition, String code) {
        return code.equals(definition.generation().startRoom())
                || code.equals(configuredEndRoom(definition))
                || code.equals("R12");
    }

    /**
     * Weights below 1 count as 1, so every room can be drawn. For example, weights 3, 0, 2 give
     * total 6: rolls 0–2 pick the first, 3 the second, 4–5 the third. An empty list gives null.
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
     * Returns the first enabled "single" room listing the blueprint, in the map's iteration order,
     * or null.
     */
    private static DungeonDefinition.RoomDefinition findRoomForBlueprint(DungeonDefinition definition, ResourceLocation blueprint) {
        return definition.rooms().values().stream()
                .filter(room -> room.enabled() && room.type().equals("single"))
                .filter(room -> room.blueprints().contains(blueprint))
                .findFirst()
                .orElse(null);
    }

    /**
     * End pieces held back from ordinary growth: enabled "terminal" pieces, "legacy" pieces with
     * any connector code outside the growth set, and every blueprint of the configured end room.
     * Endcaps, floor transitions and disabled pieces are skipped. Markers are read at the origin
     * without rotation because only their codes matter here.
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
        return Set.copyOf(result);
    }

    /**
     * Each id appears once per missing use. For example, minUses 3 with 1 use gives two entries,
     * and a piece already at minUses adds none.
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
     * Depth-first backtracking search that places every blueprint in remaining. It changes placed,
     * open and both use maps in place. On true they hold the solution; on false every change is
     * undone. It gives up past depth 64 or once the planning budget is exhausted.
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
        if (planning != null && planning.budget().exhausted()) {
            return false;
        }
        if (depth > 64) {
            return false;
        }
        // Pruning first keeps connectors that are already physically joined from counting as open.
        prunePhysicallyPairedOpenConnectors(definition, open);
        // Success needs more than an empty remaining list: each open connector left on a deferred
        // piece must belong to a piece that allows unmatched connectors.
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

        // Once any deferred piece has an open connector, only deferred-owned connectors stay as
        // targets, so end pieces chain off each other instead of starting a second branch from
        // ordinary growth.
        boolean insideEndPath = open.stream().anyMatch(candidateConnector -> deferred.contains(candidateConnector.owner()));
        List<OpenConnector> targetPool = open.stream()
                .filter(candidateConnector -> !insideEndPath || deferred.contains(candidateConnector.owner()))
                .toList();
        // Entering from ordinary growth, a locked target narrows the pool to the continuation a
        // clearance hallway chose. Connectors shallower than endPathMinDepth are dropped.
        if (!insideEndPath) {
            if (lockedOrdinaryTarget != null) {
                targetPool = targetPool.stream()
                        .filter(candidateConnector -> candidateConnector.worldPos().equals(lockedOrdinaryTarget))
                        .toList();
            }
            int minimumDepth = definition.generation().endPathMinDepth();
            targetPool = targetPool.stream()
                    .filter(candidateConnector -> candidateConnector.routeDepth() >= minimumDepth)
                    .toList();
            if (targetPool.isEmpty()) {
                return false;
            }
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

        List<EndPathTargetMoves> targetMoves = new ArrayList<>();
        // Duplicates in remaining stand for repeated required uses. Each blueprint is tried once
        // per target here, and remove(Object) later drops only one copy.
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
                    // Identical placements reached through different candidates count once per
                    // target.
                    String key = blueprint + ":" + candidate.rotation().name() + ":" + candidate.origin().asLong()
                            + ":" + candidate.usedMarkerPos().asLong();
                    if (!seenMoves.add(key)) {
                        continue;
                    }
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
        // Inside the end path, only the targets with the fewest candidate moves are kept, so the
        // most constrained socket is tried first. Ties are ordered by packed position so results
        // repeat.
        if (insideEndPath) {
            int fewest = targetMoves.stream()
                    .mapToInt(targetMove -> targetMove.moves().size())
                    .min()
                    .orElse(Integer.MAX_VALUE);
            targetMoves.removeIf(targetMove -> targetMove.moves().size() != fewest);
            targetMoves.sort(Comparator.comparingLong(targetMove -> targetMove.target().worldPos().asLong()));
        } else {
            // From ordinary growth, the search starts at the deepest route and then at the
            // connector farthest from start.
            targetMoves.sort(Comparator
                    .comparingInt((EndPathTargetMoves targetMove) -> targetMove.target().routeDepth()).reversed()
                    .thenComparing(Comparator.comparingLong((EndPathTargetMoves targetMove) ->
                            horizontalDistanceSqr(targetMove.target().worldPos(), start)).reversed()));
        }
        for (EndPathTargetMoves targetOption : targetMoves) {
            List<EndPathMove> moves = new ArrayList<>(targetOption.moves());
            // Moves are ranked by most auto-paired connectors closed, then fewest deferred sockets
            // left open, then farthest box from start. Blueprint id, rotation and origin only
            // break ties so the order is deterministic.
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

                int usedBefore = blueprintUses.getOrDefault(move.blueprint(), 0);
                int roomUsedBefore = roomUses.getOrDefault(move.roomCode(), 0);
                List<OpenConnector> openBefore = new ArrayList<>(open);
                int placedBefore = placed.size();

                consumeOpen(open, move.target());
                placed.add(move.piece());
                blueprintUses.put(move.blueprint(), usedBefore + 1);
                roomUses.put(move.roomCode(), roomUsedBefore + 1);
                addOpenConnectors(level, definition, move.piece(), move.piece().usedMarkerPos(), open);
                prunePhysicallyPairedOpenConnectors(definition, open);

                List<ResourceLocation> nextRemaining = new ArrayList<>(remaining);
                nextRemaining.remove(move.blueprint());
                // The recursion passes clearance 0 and no locked target, because clearance
                // hallways only lead up to the first end piece and never sit between end pieces.
                if (solveRequiredEndPath(level, definition, nextRemaining, deferred, placed, open,
                        roomUses, blueprintUses, start, 0, null, depth + 1)) {
                    return true;
                }

                // Undo in reverse: trim placed back to its old size, restore the open list from
                // its snapshot, and remove use entries that did not exist before, so the maps come
                // back to the same keys and counts.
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
                if (roomUsedBefore == 0) {
                    roomUses.remove(move.roomCode());
                } else {
                    roomUses.put(move.roomCode(), roomUsedBefore);
                }
                // backtrack() is charged once per failed move; a false result aborts the whole
                // search rather than just this branch.
                if (planning != null && !planning.budget().backtrack()) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Places one growth-only hallway to push the end path away from start, then continues from
     * that hallway's own connector. Each step lowers clearanceRemaining, never below 0.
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
        // Same depth limit as the solver, plus the global piece ceiling.
        if (!underGlobalPieceCeiling(definition, placed) || depth >= 64) {
            return false;
        }

        // Reversing the outward comparator tries the deepest route first, then the connector
        // farthest from start.
        List<OpenConnector> targets = open.stream()
                .filter(connector -> definition.generation().growthConnectors().contains(connector.code()))
                .filter(connector -> lockedOrdinaryTarget == null || connector.worldPos().equals(lockedOrdinaryTarget))
                .sorted(outwardConnectorComparator(start).reversed())
                .toList();
        for (OpenConnector target : targets) {
            List<ClearanceMove> moves = new ArrayList<>();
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

                // Owner equality alone would also match other copies of this blueprint. Route
                // depth and the box check keep only connectors on the piece just placed.
                List<OpenConnector> continuations = open.stream()
                        .filter(connector -> connector.owner().equals(move.blueprint()))
                        .filter(connector -> connector.routeDepth() == move.piece().routeDepth())
                        .filter(connector -> move.piece().box().isInside(connector.worldPos()))
                        .filter(connector -> definition.generation().growthConnectors().contains(connector.code()))
                        .sorted(outwardConnectorComparator(start).reversed())
                        .toList();
                for (OpenConnector continuation : continuations) {
                    // Locking the continuation makes the next step build from this hallway, so the
                    // clearance pieces form one chain.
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
                if (planning != null && !planning.budget().backtrack()) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * A clearance hallway is an enabled, non-floor-transition hallway with exactly two markers,
     * both growth codes after normalization.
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

    private record ClearanceMove(
            OpenConnector target,
            ResourceLocation blueprint,
            String roomCode,
            PlacedPiece piece
    ) {
    }

    private record EndPathTargetMoves(
            OpenConnector target,
            List<EndPathMove> moves
    ) {
    }

    /**
     * Works on a copy of open, so the real list is unchanged. Returns how many deferred-owned
     * connectors stay open after the move; fewer ranks higher.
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
     * Every root and grouped piece across all assemblies, as an immutable set.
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

    private static void resetDecisionBudget() {
        PlanningContext planning = ACTIVE_CONTEXT.get();
        if (planning != null) {
            planning.budget().beginDecision();
        }
    }

    /**
     * A maxPieces of 0 means there is no ceiling.
     */
    private static boolean underGlobalPieceCeiling(DungeonDefinition definition, List<PlacedPiece> placed) {
        return definition.generation().maxPieces() == 0 || placed.size() < definition.generation().maxPieces();
    }

    /**
     * Ascending route depth, then squared horizontal distance from start. Callers reverse it to go
     * outward first.
     */
    private static Comparator<OpenConnector> outwardConnectorComparator(BlockPos start) {
        return Comparator.comparingInt(OpenConnector::routeDepth)
                .thenComparingLong(connector -> horizontalDistanceSqr(connector.worldPos(), start));
    }

    /**
     * Gathers the growth codes that can join a deferred blueprint still below its minUses, so the
     * frontier can keep such connectors free for the end path. Does nothing without a planning
     * context.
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
        if (planning == null) {
            return;
        }

        Set<String> compatibleTargetCodes = new LinkedHashSet<>();
        for (ResourceLocation blueprint : deferredBlueprints) {
            DungeonDefinition.PieceDefinition policy = definition.piece(blueprint);
            if (!policy.enabled() || blueprintUses.getOrDefault(blueprint, 0) >= policy.minUses()) {
                continue;
            }

            for (DungeonBlueprintCatalog.ConnectionMarker marker :
                    DungeonBlueprintCatalog.connectionMarkers(level, blueprint, BlockPos.ZERO, Rotation.NONE)) {
                for (String targetCode : definition.generation().growthConnectors()) {
                    if (connects(definition, targetCode, marker.code())) {
                        compatibleTargetCodes.add(DungeonDefinition.normalizeConnectorCode(targetCode));
                    }
                }
            }
        }

        planning.endFrontier().refresh(definition, open, start, enabled, compatibleTargetCodes);
    }

    /**
     * Without a planning context nothing is reserved.
     */
    private static boolean availableForOrdinaryGrowth(OpenConnector connector) {
        PlanningContext planning = ACTIVE_CONTEXT.get();
        return planning == null || !planning.endFrontier().protects(connector);
    }

    /**
     * Returns null when there is no planning context.
     */
    private static BlockPos releaseReservedEndFrontier() {
        PlanningContext planning = ACTIVE_CONTEXT.get();
        return planning == null ? null : planning.endFrontier().release();
    }

}
