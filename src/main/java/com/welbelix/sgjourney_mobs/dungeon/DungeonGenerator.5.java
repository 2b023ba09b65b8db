package com.welbelix.sgjourney_mobs.dungeon;
import com.welbelix.sgjourney_mobs.dungeon.data.DungeonDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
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

public final class DungeonGenerator {
	/**
	 * When no planning context is set on this thread, zero floor transitions are required.
	 */
	private static final ThreadLocal<PlanningContext> ACTIVE_CONTEXT = new ThreadLocal<>();

	// Piece list that keeps a spatial index for fast collision lookups; modCount lets the index detect changes.
	private static final class TrackedPieceList extends ArrayList<PlacedPiece> {
		private final CollisionIndex collisionIndex = new CollisionIndex();

		TrackedPieceList() {
		}

		TrackedPieceList(Collection<? extends PlacedPiece> values) {
			super(values);
		}

		Iterable<PlacedPiece> near(BoundingBox candidate) {
			return this.collisionIndex.near(this, this.modCount, candidate);
		}
	}

	public record PlacedPiece(ResourceLocation blueprint,
							  String roomCode,
							  BlockPos origin,
							  Rotation rotation,
							  BoundingBox box,
							  BlockPos usedMarkerPos,
							  int endcapHallwaysRemaining,
							  int routeDepth) {
	}

	public record OpenConnector(String code, BlockPos worldPos, Direction direction, ResourceLocation owner,
			BlockPos connectionWorldPos, int endcapHallwaysRemaining, int routeDepth) {
	}

	/**
	 * Counts at origin ZERO with no rotation, so the count belongs to the blueprint rather than to
	 * one placement. A count of 1 or less marks a dead end, 2 a straight hallway and 3 or more a
	 * branch.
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
	 * Each side is floored at 1 and an uninspectable blueprint counts as 1. For example, 0 by 5
	 * gives 5.
	 */
	private static int blueprintHorizontalArea(ServerLevel level, ResourceLocation blueprint) {
		return DungeonBlueprintCatalog.inspect(level, blueprint)
				.map(info -> Math.max(1, info.sizeX()) * Math.max(1, info.sizeZ()))
				.orElse(1);
	}

	/**
	 * Sums the uses still owed by enabled dead-end pieces (at most one growth connector). Endcaps,
	 * floor transitions and deferred blueprints are skipped, and overused pieces add 0.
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
	 * Attaches at most one hallway with three or more growth connectors to a target with no endcap
	 * hallways pending. Returns true only after the piece and its connectors are recorded.
	 */
	private static boolean extendAnyBranchingFrontier(ServerLevel level, DungeonDefinition definition,
			List<PlacedPiece> placed, List<OpenConnector> open, Map<String, Integer> roomUses,
			Map<ResourceLocation, Integer> blueprintUses, RandomSource random,
			BlockPos start) {
		if (!underGlobalPieceCeiling(definition, placed)) {
			return false;
		}
		// Passing null leaves the targets unrestricted by any frontier set.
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
		// Sorting is stable, so ties stay in shuffled order. Most growth connectors come first,
		// then the smallest footprint.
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
				// Each attach attempt starts from a reset budget.
				resetDecisionBudget();
				Optional<PlacedPiece> result = tryAttach(level, definition, blueprint,
						room.code(), target, placed, random);
				if (result.isEmpty()) {
					continue;
				}
				// Checked before any state changes, so a rejected placement leaves open and placed
				// untouched.
				if (!mandatoryBranchHallwaysRemainRoutable(level, definition, result.get(),
						target, placed, open, blueprintUses)) {
					continue;
				}
				// The target is consumed before the new connectors are added, and pruning runs
				// last so new connectors that face existing ones are dropped.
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
	 * Afterwards the frontier holds only this piece's still-open growth connectors.
	 */
	private static void resetActiveFrontierToPiece(ServerLevel level, DungeonDefinition definition,
			PlacedPiece piece, List<OpenConnector> open,
			Set<BlockPos> activeLevelFrontier) {
		activeLevelFrontier.clear();
		refreshActiveFrontierWithPiece(level, definition, piece, open, activeLevelFrontier);
	}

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
			// The marker the piece was attached by is already joined, so it never enters the
			// frontier.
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

	private static int requiredFloorTransitions() {
		PlanningContext planning = ACTIVE_CONTEXT.get();
		return planning == null ? 0 : planning.floorPlan().requiredTransitions();
	}

	private static boolean floorTransitionRequirementMet(DungeonDefinition definition,
			List<PlacedPiece> placed) {
		// Exact match, so placing more transitions than required also counts as unmet.
		return countFloorTransitions(definition, placed) == requiredFloorTransitions();
	}

	/**
	 * Returns the attached transition without adding it to placed or updating use counts; only the
	 * target connector is consumed here, so the caller must record the piece.
	 */
	private static Optional<PlacedPiece> tryPlaceOneFloorTransitionOnFrontier(ServerLevel level,
			DungeonDefinition definition, List<PlacedPiece> placed,
			List<OpenConnector> open, Map<ResourceLocation, Integer> blueprintUses,
			RandomSource random, BlockPos start, Set<BlockPos> allowedFrontier) {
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
		int remainingDeadEnds = remainingOrdinaryDeadEndObligations(level, definition, blueprintUses,
				deferredEndBlueprints(level, definition));
		// Keep enough open connectors around for the dead ends still to be placed.
		int desiredFrontierReserve = Math.max(3, Math.min(8, remainingDeadEnds + 2));
		int currentFrontierSize = targets.size();
		List<DungeonDefinition.PieceDefinition> orderedCandidates = shuffledCopy(candidates, random);
		orderedCandidates.sort(Comparator.comparingInt((DungeonDefinition.PieceDefinition policy) -> {
			int connectorCount = ordinaryGrowthConnectorCount(level, definition, policy.id());
			// Joining spends the target and the piece's own used marker, hence the minus 2. For
			// example, 5 targets and a 3-connector piece project 6; against a reserve of 4 that
			// scores 2, and lower scores are tried first.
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
	 * Works on copies; the TrackedPieceList copy builds its own collision index for the simulated
	 * state.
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
	 * Returns false and leaves the frontier empty when no exit of the transition can take a
	 * hallway.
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
	 * An exit counts if any usable hallway attaches to it. The loop keeps going after the first
	 * hit so the collector gets every growable exit. A null collector only tests. No usable
	 * hallways means false.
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
		// The used marker is excluded because the transition was attached there.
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
	 * Returns the attached piece without adding it to placed or updating use counts; only the
	 * target connector is consumed. The first pass covers blueprints under minUses, and the second
	 * covers single rooms under minUses.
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
		// Shuffling before the stable sort keeps the order random among blueprints with equal
		// keys.
		shuffle(requiredBlueprints, random);
		// Fewest growth connectors first, then the largest footprint.
		requiredBlueprints.sort(Comparator
				.comparingInt((ResourceLocation id) -> ordinaryGrowthConnectorCount(level, definition, id))
				.thenComparing(Comparator
						.comparingInt((ResourceLocation id) -> blueprintHorizontalArea(level, id))
						.reversed()));
		List<OpenConnector> targets = ordinaryGrowthTargets(definition, open, random, start, allowedFrontier);
		// Blueprints owned by an assembly are left out of the pending dead-end count.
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
				// Targets that still owe endcap hallways accept only hallways with exactly two
				// growth connectors.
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
		// Sorted by code so the fallback order does not depend on map iteration. Special rooms are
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
					// Same endcap-hallway rule as in the first pass.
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

	private static boolean extendFrontierForGrowth(ServerLevel level, DungeonDefinition definition,
			List<PlacedPiece> placed, List<OpenConnector> open, Map<String, Integer> roomUses,
			Map<ResourceLocation, Integer> blueprintUses, RandomSource random,
			BlockPos start, Set<BlockPos> allowedFrontier, boolean preferBranch,
			boolean allowBranching) {
		// A null allowedFrontier leaves the targets unrestricted.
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
		// This ordering counts every connection marker, while the filter above counts growth
		// connectors only.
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
				// Targets that still owe endcap hallways accept only pieces with exactly two
				// growth connectors.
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
				// With a restricted frontier, the consumed target leaves it and the new piece's
				// open growth connectors join it.
				if (allowedFrontier != null) {
					allowedFrontier.remove(target.worldPos());
					refreshActiveFrontierWithPiece(level, definition, value, open, allowedFrontier);
				}
				return true;
			}
		}
		return false;
	}

}
