package com.welbelix.sgjourney_mobs.dungeon;
import com.welbelix.sgjourney_mobs.dungeon.data.DungeonDefinition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class DungeonGenerator {
    /**
     * This holds the planning budget for the current thread. When it is null, node visits and
     * backtracks are unlimited.
     */
    private static final ThreadLocal<PlanningContext> ACTIVE_CONTEXT = new ThreadLocal<>();
    /**
     * Rotations are tried in this order, and the first one that fits wins, so NONE is preferred.
     */
    private static final Rotation[] ROTATIONS = {Rotation.NONE, Rotation.CLOCKWISE_90, Rotation.CLOCKWISE_180, Rotation.COUNTERCLOCKWISE_90};

    private record BlueprintCandidate(String roomCode, ResourceLocation blueprint, int connectorCount,
                                      int flexibility) { }

    private record ExactConnectorJoin(BlockPos origin, BlockPos candidateConnectorWorld, boolean isExact) {
        /**
         * The positions here are placeholders. Callers must check isExact before using origin.
         */
        private static ExactConnectorJoin invalid() {
            return new ExactConnectorJoin(BlockPos.ZERO, BlockPos.ZERO, false);
        }
    }

    public record PlacedPiece(ResourceLocation blueprint, String roomCode, BlockPos origin, Rotation rotation,
                              BoundingBox box, BlockPos usedMarkerPos, int endcapHallwaysRemaining, int routeDepth) { }

    public record OpenConnector(String code, BlockPos worldPos, Direction direction, ResourceLocation owner,
                                BlockPos connectionWorldPos, int endcapHallwaysRemaining, int routeDepth) { }

    // Re-places the piece's template, clipped to each run of air cells along the seam's longest axis.
    private static boolean repairAirRunsFromPiece(ServerLevel level, PlacedPiece piece, BoundingBox seam, RandomSource random) {
        Optional<StructureTemplate> optional = level.getStructureManager().get(piece.blueprint());
        // This is the only failure case. Returning true does not mean any cell was filled.
        if (optional.isEmpty()) return false;
        StructureTemplate template = optional.get();
        int sizeX = seam.maxX() - seam.minX() + 1;
        int sizeY = seam.maxY() - seam.minY() + 1;
        int sizeZ = seam.maxZ() - seam.minZ() + 1;
        // Runs follow the seam's longest axis, with ties going to X, then Y. A seam of size 1×4×4
        // runs along Y; a seam of size 1×3×8 runs along Z.
        Direction.Axis runAxis = sizeX >= sizeY && sizeX >= sizeZ
                ? Direction.Axis.X
                : (sizeY >= sizeZ ? Direction.Axis.Y : Direction.Axis.Z);

        // The two outer coordinates are the axes other than the run axis, in the same order
        // axisPos expects: (Y,Z) for X, (X,Z) for Y, and (X,Y) for Z.
        int firstOuterMin = runAxis == Direction.Axis.X ? seam.minY() : seam.minX();
        int firstOuterMax = runAxis == Direction.Axis.X ? seam.maxY() : seam.maxX();
        int secondOuterMin = runAxis == Direction.Axis.Z ? seam.minY() : seam.minZ();
        int secondOuterMax = runAxis == Direction.Axis.Z ? seam.maxY() : seam.maxZ();
        int runMin = runAxis == Direction.Axis.X ? seam.minX() : (runAxis == Direction.Axis.Y ? seam.minY() : seam.minZ());
        int runMax = runAxis == Direction.Axis.X ? seam.maxX() : (runAxis == Direction.Axis.Y ? seam.maxY() : seam.maxZ());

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
                    BoundingBox clippedRun = axisBox(runAxis, airRunStart, airRunEnd, first, second);
                    // The clip box covers only the current air run, so blocks that are already
                    // solid in the seam are never overwritten. STRUCTURE_AND_AIR also skips the
                    // template's own air, so only the template's solid cells are written.
                    StructurePlaceSettings settings = settings(piece.rotation())
                            .setIgnoreEntities(true)
                            .setBoundingBox(clippedRun)
                            .addProcessor(BlockIgnoreProcessor.STRUCTURE_AND_AIR);
                    // The origin and rotation are the piece's recorded ones, so the clipped copy
                    // lands on the same cells the piece first occupied.
                    template.placeInWorld(level, piece.origin(), piece.origin(), settings, random, 2);
                }
            }
        }
        return true;
    }

    private static BlockPos axisPos(Direction.Axis axis, int run, int first, int second) {
        return switch (axis) {
            case X -> new BlockPos(run, first, second);
            case Y -> new BlockPos(first, run, second);
            case Z -> new BlockPos(first, second, run);
        };
    }

    private static BoundingBox axisBox(Direction.Axis axis, int runStart, int runEnd, int first, int second) {
        BlockPos start = axisPos(axis, runStart, first, second);
        BlockPos end = axisPos(axis, runEnd, first, second);
        return new BoundingBox(start.getX(), start.getY(), start.getZ(), end.getX(), end.getY(), end.getZ());
    }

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

    private static SolidRepairResult repairMissingSeamSolids(ServerLevel level, List<PlacedPiece> placed,
                                                             RandomSource random) {
        int seams = 0;
        int airCells = 0;
        int restoredCells = 0;
        // Every pair of placed pieces is checked once, which is quadratic in the number of pieces.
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
                // The left piece fills first and the right piece then fills whatever is still air.
                // If the left template is missing, the right piece is not tried and the whole
                // repair stops.
                if (!repairAirRunsFromPiece(level, left, seam, random) || !repairAirRunsFromPiece(level, right, seam, random)) {
                    // Seams handled before this one have already been changed in the world. The
                    // counts report the work up to this point.
                    return new SolidRepairResult(false, seams, airCells, restoredCells);
                }
                // Worked example: 6 air cells before and 1 after gives 5 restored.
                restoredCells += missingBefore - countAirCells(level, seam);
            }
        }
        return new SolidRepairResult(true, seams, airCells, restoredCells);
    }

    private record SolidRepairResult(boolean success, int seams, int airCells, int restoredCells) { }

    private static Optional<PlacedPiece> attachBranchSeed(ServerLevel level, DungeonDefinition definition,
                                                          List<PlacedPiece> placed, List<OpenConnector> open,
                                                          RandomSource random) {
        // Targets are tried in random order, but candidates for each target are tried in a
        // deterministic order.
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
                    // Branch seeds need at least 3 connectors, and all of them must lie within 3
                    // blocks vertically. The span is measured unrotated, which is enough because
                    // every rotation turns about the vertical axis.
                    if (connectors < 3) {
                        continue;
                    }
                    int minY = connectionMarkers.stream().mapToInt(marker -> marker.worldPos().getY()).min().orElse(0);
                    int maxY = connectionMarkers.stream().mapToInt(marker -> marker.worldPos().getY()).max().orElse(0);
                    if (maxY - minY > 3) {
                        continue;
                    }
                    // Flexibility is the widest connectsTo list among the piece's markers. Unknown
                    // connector codes are ignored, and it is 0 when none are known.
                    int flexibility = connectionMarkers.stream()
                            .map(marker -> definition.connectors().get(DungeonDefinition.normalizeConnectorCode(marker.code())))
                            .filter(Objects::nonNull)
                            .mapToInt(connector -> connector.connectsTo().size())
                            .max()
                            .orElse(0);
                    candidates.add(new BlueprintCandidate(room.code(), blueprint, connectors, flexibility));
                }
            }
            // The sort is stable, so candidates that tie keep the order of rooms and blueprints.
            candidates.sort(Comparator.comparingInt(BlueprintCandidate::flexibility).reversed()
                    .thenComparing(Comparator.comparingInt(BlueprintCandidate::connectorCount).reversed()));
            for (BlueprintCandidate candidate : candidates) {
                Optional<PlacedPiece> result = tryAttachDeterministic(level, definition, candidate.blueprint(),
                        candidate.roomCode(), target, placed);
                if (result.isPresent()) {
                    // The target is consumed only after a piece actually attaches.
                    consumeOpen(open, target);
                    return result;
                }
            }
        }
        return Optional.empty();
    }


    private static Optional<PlacedPiece> tryAttachDeterministic(ServerLevel level, DungeonDefinition definition,
                                                                ResourceLocation blueprint, String roomCode, OpenConnector target,
                                                                List<PlacedPiece> placed) {
        for (Rotation rotation : ROTATIONS) {
            List<DungeonBlueprintCatalog.ConnectionMarker> markers = DungeonBlueprintCatalog.connectionMarkers(level, blueprint,
                    BlockPos.ZERO, rotation);
            for (DungeonBlueprintCatalog.ConnectionMarker marker : markers) {
                PlanningContext planning = ACTIVE_CONTEXT.get();
                // One budget node is charged per marker tried, before the connector codes are
                // compared. Running out aborts every remaining rotation.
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
                // Cheap checks run first. A missing bounding box, a layout rule, a collision or a
                // placement rule each rejects this marker only.
                if (box == null
                        || !layoutAllows(definition, blueprint, box)
                        || collides(box, placed)
                        || !placementAllowed(level, definition, blueprint, origin, rotation, wantedMarkerPos.getY(), placed)) {
                    continue;
                }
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


    private static boolean solveAssemblyStages(ServerLevel level, DungeonDefinition definition, String roomCode,
                                               DungeonDefinition.AssemblyDefinition assembly,
                                               List<PlacedPiece> placed, List<OpenConnector> open,
                                               Map<ResourceLocation, Integer> blueprintUses, int stageIndex) {
        prunePhysicallyPairedOpenConnectors(definition, open);
        if (stageIndex >= assembly.stages().size()) {
            // After the last stage, success requires that no connector owned by the assembly is
            // left open.
            return open.stream().noneMatch(connector -> isAssemblyConnectorOwnedBy(assembly, connector));
        }
        DungeonDefinition.AssemblyStageDefinition stage = assembly.stages().get(stageIndex);
        List<ResourceLocation> remaining = new ArrayList<>();
        for (String group : stage.groups()) {
            int required = assembly.requiredPieces().getOrDefault(group, 0);
            List<ResourceLocation> groupBlueprints = assembly.pieces().getOrDefault(group, List.of());
            // Groups with no requirement or no blueprints add nothing to this stage.
            if (required <= 0 || groupBlueprints.isEmpty()) {
                continue;
            }
            int already = 0;
            for (PlacedPiece piece : placed) {
                if (groupBlueprints.contains(piece.blueprint())) {
                    already++;
                }
            }
            // The group's blueprints are cycled to fill the shortfall. Example: required 3, group
            // [a,b] and 1 already placed gives b, then a. Any placed piece whose blueprint is in
            // the group counts as already placed.
            for (int i = already; i < required; i++) {
                remaining.add(groupBlueprints.get(i % groupBlueprints.size()));
            }
        }
        return solveAssemblyStage(level, definition, roomCode, assembly, stageIndex, stage, remaining, placed, open, blueprintUses, 0);
    }


    private static boolean solveAssemblyStage(ServerLevel level, DungeonDefinition definition, String roomCode,
                                              DungeonDefinition.AssemblyDefinition assembly, int stageIndex,
                                              DungeonDefinition.AssemblyStageDefinition stage,
                                              List<ResourceLocation> remaining, List<PlacedPiece> placed,
                                              List<OpenConnector> open,
                                              Map<ResourceLocation, Integer> blueprintUses, int depth) {
        PlanningContext planning = ACTIVE_CONTEXT.get();
        // With no active context the search has no budget and is limited only by the depth cap and
        // the number of moves.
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
        // This caps the recursion depth for a single stage even when no planning budget is active.
        if (depth > 96) {
            return false;
        }

        List<OpenConnector> targets = open.stream()
                .filter(connector -> stage.targetConnectors().contains(connector.code()))
                .filter(connector -> isAssemblyConnectorOwnedBy(assembly, connector))
                .toList();
        if (targets.isEmpty()) {
            return false;
        }

        List<AssemblyMove> moves = new ArrayList<>();
        // Duplicate entries in remaining are tried only once per target. Removing a placed
        // blueprint from nextRemaining still removes just one occurrence.
        Set<ResourceLocation> uniqueRemaining = new LinkedHashSet<>(remaining);
        Set<String> seenMoves = new LinkedHashSet<>();
        for (OpenConnector target : targets) {
            for (ResourceLocation blueprint : uniqueRemaining) {
                DungeonDefinition.PieceDefinition policy = definition.piece(blueprint);
                // Pieces that are disabled, or whose use count has reached maxUses, are never
                // proposed.
                if (!policy.enabled() || blueprintUses.getOrDefault(blueprint, 0) >= policy.maxUses()) {
                    continue;
                }
                List<PlacedPiece> candidates = findAssemblyCandidatesFiltered(level, definition, blueprint, roomCode,
                        target, placed, stage.pieceConnectors());
                for (PlacedPiece candidate : candidates) {
                    // The key includes usedMarkerPos because the consumed marker decides which
                    // connectors the piece opens.
                    String key = target.worldPos().asLong() + ":" + target.code() + ":" + blueprint + ":"
                            + candidate.rotation().name() + ":" + candidate.origin().asLong() + ":" + candidate.usedMarkerPos().asLong();
                    if (!seenMoves.add(key)) continue;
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
            // This snapshot is taken after pruning, so undoing a failed move restores exactly this
            // list.
            List<OpenConnector> openBefore = new ArrayList<>(open);
            int placedBefore = placed.size();
            int usedBefore = blueprintUses.getOrDefault(move.blueprint(), 0);
            consumeOpen(open, move.target());
            placed.add(move.piece());
            blueprintUses.put(move.blueprint(), usedBefore + 1);
            // This is called only after the target has been consumed and the piece has been
            // recorded. The used marker is passed so that it is not reopened.
            addOpenConnectors(level, definition, move.piece(), move.piece().usedMarkerPos(), open);
            prunePhysicallyPairedOpenConnectors(definition, open);
            List<ResourceLocation> nextRemaining = new ArrayList<>(remaining);
            nextRemaining.remove(move.blueprint());
            if (solveAssemblyStage(level, definition, roomCode, assembly, stageIndex, stage, nextRemaining,
                    placed, open, blueprintUses, depth + 1)) {
                // On success, placed, open and blueprintUses are left holding the solution.
                return true;
            }
            while (placed.size() > placedBefore) {
                placed.remove(placed.size() - 1);
            }
            open.clear();
            open.addAll(openBefore);
            // The key is removed rather than set to 0, so the map matches its state before the
            // move.
            if (usedBefore == 0) {
                blueprintUses.remove(move.blueprint());
            } else {
                blueprintUses.put(move.blueprint(), usedBefore);
            }
            // When the budget refuses another backtrack, the whole search is abandoned. Later
            // moves are not tried.
            if (planning != null && !planning.budget().backtrack()) {
                return false;
            }
        }
        return false;
    }


    private static int assemblyAutoPairsClosed(ServerLevel level, DungeonDefinition definition,
                                               List<OpenConnector> open, OpenConnector target, PlacedPiece candidate) {
        // This works on a copy so that scoring a move never changes the live open list.
        List<OpenConnector> simulated = new ArrayList<>(open);
        consumeOpen(simulated, target);
        addOpenConnectors(level, definition, candidate, candidate.usedMarkerPos(), simulated);
        int beforePrune = simulated.size();
        prunePhysicallyPairedOpenConnectors(definition, simulated);
        // The consumed target is removed before the baseline count is taken, so only pairs closed
        // by pruning are counted. For example, 4 connectors pruned counts as 2 pairs.
        return Math.max(0, (beforePrune - simulated.size()) / 2);
    }


    private static int assemblyStageSocketsRemainingAfterMove(ServerLevel level, DungeonDefinition definition,
                                                              DungeonDefinition.AssemblyDefinition assembly,
                                                              DungeonDefinition.AssemblyStageDefinition stage,
                                                              List<OpenConnector> open, OpenConnector target,
                                                              PlacedPiece candidate) {
        // This simulates the move on a copy, the same way assemblyAutoPairsClosed does.
        List<OpenConnector> simulated = new ArrayList<>(open);
        consumeOpen(simulated, target);
        addOpenConnectors(level, definition, candidate, candidate.usedMarkerPos(), simulated);
        prunePhysicallyPairedOpenConnectors(definition, simulated);
        Set<String> relevant = new LinkedHashSet<>();
        relevant.addAll(stage.targetConnectors());
        relevant.addAll(stage.pieceConnectors());
        relevant.addAll(stage.requireClosed());
        // Only connectors owned by this assembly and named by the stage are counted. A lower count
        // ranks a move earlier.
        int count = 0;
        for (OpenConnector connector : simulated) {
            if (!isAssemblyConnectorOwnedBy(assembly, connector)) continue;
            if (relevant.contains(connector.code())) count++;
        }
        return count;
    }

    private record AssemblyMove(OpenConnector target, ResourceLocation blueprint, PlacedPiece piece,
                                int autoPairsClosed, int stageSocketsRemaining) { }
}
