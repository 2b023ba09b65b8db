package com.welbelix.sgjourney_mobs.dungeon;

import com.welbelix.sgjourney_mobs.dungeon.data.DungeonDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class DungeonGenerator {

    /**
     * A piece list that carries its own collision index. Each instance, including a copy, starts
     * with a new empty index, so simulated lists never share index state with the list they were
     * copied from.
     */
    private static final class TrackedPieceList extends ArrayList<PlacedPiece> {
        private final CollisionIndex collisionIndex = new CollisionIndex();

        TrackedPieceList() { }

        TrackedPieceList(Collection<? extends PlacedPiece> values) {
            super(values);
        }

        Iterable<PlacedPiece> near(BoundingBox candidate) {
            // modCount is ArrayList's structural-change counter and is passed along with the list
            // itself.
            return collisionIndex.near(this, modCount, candidate);
        }
    }

    public record PlacedPiece(ResourceLocation blueprint, String roomCode, BlockPos origin, Rotation rotation,
                              BoundingBox box, BlockPos usedMarkerPos, int endcapHallwaysRemaining, int routeDepth) {
    }

    public record OpenConnector(String code, BlockPos worldPos, Direction direction, ResourceLocation owner,
                                BlockPos connectionWorldPos, int endcapHallwaysRemaining, int routeDepth) {
    }

    private static List<OpenConnector> ordinaryGrowthTargets(DungeonDefinition definition, List<OpenConnector> open,
                                                             RandomSource random, BlockPos start,
                                                             Set<BlockPos> allowedFrontier) {
        List<OpenConnector> targets = open.stream()
                .filter(connector -> isGrowthConnector(definition, connector.code()))
                .filter(DungeonGenerator::availableForOrdinaryGrowth)
                .filter(connector -> allowedFrontier == null || allowedFrontier.contains(connector.worldPos()))
                .collect(Collectors.toCollection(ArrayList::new));
        // Shuffling before a stable sort puts tied connectors in random order.
        shuffle(targets, random);
        // Connectors that still owe endcap hallways come first; most of the time the rest
        // prefer pushing away from the start position.
        Comparator<OpenConnector> order = Comparator.comparingInt(OpenConnector::endcapHallwaysRemaining).reversed();
        // The outward tie-break applies on two of every three calls, when nextInt(3) gives 1 or 2.
        // With zero or one target no random value is drawn, so the random sequence only advances
        // when there is a real choice.
        if (targets.size() > 1 && random.nextInt(3) != 0) {
            order = order.thenComparing(outwardConnectorComparator(start).reversed());
        }
        targets.sort(order);
        return targets;
    }

    /**
     * Checks whether placing candidate would still let every mandatory branch be routed. It plays
     * the placement out on copies of placed, open and blueprintUses, so nothing the caller holds
     * is changed. The target is consumed before the candidate's connectors are added and pruned,
     * matching the order used for real placements.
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
        // A fresh counter per check gives each candidate its own 20000-node budget.
        return routeMandatoryBranchHallways(level, definition, simulatedPlaced, simulatedOpen, simulatedUses,
                new int[]{0});
    }

    /**
     * Depth-first search for a chain of straight hallways that pays off every connector still
     * owing endcap hallways. It returns true once no growth connector has endcapHallwaysRemaining
     * above 0. Each branch works on fresh copies of placed, open and uses, so a failed branch
     * leaves the caller's state as it was. visitedNodes is one shared counter for the whole
     * search, so the 20000 limit caps total work rather than depth.
     */
    private static boolean routeMandatoryBranchHallways(ServerLevel level, DungeonDefinition definition,
                                                        List<PlacedPiece> placed, List<OpenConnector> open,
                                                        Map<ResourceLocation, Integer> blueprintUses,
                                                        int[] visitedNodes) {
        // Bounded depth-first search: give up once too many nodes have been visited.
        if (++visitedNodes[0] > 20000) return false;
        prunePhysicallyPairedOpenConnectors(definition, open);
        // The connector owing the most hallways is routed first. If several are tied, max keeps
        // whichever the stream meets first.
        OpenConnector target = open.stream()
                .filter(connector -> definition.generation().growthConnectors().contains(connector.code()))
                .filter(connector -> connector.endcapHallwaysRemaining() > 0)
                .max(Comparator.comparingInt(OpenConnector::endcapHallwaysRemaining))
                .orElse(null);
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
     * Endcap, floor-transition and assembly-owned pieces are exempt, and disabled pieces are
     * ignored. A blueprint never used counts as 0. For example, minUses 2 with one use fails.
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

    private static boolean requiredOrdinaryRoomMinimumsMet(DungeonDefinition definition,
                                                           Map<String, Integer> roomUses,
                                                           Set<ResourceLocation> deferredBlueprints) {
        for (DungeonDefinition.RoomDefinition room : definition.rooms().values()) {
            // The isEmpty test is needed because allMatch on an empty list is true. Without it, a
            // room with no blueprints would count as fully deferred and be skipped. With it, such
            // a room still counts, so it fails whenever its minUses is above 0.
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
     * Keeps trying to place one copy of blueprint. After each failed pass it grows the frontier by
     * one hallway and tries again. It returns false without placing anything if the global ceiling
     * or the blueprint's maxUses is already reached, or if no frontier can be extended.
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
            // On success this has already removed the target from open, so only placed, the use
            // counts and the new connectors are updated here.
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
                return false;
            }
        }
        return false;
    }

    /**
     * Same growth loop as for a single blueprint, but any enabled blueprint of the room under its
     * maxUses may be used, tried against every ordinary growth target.
     */
    private static boolean attachRequiredRoomGrowing(ServerLevel level, DungeonDefinition definition,
                                                     DungeonDefinition.RoomDefinition room, List<PlacedPiece> placed,
                                                     List<OpenConnector> open, Map<String, Integer> roomUses,
                                                     Map<ResourceLocation, Integer> blueprintUses,
                                                     RandomSource random, BlockPos start, List<String> notes) {
        while (underGlobalPieceCeiling(definition, placed)
                && roomUses.getOrDefault(room.code(), 0) < room.maxUses()) {
            resetDecisionBudget();
            // Iterating shuffled copies lets open be modified on success; the method returns
            // straight after.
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
     * Adds at most one hallway, trying targets in comparator order with no shuffle. The
     * straight-hallway attempt comes first. The fallback accepts any enabled non-floor-transition
     * hallway under its maxUses, endcaps included, unlike the mandatory routing search.
     */
    private static boolean extendAnyOrdinaryFrontier(ServerLevel level, DungeonDefinition definition,
                                                     List<PlacedPiece> placed, List<OpenConnector> open,
                                                     Map<String, Integer> roomUses,
                                                     Map<ResourceLocation, Integer> blueprintUses,
                                                     RandomSource random, BlockPos start) {
        if (!underGlobalPieceCeiling(definition, placed)) return false;
        // toList gives a snapshot, so consumeOpen on open inside the loop does not disturb this
        // iteration.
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
     * Removes the chosen target from open but does not add the piece to placed or update any
     * counts; the caller must do both.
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
     * Neither checks maxUses nor removes target from open; both are left to the caller.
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

    private static Optional<PlacedPiece> attachSpecificRoomAnywhere(ServerLevel level, DungeonDefinition definition,
                                                                    DungeonDefinition.RoomDefinition room,
                                                                    List<PlacedPiece> placed,
                                                                    List<OpenConnector> open,
                                                                    RandomSource random) {
        // The blueprint order is shuffled once and reused for every target.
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
     * Does not remove target from open; the caller must consume it on success.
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
     * Only open connectors coded C5 or C6 are considered, whatever their growth status, and the
     * enabled flag of the blueprints is not checked here.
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
     * Returns the first enabled single room, in the map's iteration order, whose blueprints carry
     * the marker, or null if none does.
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
     * Three tiers, each used only when the one before finds nothing. The R12 tier does not check
     * that the room actually has an endcap piece.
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
                // Marker values are counts summed over every key starting with CN, so one marker
                // seen twice counts as 2 and fails the test.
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
     * The starting piece has no used marker (null) and routeDepth 0. Door pieces begin owing their
     * minHallwaysBeforeEndcap; every other piece owes none.
     */
    private static Optional<PlacedPiece> planInitial(ServerLevel level, DungeonDefinition definition,
                                                     ResourceLocation blueprint, BlockPos origin, Rotation rotation,
                                                     String roomCode) {
        Optional<BoundingBox> boxValue = DungeonBlueprintCatalog.boundingBox(level, blueprint, origin, rotation);
        if (boxValue.isEmpty()) return Optional.empty();
        BoundingBox box = boxValue.get();
        // A box that the layout rules reject is treated the same as a blueprint whose box cannot
        // be computed.
        if (!layoutAllows(definition, blueprint, box)) return Optional.empty();
        int endcapHallways = definition.piece(blueprint).door()
                ? definition.piece(blueprint).minHallwaysBeforeEndcap()
                : 0;
        return Optional.of(new PlacedPiece(blueprint, roomCode, origin, rotation, box, null, endcapHallways, 0));
    }

    private static boolean placePlanned(ServerLevel level, PlacedPiece piece, RandomSource random) {
        Optional<StructureTemplate> optional = level.getStructureManager().get(piece.blueprint());
        // An unknown blueprint places nothing and reports false instead of throwing.
        if (optional.isEmpty()) return false;
        StructurePlaceSettings settings = settings(piece.rotation());
        StructureTemplate template = ArmorStandStructureEntities.armorStandOnlyCopy(level, optional.get());
        // Flag 2 sends block changes to clients without triggering neighbour updates. The origin
        // serves as both the placement position and the pivot.
        return template.placeInWorld(level, piece.origin(), piece.origin(), settings, random, 2);
    }
}
