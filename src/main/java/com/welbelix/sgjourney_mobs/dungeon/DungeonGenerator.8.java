package com.welbelix.sgjourney_mobs.dungeon;
import com.welbelix.sgjourney_mobs.dungeon.data.DungeonDefinition;

import java.util.ArrayList;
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
     * Planning state for the current thread only. When it is unset, no search budget is charged,
     * placementAllowed always returns true and satisfyFloorTransitionCount returns true without
     * placing anything.
     */
    private static final ThreadLocal<PlanningContext> ACTIVE_CONTEXT = new ThreadLocal<>();

    /**
     * The deterministic searches try rotations in this fixed order, so the first fit they return
     * depends on it. tryAttach shuffles its own copy instead.
     */
    private static final Rotation[] ROTATIONS = {
            Rotation.NONE,
            Rotation.CLOCKWISE_90,
            Rotation.CLOCKWISE_180,
            Rotation.COUNTERCLOCKWISE_90
    };

    private record ExactConnectorJoin(BlockPos origin, BlockPos candidateConnectorWorld, boolean isExact) {
        private static ExactConnectorJoin invalid() {
            // Only isExact is read by callers. The zero positions of an invalid join are never
            // used as placement data.
            return new ExactConnectorJoin(BlockPos.ZERO, BlockPos.ZERO, false);
        }
    }

    private record PlannedConnector(
            String code,
            BlockPos worldPos,
            Direction direction,
            ResourceLocation owner,
            boolean allowUnmatched
    ) {
    }

    /**
     * usedMarkerPos is the world position of this piece's marker that meets the target connector.
     * routeDepth is one more than the target's depth.
     */
    public record PlacedPiece(
            ResourceLocation blueprint,
            String roomCode,
            BlockPos origin,
            Rotation rotation,
            BoundingBox box,
            BlockPos usedMarkerPos,
            int endcapHallwaysRemaining,
            int routeDepth
    ) {
    }

    public record OpenConnector(
            String code,
            BlockPos worldPos,
            Direction direction,
            ResourceLocation owner,
            BlockPos connectionWorldPos,
            int endcapHallwaysRemaining,
            int routeDepth
    ) {
    }

    /**
     * Returns the first fit in fixed rotation and marker order. An empty allowedPieceConnectors
     * list means any marker may be used. Running out of budget returns empty, the same as finding
     * no fit.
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
            // Markers are read at origin ZERO, so their worldPos is an offset from the piece
            // origin, which exactConnectorJoin subtracts.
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
                // A blueprint with no bounding box is skipped rather than placed unchecked.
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
     * Collects the root, if present, and every piece in every group, then tests the connector's
     * owner against that set.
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
     * Backtracking search that mutates placed, open and blueprintUses in place. On true they hold
     * the solved assembly. Each candidate tried and rejected below is rolled back before the next
     * is tried.
     */
    private static boolean solveAssembly(ServerLevel level, DungeonDefinition definition, String roomCode, List<ResourceLocation> remaining, List<PlacedPiece> placed, List<OpenConnector> open, Map<ResourceLocation, Integer> blueprintUses, int depth) {
        PlanningContext planning = ACTIVE_CONTEXT.get();
        if (planning != null && planning.budget().exhausted()) {
            return false;
        }

        prunePhysicallyPairedOpenConnectors(definition, open);

        if (remaining.isEmpty()) {
            // Finishing every remaining piece is not enough. No C5, C6 or C7 connector may be left
            // open.
            return open.stream().noneMatch(connector -> isAssemblyConnector(connector.code()));
        }
        if (depth > 64) {
            return false;
        }

        // toList gives a fixed snapshot, so the loop is unaffected while open is cleared and
        // refilled during recursion.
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
                // Pieces that are disabled, or have reached maxUses in this search, are skipped.
                if (!policy.enabled() || blueprintUses.getOrDefault(blueprint, 0) >= policy.maxUses()) {
                    continue;
                }

                List<PlacedPiece> candidates = findAssemblyCandidates(level, definition, blueprint, roomCode, target, placed);
                if (candidates.isEmpty()) {
                    continue;
                }

                for (PlacedPiece value : candidates) {
                    // Snapshots taken before any mutation. The rollback below restores exactly
                    // this state.
                    List<OpenConnector> openBefore = new ArrayList<>(open);
                    int placedBefore = placed.size();
                    int usedBefore = blueprintUses.getOrDefault(blueprint, 0);

                    consumeOpen(open, target);
                    placed.add(value);
                    blueprintUses.put(blueprint, usedBefore + 1);
                    addOpenConnectors(level, definition, value, value.usedMarkerPos(), open);
                    prunePhysicallyPairedOpenConnectors(definition, open);

                    List<ResourceLocation> nextRemaining = new ArrayList<>(remaining);
                    // Removes by index, not by value. A blueprint listed twice in remaining
                    // therefore stands for two separate placements.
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
                    // Removes the key instead of storing 0, so the map matches its earlier
                    // contents exactly.
                    if (usedBefore == 0) {
                        blueprintUses.remove(blueprint);
                    } else {
                        blueprintUses.put(blueprint, usedBefore);
                    }
                    // Every rollback is charged to the budget. Once it refuses, the whole search
                    // gives up rather than just this branch.
                    if (planning != null && !planning.budget().backtrack()) {
                        return false;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Collects every distinct fit instead of the first one. If the budget runs out, the candidates
     * found so far are returned.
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

                // Different markers can produce the same rotation, origin and joined position.
                // Such duplicates would make the solver retry an identical placement.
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
     * Same search as findAssemblyCandidatesFiltered, but with no connector filter and no budget
     * charge per marker.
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

    private static boolean isAssemblyConnector(String code) {
        // Exact string comparison. These three codes alone make a connector an assembly connector.
        return code.equals("C5")
                || code.equals("C6")
                || code.equals("C7");
    }

    /**
     * Returns one message per unmatched connector; an empty list means every connector found a
     * partner. Unknown or disabled connector codes are ignored. Each connector is checked against
     * all the others.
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
            // A piece allowing unmatched connectors skips its own check, but its connectors still
            // count as partners for other pieces.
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
     * Randomised form of the deterministic attach. Both rotation order and marker order come from
     * random, and the first fit is returned.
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
     * Example: the target needs 2 more hallways and this piece is a hallway, so the result is 1. A
     * door then raises the result to at least max(1, minHallwaysBeforeEndcap); with a minimum of 3
     * that gives 3. The decrement only happens above 0, so the result is never negative. A null
     * target starts from 0.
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
     * With planning active, a floor-transition piece is refused once the placed count reaches the
     * required number. For example, with 2 required and 2 placed, the third is refused. Other
     * pieces are always allowed.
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

    private static int countFloorTransitions(DungeonDefinition definition, List<PlacedPiece> placed) {
        int count = 0;
        for (PlacedPiece piece : placed) {
            if (definition.piece(piece.blueprint()).floorTransition()) {
                count++;
            }
        }
        return count;
    }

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
        // Already having too many transitions cannot be undone here, so this fails at once.
        if (current > target) {
            notes.add("WARNING: layout already contains " + current
                    + " stair transitions but selected floors require " + target + ".");
            return false;
        }

        // At least 32 rounds, or 32 per missing transition: missing 3 gives 96.
        int safety = Math.max(32, (target - current) * 32);
        while (current < target
                && safety-- > 0
                && underGlobalPieceCeiling(definition, placed)) {
            // Rebuilt every round because blueprintUses changes after each placement.
            List<DungeonDefinition.PieceDefinition> candidates = definition.pieces().values().stream()
                    .filter(DungeonDefinition.PieceDefinition::enabled)
                    .filter(DungeonDefinition.PieceDefinition::floorTransition)
                    .filter(policy -> blueprintUses.getOrDefault(policy.id(), 0) < policy.maxUses())
                    .filter(policy -> {
                        DungeonDefinition.RoomDefinition owner = findRoomForBlueprint(definition, policy.id());
                        // Only pieces owned by an enabled room of type "single" are used as
                        // transitions.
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

                // Each candidate gets a fresh decision budget, so a failed attempt does not starve
                // the next one.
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

        // Falling short, whether for lack of candidates, placements or piece room, adds a note and
        // returns false.
        if (current != target) {
            notes.add("Required floor transitions not satisfied: " + current + "/" + target);
            return false;
        }

        return true;
    }

    /**
     * Both codes are normalised before lookup. Unknown or disabled codes never connect, and each
     * side must list the other.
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
        Direction targetFace = target.direction();
        Direction candidateFace = rotatedCandidateMarker.direction();

        // Up or down faces never join, even when they face each other.
        if (targetFace.getAxis().isVertical() || candidateFace.getAxis().isVertical()) {
            return ExactConnectorJoin.invalid();
        }

        if (candidateFace != targetFace.getOpposite()) {
            return ExactConnectorJoin.invalid();
        }

        BlockPos targetPos = target.worldPos();
        // The candidate marker must sit one block beyond the target's face. Example: a target at
        // (10,64,5) facing EAST gives (11,64,5). With a rotated marker offset of (3,0,-2), the
        // origin becomes (8,64,7).
        BlockPos candidateWorld = targetPos.relative(targetFace);
        BlockPos localRotatedMarker = rotatedCandidateMarker.worldPos();
        BlockPos origin = new BlockPos(
                candidateWorld.getX() - localRotatedMarker.getX(),
                candidateWorld.getY() - localRotatedMarker.getY(),
                candidateWorld.getZ() - localRotatedMarker.getZ()
        );
        // Recomputes the marker's world position from the derived origin and confirms that the two
        // faces touch before the join is marked exact.
        BlockPos resolvedCandidate = localRotatedMarker.offset(origin);
        boolean exact = resolvedCandidate.equals(candidateWorld)
                && connectorFacesTouch(targetPos, targetFace, resolvedCandidate, candidateFace);
        return new ExactConnectorJoin(origin, resolvedCandidate, exact);
    }

}
