package com.welbelix.sgjourney_mobs.dungeon;

import com.google.gson.JsonObject;
import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.dungeon.data.DungeonDefinition;
import com.welbelix.sgjourney_mobs.gamekeeper.GamekeeperEncounter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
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
     * Holds the planning context for the current thread. When it is unset, the floor-plan note and
     * the budget summaries are left out, but generation still runs.
     */
    private static final ThreadLocal<PlanningContext> ACTIVE_CONTEXT = new ThreadLocal<>();
    /**
     * When a capture is set for this thread, generateAttempt stores the planned layout in it and
     * returns before any block is placed. When it is unset, the layout is committed to the world.
     */
    private static final ThreadLocal<PlanCapture> ACTIVE_PLAN_CAPTURE = new ThreadLocal<>();

    /**
     * Counts reported by the seam solid pass after commit. A false success rejects the attempt
     * even though the blocks are already placed.
     */
    private record SolidRepairResult(boolean success, int seams, int airCells, int restoredCells) {
    }

    /**
     * Piece list that carries its own collision index, so candidate validation can query only the
     * pieces near a bounding box.
     */
    private static final class TrackedPieceList extends ArrayList<PlacedPiece> {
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
            return collisionIndex.near(this, modCount, candidate);
        }
    }

    /**
     * A planned structure piece, expressed in world coordinates.
     */
    public record PlacedPiece(ResourceLocation blueprint, String roomCode, BlockPos origin, Rotation rotation,
            BoundingBox box, BlockPos usedMarkerPos, int endcapHallwaysRemaining, int routeDepth) {
    }

    /**
     * An open growth connector together with the endcap hallway budget and route depth it carries.
     */
    public record OpenConnector(String code, BlockPos worldPos, Direction direction, ResourceLocation owner,
            BlockPos connectionWorldPos, int endcapHallwaysRemaining, int routeDepth) {
    }

    /**
     * Optional in-memory handoff of the planned layout. When a capture is active, generation stops
     * after planning and commits no blocks.
     */
    private static final class PlanCapture {
        private PlannedDungeon value;
    }

    public record PlannedDungeon(GenerationResult result, DungeonDefinition definition, List<PlacedPiece> pieces) {
    }

    public record GenerationResult(boolean success, long seed, int pieces, int assemblyPieces, int openConnectors,
            Map<String, Integer> roomUses, BoundingBox bounds, List<String> notes, String message) {
        public static GenerationResult failure(long seed, String message, List<String> notes) {
            // A failure always reports zero pieces, an empty room map and null bounds. The notes
            // are copied, so later edits to the caller's list do not show up in the result.
            return new GenerationResult(false, seed, 0, 0, 0, Map.of(), null, List.copyOf(notes), message);
        }
    }

    private static GenerationResult generateAttempt(ServerLevel level, DungeonDefinition definition, BlockPos start,
            long seed) {
        List<String> notes = new ArrayList<>();
        if (!definition.valid()) {
            return GenerationResult.failure(seed, "Dungeon definition is schema-invalid: " + definition.id(), notes);
        }

        // The end room name comes from the raw JSON and is upper-cased. A missing or blank value
        // is rejected just below, before any random draw.
        String configuredEndRoom = configuredEndRoom(definition);
        DungeonDefinition.RoomDefinition configuredEnd = definition.rooms().get(configuredEndRoom);
        if (configuredEndRoom.isBlank() || configuredEnd == null || !configuredEnd.enabled()
                || !configuredEnd.type().equals("single") || configuredEnd.blueprints().isEmpty()) {
            return GenerationResult.failure(seed,
                    "generation.end_room must reference an enabled single room with blueprints.", notes);
        }

        RandomSource random = RandomSource.create(seed);
        Map<String, Integer> roomUses = new LinkedHashMap<>();
        Map<ResourceLocation, Integer> blueprintUses = new LinkedHashMap<>();
        List<PlacedPiece> placed = new TrackedPieceList();
        List<OpenConnector> open = new ArrayList<>();
        PlacedPiece shellPiece = null;

        // In any mode other than freeform, the shell is anchored at the requested start with no
        // rotation. Planning then starts from start shifted by the configured offset. The shell is
        // kept out of placed, so it never takes part in growth or the connector checks. It is only
        // put at the head of the committed layout.
        if (!definition.layout().mode().equals("freeform")) {
            ResourceLocation shell = definition.layout().shell();
            Optional<BoundingBox> shellBoxValue = shell == null ? Optional.empty()
                    : DungeonBlueprintCatalog.boundingBox(level, shell, start, Rotation.NONE);
            if (shellBoxValue.isEmpty()) {
                return GenerationResult.failure(seed, "Layout shell blueprint is missing: " + shell, notes);
            }
            BoundingBox shellBox = shellBoxValue.get();
            shellPiece = new PlacedPiece(shell, "$SHELL", start, Rotation.NONE, shellBox, null, 0, 0);
            DungeonDefinition.BlockOffset offset = definition.layout().startOffset();
            start = start.offset(offset.x(), offset.y(), offset.z());
            notes.add("Layout mode: " + definition.layout().mode() + " using shell " + shell + " with "
                    + definition.layout().zones().size() + " zone(s).");
        }

        DungeonDefinition.RoomDefinition startRoom = chooseStartRoom(definition);
        if (startRoom == null || startRoom.blueprints().isEmpty()) {
            return GenerationResult.failure(seed, "No enabled single room is available as a start room.", notes);
        }

        // This is the first draw from the seeded random. Reordering draws changes every layout
        // produced for a given seed.
        ResourceLocation startBlueprint = startRoom.blueprints()
                .get(random.nextInt(startRoom.blueprints().size()));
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
        addOpenConnectors(level, definition, initial.get(), initial.get().usedMarkerPos(), open);
        notes.add("Start: " + startRoom.code() + " -> " + startBlueprint);

        // Blueprints reserved for the end region are kept out of ordinary growth. They are placed
        // afterwards by the end path search.
        Set<ResourceLocation> deferredEndBlueprints = deferredEndBlueprints(level, definition);

        int endRegionPieces = 0;

        if (!growOrdinaryDungeonFromStart(level, definition, placed, open, roomUses, blueprintUses,
                random, start, deferredEndBlueprints, notes)) {
            return GenerationResult.failure(seed,
                    "Layout rejected: outward frontier growth could not satisfy the ordinary dungeon requirements.",
                    notes);
        }
        // Released only after ordinary growth has succeeded. A failed growth returns first, so
        // this is not reached on that path.
        BlockPos reservedEndTarget = releaseReservedEndFrontier();

        List<ResourceLocation> remainingEndPieces = requiredDeferredBlueprints(definition,
                deferredEndBlueprints, blueprintUses);
        if (!remainingEndPieces.isEmpty()) {
            int beforeEndRegion = placed.size();
            // Each search starts with a fresh decision budget, so earlier searches cannot use up
            // this one's budget.
            resetDecisionBudget();
            if (!solveRequiredEndPath(level, definition, remainingEndPieces, deferredEndBlueprints, placed, open,
                    roomUses, blueprintUses, start, definition.generation().assemblyClearanceHallways(),
                    reservedEndTarget, 0)) {
                notes.add("End path failed while connecting required deferred pieces to "
                        + configuredEndRoom(definition) + ".");
                return GenerationResult.failure(seed,
                        "Layout rejected: could not build a connected path to the designated end room.", notes);
            }
            // Counts only the pieces the end path search added. It is reported as assemblyPieces
            // and stays 0 when nothing was deferred.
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

        DungeonDefinition.RoomDefinition endRoom = definition.rooms().get(configuredEndRoom(definition));
        int endUses = roomUses.getOrDefault(configuredEndRoom(definition), 0);
        // The end room must appear at least once, even when its minUses is 0. For example, minUses
        // 3 needs 3 uses, and minUses 0 needs 1.
        if (endRoom == null || endUses < Math.max(1, endRoom.minUses())) {
            notes.add("Designated end room was not reached: " + configuredEndRoom(definition));
            return GenerationResult.failure(seed, "Layout rejected: designated end room was not generated.", notes);
        }
        notes.add("End reached: " + configuredEndRoom(definition) + " after " + endRegionPieces
                + " deferred connector-driven piece(s).");

        // Floor-transition pieces are not checked against their minimums here.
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

        List<DungeonDefinition.RoomDefinition> missingRequiredRooms = definition.rooms().values().stream()
                .filter(DungeonDefinition.RoomDefinition::enabled)
                .filter(room -> room.type().equals("single"))
                .filter(room -> {
                    // A room listed in requiredRooms needs at least one use. For example, minUses
                    // 0 and listed gives 1, while minUses 2 and listed gives 2.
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

        DungeonDefinition.RoomDefinition endcap = findEndcapRoom(level, definition);

        // Connectors that are already physically paired are dropped first, so they are not counted
        // as closure targets.
        prunePhysicallyPairedOpenConnectors(definition, open);
        int closureTargets = requiredClosureConnectors(definition, open).size();
        if (closureTargets > 0) {
            resetDecisionBudget();
            // Direct endcaps are tried before the routed search. Only the connectors still open
            // afterwards go on to that search.
            int directClosures = sealDirectEndcapsGreedily(level, definition, endcap, placed,
                    open, roomUses, blueprintUses);
            int remainingClosureTargets = requiredClosureConnectors(definition, open).size();
            if (directClosures > 0) {
                notes.add("Connector closure fast path: directly sealed " + directClosures
                        + " connector(s); " + remainingClosureTargets
                        + " require routed closure.");
            }

            // The depth limit grows with the target count but never drops below 64. For example, 3
            // targets give 64 and 10 targets give 160.
            int maxClosureDepth = Math.max(64, closureTargets * 16);
            resetDecisionBudget();
            // A failed closure search only adds a note. The layout is rejected only by the
            // physical pairing check below, and only when that check is switched on.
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
            List<String> connectorErrors = validatePhysicalConnectorPairs(level, definition, placed);
            if (!connectorErrors.isEmpty()) {
                notes.addAll(connectorErrors);
                return GenerationResult.failure(seed,
                        "Layout rejected: " + connectorErrors.size()
                                + " physical connector(s) were not paired.", notes);
            }
        }

        // The shell goes first, so it is committed before the pieces planned inside it.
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

        PlanCapture capture = ACTIVE_PLAN_CAPTURE.get();
        // Plan-only path: the result is recorded and returned here, and no blocks, markers,
        // objectives or encounter are created.
        if (capture != null) {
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
        for (PlacedPiece piece : committedLayout) {
            // Placement stops at the first failed piece. Nothing in this loop undoes pieces
            // already placed.
            if (!placePlanned(level, piece, random)) {
                notes.add("WARNING: failed to commit blueprint " + piece.blueprint() + " at "
                        + piece.origin().toShortString());
                break;
            }
            committed++;
        }

        if (committed != committedLayout.size()) {
            return GenerationResult.failure(seed,
                    "Layout planned, but structure placement failed after " + committed + " piece(s).",
                    notes);
        }

        // Runs only after every piece has been committed, since seams between neighbouring pieces
        // exist only once both sides are in the world.
        SolidRepairResult solidRepair = repairMissingSeamSolids(level, committedLayout, random);
        if (!solidRepair.success()) {
            return GenerationResult.failure(seed,
                    "Dungeon structures committed, but the overlap-safe solid merge pass failed.", notes);
        }
        notes.add("Overlap-safe structure merge: checked " + solidRepair.seams()
                + " permitted seam(s), inspected " + solidRepair.airCells()
                + " missing cell(s), restored " + solidRepair.restoredCells()
                + " authored solid(s), and replaced 0 existing blocks.");

        // Loot runs before entities. If loot fails, the attempt returns before any entity is
        // spawned.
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
        if (!entityMarkers.success()) {
            // Entity failure undoes the loot markers, but it leaves the committed structure blocks
            // in place.
            lootMarkers.rollback(level);
            notes.add("WARNING: entity marker processing failed: " + entityMarkers.message());
            return GenerationResult.failure(seed,
                    "Dungeon structures committed, but entity marker processing failed before cleanup.", notes);
        }
        notes.add("Entity marker processing: spawned " + entityMarkers.spawned()
                + " entity/entities from " + entityMarkers.planned() + " marker(s).");

        DungeonObjectiveManager.register(level, definition, committedLayout, seed);
        long enabledObjectives = definition.objectives().values().stream()
                .filter(DungeonDefinition.ObjectiveDefinition::enabled)
                .count();
        if (enabledObjectives > 0) {
            notes.add("Objective tracking: registered " + enabledObjectives
                    + " JSON-defined objective(s) for this dungeon instance.");
        }

        // Runs last, after the loot, entity and objective steps have all been given the committed
        // layout.
        int removedTechnicalMarkers = removeTechnicalMarkersAfterValidation(level, committedLayout);
        notes.add("Technical marker cleanup: removed " + removedTechnicalMarkers
                + " marker block(s) after full construction validation.");

        // Bounds cover every committed box, including the shell. They fall back to the shifted
        // start only when the layout is empty.
        int minY = committedLayout.stream().mapToInt(piece -> piece.box().minY()).min().orElse(start.getY());
        int maxY = committedLayout.stream().mapToInt(piece -> piece.box().maxY()).max().orElse(start.getY());
        int minX = committedLayout.stream().mapToInt(piece -> piece.box().minX()).min().orElse(start.getX());
        int maxX = committedLayout.stream().mapToInt(piece -> piece.box().maxX()).max().orElse(start.getX());
        int minZ = committedLayout.stream().mapToInt(piece -> piece.box().minZ()).min().orElse(start.getZ());
        int maxZ = committedLayout.stream().mapToInt(piece -> piece.box().maxZ()).max().orElse(start.getZ());
        if (planning != null) {
            notes.add(planning.budget().summary());
        }
        // Any exception from the encounter is logged and does not fail an otherwise successful
        // generation.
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
     * Returns only the configured start room, and only if it is enabled, single and has
     * blueprints. There is no fallback to another room, so null means the attempt fails.
     */
    private static DungeonDefinition.RoomDefinition chooseStartRoom(DungeonDefinition definition) {
        DungeonDefinition.RoomDefinition room = definition.rooms().get(definition.generation().startRoom());
        if (room != null && room.enabled() && room.type().equals("single") && !room.blueprints().isEmpty()) {
            return room;
        }
        return null;
    }

    /**
     * Smallest box holding every piece's box. An empty list gives a single-block box at the
     * fallback.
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
     * Reads generation.end_room straight from the source JSON and returns it upper-cased. The
     * result is blank when the section or key is missing, or when the value is not a primitive.
     */
    private static String configuredEndRoom(DungeonDefinition definition) {
        if (definition.source().has("generation") && definition.source().get("generation").isJsonObject()) {
            JsonObject generation = definition.source().getAsJsonObject("generation");
            if (generation.has("end_room") && generation.get("end_room").isJsonPrimitive()) {
                return generation.get("end_room").getAsString().toUpperCase();
            }
            return "";
        }
        return "";
    }

    /**
     * Special rooms, rooms at maxUses and, when growth is needed, rooms that cannot grow are
     * skipped. If any remaining room is below its minUses, only those rooms are drawn from.
     * Otherwise every remaining room is eligible.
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

}
