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

/** Exact rotated marker-to-marker validation and recursive body/closure planner. */
public final class DungeonGenerator {
    /**
     * Holds the planning context for the current thread. Every reader treats null as "no budget
     * and no floor plan": budget checks are skipped and the floor count falls back to 1.
     */
    private static final ThreadLocal<PlanningContext> ACTIVE_CONTEXT = new ThreadLocal<>();

    /**
     * A piece fixed at its origin and rotation. usedMarkerPos is the marker that joined it to its
     * parent. routeDepth and endcapHallwaysRemaining are carried on to the connectors this piece
     * opens.
     */
    public record PlacedPiece(ResourceLocation blueprint, String roomCode, BlockPos origin, Rotation rotation, BoundingBox box,
                              BlockPos usedMarkerPos, int endcapHallwaysRemaining, int routeDepth) {
    }

    /**
     * A connector not yet joined. owner is the blueprint of the piece it sits on, and its policy
     * decides whether the connector must be closed.
     */
    public record OpenConnector(String code, BlockPos worldPos, Direction direction, ResourceLocation owner, BlockPos connectionWorldPos,
                                int endcapHallwaysRemaining, int routeDepth) {
    }

    /**
     * Distance in X/Z only; Y is ignored. Casting to long keeps the subtraction and the squares
     * from overflowing int. Example: dx=3, dz=4 gives 25.
     */
    private static long horizontalDistanceSqr(BlockPos position, BlockPos start) {
        long dx = (long) position.getX() - start.getX();
        long dz = (long) position.getZ() - start.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * Squared X/Z distance from start to the nearest point of the box. It is 0 when start lies
     * inside the box's footprint, whatever its height. Example: box X 10..20, start x=5 with z
     * inside gives dx=5, so 25.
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
        // Candidates must be enabled hallways that are not floor transitions, below their own
        // maxUses, and have exactly two connection markers when unrotated.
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
        // The order is random, so the first hallway that fits wins, not the best one.
        for (ResourceLocation blueprint : shuffledCopy(hallways, random)) {
            // A hallway with no room that lists it cannot be counted against a room, so it is
            // skipped.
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
        PlanningContext planning = ACTIVE_CONTEXT.get();
        if (planning != null && planning.budget().exhausted()) {
            return false;
        }
        if (depth > maxDepth) {
            return false;
        }
        prunePhysicallyPairedOpenConnectors(definition, open);
        List<OpenConnector> unresolved = requiredClosureConnectors(definition, open);
        if (unresolved.isEmpty()) {
            return true;
        }
        if (!underGlobalPieceCeiling(definition, placed)) {
            return false;
        }
        // Collect the candidate moves of every unresolved target before picking one.
        List<ClosureTargetMoves> targetMoves = new ArrayList<>();
        for (OpenConnector target : unresolved) {
            List<ClosureMove> moves = closureMovesForTarget(level, definition, endcapRoom,
                    target, placed, open, roomUses, blueprintUses);
            // A target with no moves does not fail the search on its own. Placing pieces for other
            // targets may still pair it up. The search fails only when no target has any move.
            if (!moves.isEmpty()) {
                targetMoves.add(new ClosureTargetMoves(target, moves));
            }
            // Checked inside the loop as well as at entry, so a large batch of candidate
            // generation stops as soon as the budget runs out.
            if (planning != null && planning.budget().exhausted()) {
                return false;
            }
        }
        if (targetMoves.isEmpty()) {
            return false;
        }
        // Fewest options first, so dead branches are found early. Ties go to the target with more
        // hallways remaining, then to position, which keeps the order stable.
        targetMoves.sort(Comparator
                .comparingInt((ClosureTargetMoves value) -> value.moves().size())
                .thenComparingInt(value -> -value.target().endcapHallwaysRemaining())
                .thenComparingLong(value -> value.target().worldPos().asLong()));
        List<ClosureMove> moves = new ArrayList<>(targetMoves.get(0).moves());
        // Only the first key is reversed, so moves that auto-pair the most connectors come first.
        // After that, endcaps come before hallways, then name, rotation and origin. No randomness
        // is used here, so the same state always tries the same order.
        moves.sort(Comparator
                .comparingInt(ClosureMove::autoPairsClosed).reversed()
                .thenComparingInt(closure -> closure.endcap() ? 0 : 1)
                .thenComparing(closure -> closure.blueprint().toString())
                .thenComparingInt(closure -> closure.piece().rotation().ordinal())
                .thenComparingLong(closure -> closure.piece().origin().asLong()));
        for (ClosureMove move : moves) {
            // Snapshot taken before the move. consumeOpen, addOpenConnectors and pruning all
            // mutate open, so it is restored from this copy rather than undone step by step.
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
            if (solveConnectorClosure(level, definition, endcapRoom, placed, open,
                    roomUses, blueprintUses, depth + 1, maxDepth)) {
                return true;
            }
            // Truncate back to the size before the move. This removes anything still left after
            // the recursive call.
            while (placed.size() > placedBefore) {
                placed.remove(placed.size() - 1);
            }
            open.clear();
            open.addAll(openBefore);
            // A count that was absent before is removed rather than set to 0, so the map is left
            // exactly as it was.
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
            // Every undone move is charged to the budget. Once backtrack() refuses, the whole
            // search gives up, not just this level.
            if (planning != null) {
                if (!planning.budget().backtrack()) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * A connector must be closed only if its code is a growth connector and its owner's policy
     * does not allow it to stay unmatched.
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
        // With no endcap room nothing can be sealed, so the open list is left untouched.
        if (endcapRoom == null) {
            return 0;
        }
        int sealed = 0;
        while (true) {
            prunePhysicallyPairedOpenConnectors(definition, open);
            List<ClosureTargetMoves> directTargets = new ArrayList<>();
            // Only endcap moves count here. Hallway moves that could lead to a seal later are
            // ignored.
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
            // The target with the fewest endcap options is sealed first. Ties are broken by
            // position.
            directTargets.sort(Comparator
                    .comparingInt((ClosureTargetMoves value) -> value.moves().size())
                    .thenComparingLong(value -> value.target().worldPos().asLong()));
            ClosureMove move = directTargets.get(0).moves().stream()
                    .max(Comparator.comparingInt(ClosureMove::autoPairsClosed))
                    .orElse(null);
            if (move == null) {
                return sealed;
            }
            // Unlike the depth-first search, these placements are permanent and never undone.
            consumeOpen(open, move.target());
            placed.add(move.piece());
            blueprintUses.merge(move.blueprint(), 1, Integer::sum);
            roomUses.merge(move.roomCode(), 1, Integer::sum);
            addOpenConnectors(level, definition, move.piece(), move.piece().usedMarkerPos(), open);
            prunePhysicallyPairedOpenConnectors(definition, open);
            sealed++;
        }
    }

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
        // An endcap is offered only once the target has no hallways left to place, and only while
        // the endcap room is below its maxUses.
        if (target.endcapHallwaysRemaining() == 0
                && roomUses.getOrDefault(endcapRoom.code(), 0) < endcapRoom.maxUses()) {
            // Names are sorted so the candidate order does not depend on how the room stores its
            // blueprints.
            for (ResourceLocation blueprint : endcapRoom.blueprints().stream()
                    .sorted(Comparator.comparing(ResourceLocation::toString))
                    .toList()) {
                DungeonDefinition.PieceDefinition policy = definition.piece(blueprint);
                // An endcap blueprint must be enabled, have exactly one connection marker when
                // unrotated, and be below its own maxUses.
                if (!policy.enabled()
                        || DungeonBlueprintCatalog.connectionMarkers(level, blueprint, BlockPos.ZERO, Rotation.NONE).size() != 1
                        || blueprintUses.getOrDefault(blueprint, 0) >= policy.maxUses()) {
                    continue;
                }
                addClosureCandidates(level, definition, target, blueprint, endcapRoom.code(),
                        true, placed, open, moves, seen);
            }
        }
        // Route hallways must be enabled two-marker hallways that are neither endcaps nor floor
        // transitions, and below their own maxUses. They are sorted by name for a stable order.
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
            // The hallway's room must be enabled, of type "single", and below its maxUses.
            if (room == null || !room.enabled() || !room.type().equals("single")
                    || roomUses.getOrDefault(room.code(), 0) >= room.maxUses()) {
                continue;
            }
            addClosureCandidates(level, definition, target, blueprint, room.code(),
                    false, placed, open, moves, seen);
        }
        return moves;
    }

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
            // The key identifies one placement against one target. The same fit found again
            // through another blueprint list or marker pass is added once. Endcap and hallway
            // candidates share the same seen set.
            String key = target.code() + ':' + target.worldPos().asLong() + ':' + blueprint + ':'
                    + candidate.rotation().name() + ':' + candidate.origin().asLong() + ':'
                    + candidate.usedMarkerPos().asLong();
            if (!seen.add(key)) {
                continue;
            }
            // autoPairsClosed is kept with each move and used to rank moves in both the search and
            // the greedy sealing.
            moves.add(new ClosureMove(target, blueprint, roomCode, candidate, endcap,
                    assemblyAutoPairsClosed(level, definition, open, target, candidate)));
        }
    }

    private record ClosureTargetMoves(OpenConnector target, List<ClosureMove> moves) {
    }

    private record ClosureMove(OpenConnector target, ResourceLocation blueprint, String roomCode,
                               PlacedPiece piece, boolean endcap, int autoPairsClosed) {
    }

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
        // Every loop pass uses one unit, whether or not it places anything. Example: minPieces 20
        // gives 12000; anything up to 16 gives the floor of 10000.
        int safety = Math.max(10_000, definition.generation().minPieces() * 600);
        int growthSteps = 0;
        PlanningContext planning = ACTIVE_CONTEXT.get();
        // Never below 1, so the division below is safe.
        int floorCount = planning == null ? 1 : Math.max(1, planning.floorPlan().floorCount());
        // Growth steps per stair, at least 4. Example: minPieces 30 over 3 floors gives ceil(10) =
        // 10; minPieces 6 over 3 floors gives 2, raised to 4.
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
        while (safety-- > 0 && underGlobalPieceCeiling(definition, placed)) {
            prunePhysicallyPairedOpenConnectors(definition, open);
            boolean pieceRequirementsMet = requiredBlueprintMinimumsMet(definition, blueprintUses,
                    deferredEndBlueprints);
            boolean roomRequirementsMet = requiredOrdinaryRoomMinimumsMet(definition, roomUses,
                    deferredEndBlueprints);
            boolean sizeMet = placed.size() >= definition.generation().minPieces();
            boolean floorTransitionsMet = floorTransitionRequirementMet(definition, placed);
            // The last argument is true only once the stairs are done and deferred end blueprints
            // remain.
            refreshReservedEndFrontier(level, definition, open, deferredEndBlueprints, blueprintUses,
                    start, floorTransitionsMet && !deferredEndBlueprints.isEmpty());

            if (pieceRequirementsMet && roomRequirementsMet && sizeMet && floorTransitionsMet) {
                // Deferred end blueprints need a live end frontier. Without one the layout is
                // rejected rather than padded.
                if (!deferredEndBlueprints.isEmpty()
                        && (planning == null || !planning.endFrontier().present())) {
                    notes.add("Ordinary body completed without a live connector at the configured "
                            + "end_path_min_depth=" + definition.generation().endPathMinDepth()
                            + "; rejecting this layout instead of padding it with hallways.");
                    return false;
                }
                // Counted only for the note; the list below is rebuilt for the growth decisions.
                long liveOrdinary = open.stream()
                        .filter(connector -> isGrowthConnector(definition, connector.code()))
                        .filter(DungeonGenerator::availableForOrdinaryGrowth)
                        .count();
                notes.add("Ordinary body complete after " + growthSteps + " growth step(s): pieces="
                        + placed.size() + ", stairs=" + countFloorTransitions(definition, placed)
                        + "/" + requiredFloorTransitions() + ", live C1/C2 frontiers=" + liveOrdinary + '.');
                return true;
            }

            List<OpenConnector> liveOrdinary = open.stream()
                    .filter(connector -> isGrowthConnector(definition, connector.code()))
                    .filter(DungeonGenerator::availableForOrdinaryGrowth)
                    .toList();
            // Requirements are unmet and nothing is left to grow from, so this layout cannot be
            // completed.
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
            // Example: 0 dead ends owed gives 3, 4 owed gives 6, and 10 owed is capped at 8.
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
            // Dead ends will use up live connectors, so branching comes first while the frontier
            // is below the reserve.
            if (remainingDeadEnds > 0 && liveOrdinary.size() < desiredFrontierReserve
                    && extendAnyBranchingFrontier(level, definition, placed, open, roomUses,
                    blueprintUses, random, start)) {
                growthSteps++;
                continue;
            }

            // A stair is due after enough growth steps per transition, or once everything else is met.
            int stairsPlaced = countFloorTransitions(definition, placed);
            // Example with 10 steps per transition: the first stair is due at 10 steps and the
            // second at 20. It is also due as soon as pieces, rooms and size are all met.
            boolean stairDue = stairsPlaced < requiredFloorTransitions()
                    && (growthSteps >= (stairsPlaced + 1) * bodyTargetPerTransition
                    || (pieceRequirementsMet && roomRequirementsMet && sizeMet));
            if (stairDue) {
                Optional<PlacedPiece> transition = tryPlaceOneFloorTransitionOnFrontier(level, definition,
                        placed, open, blueprintUses, random, start, null);
                if (transition.isPresent()) {
                    PlacedPiece value = transition.get();
                    placed.add(value);
                    roomUses.merge(value.roomCode(), 1, Integer::sum);
                    blueprintUses.merge(value.blueprint(), 1, Integer::sum);
                    addOpenConnectors(level, definition, value, value.usedMarkerPos(), open);
                    // Pruning after adding the new connectors drops any that already touch a
                    // matching connector.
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

            // Branch while the frontier is at or below the reserve; otherwise any extension is
            // allowed.
            boolean preferBranch = liveOrdinary.size() <= desiredFrontierReserve;
            if (extendFrontierForGrowth(level, definition, placed, open, roomUses, blueprintUses, random,
                    start, null, preferBranch, true)) {
                growthSteps++;
                continue;
            }
            // Tried even when no stair is due yet, because ordinary growth could not attach
            // anything.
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
            // Nothing could attach, so the layout is given up on.
            notes.add("Global ordinary growth had live C1/C2 connector(s), but no unmet required "
                    + "piece, hallway/junction, or required stair could legally attach. Remaining "
                    + "checks: pieces=" + pieceRequirementsMet + ", rooms=" + roomRequirementsMet
                    + ", size=" + placed.size() + '/' + definition.generation().minPieces()
                    + ", stairs=" + countFloorTransitions(definition, placed) + '/'
                    + requiredFloorTransitions() + ", dead-end obligations=" + remainingDeadEnds + '.');
            return false;
        }
        // Reached when either the safety budget or the global piece ceiling stops the loop. The
        // result is a final check of the requirements, without the end-frontier test used inside
        // the loop.
        notes.add("Global ordinary growth exhausted its safety budget before all requirements were satisfied.");
        return requiredBlueprintMinimumsMet(definition, blueprintUses, deferredEndBlueprints)
                && requiredOrdinaryRoomMinimumsMet(definition, roomUses, deferredEndBlueprints)
                && placed.size() >= definition.generation().minPieces()
                && floorTransitionRequirementMet(definition, placed);
    }

    private static boolean isGrowthConnector(DungeonDefinition definition, String code) {
        // The code is normalized before lookup, so the comparison is made in the form
        // growthConnectors uses.
        return definition.generation().growthConnectors().contains(DungeonDefinition.normalizeConnectorCode(code));
    }

}
