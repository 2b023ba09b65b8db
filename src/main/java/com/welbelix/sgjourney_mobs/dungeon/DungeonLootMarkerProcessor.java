/*
 * Turns loot marker blocks in placed dungeon pieces into loot-table containers in three phases.
 * First it groups each piece's loot markers by code and splits each group into horizontally
 * touching clusters. It checks each cluster against the dungeon definition and plans one or two
 * target blocks per container. Next it snapshots the current state of every target position, then
 * places the blocks and seeds each loot holder's table. `process` does all of this in one call,
 * while `Batch` spreads the same phases over ticks under a time budget. A placement failure
 * restores the snapshot in reverse order, and a successful `Result` keeps the snapshot so the
 * caller can undo the work later; `validateBlueprint` reports mapping and grouping problems for a
 * blueprint without placing any block.
 */
package com.welbelix.sgjourney_mobs.dungeon;

import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.blocks.container.GoauldContainerBlock;
import com.welbelix.sgjourney_mobs.dungeon.data.DungeonDefinition;
import com.welbelix.sgjourney_mobs.dungeon.markers.DungeonLootMarkerBlock;
import com.welbelix.sgjourney_mobs.dungeon.markers.DungeonMarkerBlock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Converts authored loot-marker blocks into loot containers during
 * dungeon generation.
 */
public final class DungeonLootMarkerProcessor {
    /**
     * Only static entry points are offered, so no instance is ever built.
     */
    private DungeonLootMarkerProcessor() {
    }

    /**
     * Plans every piece before touching the world, so a planning error returns a failure with no
     * blocks changed. A placement error rolls back every snapshotted position before returning.
     */
    public static Result process(ServerLevel level, DungeonDefinition definition,
                                 List<DungeonGenerator.PlacedPiece> placed, long seed) {
        List<PendingContainer> pending = new ArrayList<>();
        // Shared across all pieces, so a world position reported as a loot marker by two different
        // pieces is rejected instead of producing two containers.
        Set<BlockPos> claimed = new LinkedHashSet<>();

        for (DungeonGenerator.PlacedPiece piece : placed) {
            // Insertion order keeps codes in the order the catalog first reports them, so
            // planning, and therefore which error is reported first, is repeatable for the same
            // input.
            Map<String, List<DungeonBlueprintCatalog.BlueprintMarker>> groups = new LinkedHashMap<>();
            for (DungeonBlueprintCatalog.BlueprintMarker marker : DungeonBlueprintCatalog.markers(
                    level, piece.blueprint(), piece.origin(), piece.rotation())) {
                if (marker.category().isLootMarker()) {
                    groups.computeIfAbsent(marker.code(), code -> new ArrayList<>()).add(marker);
                }
            }
            for (Map.Entry<String, List<DungeonBlueprintCatalog.BlueprintMarker>> group : groups.entrySet()) {
                String error = planMarkerGroup(level, definition, group.getKey(), group.getValue(),
                        claimed, pending);
                // The failure's marker count covers only containers planned before the failing
                // group.
                if (error != null) return Result.failure(countMarkers(pending), error);
            }
        }

        // The snapshot is taken once, after all planning and before the first setBlock, so
        // rollback always sees pre-placement states.
        Map<BlockPos, BlockState> originals = new LinkedHashMap<>();
        captureOriginals(level, pending, originals);
        int markerCount = countMarkers(pending);
        int placedBlocks = 0;
        for (PendingContainer container : pending) {
            for (PendingBlock target : container.blocks()) {
                if (!placeOrConfirm(level, target)) {
                    rollback(level, originals);
                    return Result.failure(markerCount,
                            "Could not place loot container block at " + target.pos().toShortString() + ".");
                }
                // Blocks that are not loot holders (the second half of a chest pair or the Goa'uld
                // companion) still count as placed but get no loot table.
                if (!target.lootHolder()) {
                    placedBlocks++;
                    continue;
                }
                BlockEntity blockEntity = level.getBlockEntity(target.pos());
                if (!(blockEntity instanceof RandomizableContainerBlockEntity lootContainer)) {
                    rollback(level, originals);
                    return Result.failure(markerCount,
                            "Configured loot state " + target.state() + " did not create a loot-capable container at "
                                    + target.pos().toShortString() + ".");
                }

                // Mixing the dungeon seed with the marker code and position gives each container
                // its own loot roll that repeats exactly when the same dungeon is regenerated with
                // the same seed.
                long lootSeed = deterministicLootSeed(seed, container.code(), target.pos());
                lootContainer.setLootTable(ResourceKey.create(Registries.LOOT_TABLE, container.lootTable()), lootSeed);
                // Filling the inventory now, with no player, means the items exist in the block
                // entity immediately instead of being rolled on first open; setChanged then marks
                // it for saving.
                lootContainer.unpackLootTable(null);
                lootContainer.setChanged();
                placedBlocks++;
            }
        }
        return Result.success(markerCount, pending.size(), placedBlocks, originals);
    }

    /**
     * Creates a resumable loot processor. Each tick works until the given
     * deadline; once finished or failed, the result stays available.
     */
    public static Batch batch(DungeonDefinition definition,
                              List<DungeonGenerator.PlacedPiece> placed,
                              long seed) {
        // Copying the piece list means later edits to the caller's list cannot shift the batch's
        // piece indices between ticks.
        return new Batch(definition, List.copyOf(placed), seed);
    }

    /**
     * Holds every cursor needed to resume the three phases (planning by piece, snapshot by block,
     * placement by block) across ticks. Each phase only starts once the previous one has finished
     * all its work.
     */
    public static final class Batch {
        private final DungeonDefinition definition;
        private final List<DungeonGenerator.PlacedPiece> pieces;
        private final long seed;
        /**
         * Filled during planning and never reordered, so the snapshot and placement cursors can
         * index into it safely across ticks.
         */
        private final List<PendingContainer> pending = new ArrayList<>();
        private final Set<BlockPos> claimed = new LinkedHashSet<>();
        private final Map<BlockPos, BlockState> originals = new LinkedHashMap<>();
        /**
         * Number of pieces already planned; a piece is always planned completely within one loop
         * pass, never split across ticks.
         */
        private int pieceIndex;
        /**
         * Placement cursor: the container being placed and the next block within it.
         */
        private int containerIndex;
        private int blockIndex;
        /**
         * Snapshot cursor, kept separate from the placement cursor because the snapshot must cover
         * every target before any block is placed.
         */
        private int snapshotContainerIndex;
        private int snapshotBlockIndex;
        private int placedBlocks;
        /**
         * Set once the last piece is planned, so failures during placement report the full planned
         * marker count.
         */
        private int markerCount;
        /**
         * Stays null until success or failure; after that tick does nothing and the value never
         * changes.
         */
        private Result result;

        private Batch(DungeonDefinition definition,
                      List<DungeonGenerator.PlacedPiece> pieces,
                      long seed) {
            this.definition = definition;
            this.pieces = pieces;
            this.seed = seed;
        }

        /**
         * The deadline is checked before each unit of work, so a tick called with a deadline
         * already passed makes no progress. One unit (a whole piece, one snapshot read or one
         * block placement) may run past the deadline.
         */
        public void tick(ServerLevel level, long deadlineNanos) {
            if (result != null) return;

            while (pieceIndex < pieces.size() && System.nanoTime() < deadlineNanos) {
                // The index is advanced before planning, so after a planning failure the piece
                // still counts as completed even though result already holds the failure.
                DungeonGenerator.PlacedPiece piece = pieces.get(pieceIndex++);
                Map<String, List<DungeonBlueprintCatalog.BlueprintMarker>> groups = new LinkedHashMap<>();
                for (DungeonBlueprintCatalog.BlueprintMarker marker : DungeonBlueprintCatalog.markers(
                        level, piece.blueprint(), piece.origin(), piece.rotation())) {
                    if (marker.category().isLootMarker()) {
                        groups.computeIfAbsent(marker.code(), code -> new ArrayList<>()).add(marker);
                    }
                }
                for (Map.Entry<String, List<DungeonBlueprintCatalog.BlueprintMarker>> group : groups.entrySet()) {
                    String error = DungeonLootMarkerProcessor.planMarkerGroup(
                            level, definition, group.getKey(), group.getValue(), claimed, pending);
                    if (error != null) {
                        result = Result.failure(DungeonLootMarkerProcessor.countMarkers(pending), error);
                        return;
                    }
                }
                // With an empty piece list this never runs and markerCount stays 0, which equals
                // the count for an empty pending list.
                if (pieceIndex == pieces.size()) {
                    markerCount = DungeonLootMarkerProcessor.countMarkers(pending);
                }
            }
            // Returning here keeps snapshotting from starting while any piece is still unplanned.
            if (pieceIndex < pieces.size()) return;

            while (snapshotContainerIndex < pending.size() && System.nanoTime() < deadlineNanos) {
                PendingContainer container = pending.get(snapshotContainerIndex);
                // Moving past an exhausted container uses one loop pass without reading the world,
                // so containers with no blocks are skipped safely.
                if (snapshotBlockIndex >= container.blocks().size()) {
                    snapshotContainerIndex++;
                    snapshotBlockIndex = 0;
                    continue;
                }
                PendingBlock block = container.blocks().get(snapshotBlockIndex++);
                // putIfAbsent keeps the first state seen for a position, matching captureOriginals
                // in the one-shot path.
                originals.putIfAbsent(block.pos(), level.getBlockState(block.pos()));
            }
            // Placement waits until every target position has been snapshotted, so a rollback can
            // restore all of them.
            if (snapshotContainerIndex < pending.size()) return;

            while (containerIndex < pending.size() && System.nanoTime() < deadlineNanos) {
                PendingContainer container = pending.get(containerIndex);
                if (blockIndex >= container.blocks().size()) {
                    containerIndex++;
                    blockIndex = 0;
                    continue;
                }
                PendingBlock target = container.blocks().get(blockIndex++);
                if (!DungeonLootMarkerProcessor.placeOrConfirm(level, target)) {
                    // Rollback also rewrites positions not yet placed, but only to the states they
                    // already had when snapshotted.
                    DungeonLootMarkerProcessor.rollback(level, originals);
                    result = Result.failure(markerCount,
                            "Could not place loot container block at " + target.pos().toShortString() + ".");
                    return;
                }
                // Only loot holders are checked for a loot-capable block entity; other halves are
                // counted without inspection.
                if (target.lootHolder()) {
                    BlockEntity blockEntity = level.getBlockEntity(target.pos());
                    if (!(blockEntity instanceof RandomizableContainerBlockEntity lootContainer)) {
                        DungeonLootMarkerProcessor.rollback(level, originals);
                        result = Result.failure(markerCount,
                                "Configured loot state " + target.state()
                                        + " did not create a loot-capable container at "
                                        + target.pos().toShortString() + ".");
                        return;
                    }
                    lootContainer.setLootTable(ResourceKey.create(Registries.LOOT_TABLE, container.lootTable()),
                            DungeonLootMarkerProcessor.deterministicLootSeed(seed, container.code(), target.pos()));
                    lootContainer.unpackLootTable(null);
                    lootContainer.setChanged();
                }
                // Counts every placed block, loot holder or not, matching the counter in process.
                placedBlocks++;
            }
            // With nothing planned, the first tick that reaches this point finishes at once with
            // zero containers and blocks.
            if (containerIndex >= pending.size()) {
                result = Result.success(markerCount, pending.size(), placedBlocks, originals);
            }
        }

        public boolean done() {
            return result != null;
        }

        public Result result() {
            return result;
        }

        /**
         * Reports planning progress only; it reaches totalPieces before any block has been placed.
         */
        public int completedPieces() {
            return pieceIndex;
        }

        public int totalPieces() {
            return pieces.size();
        }
    }

    /**
     * Checks a blueprint at the origin with no rotation and gathers every problem found instead of
     * stopping at the first. A code with a missing or mismatched mapping yields one error and its
     * states are not checked.
     */
    public static List<String> validateBlueprint(ServerLevel level, DungeonDefinition definition,
                                                 ResourceLocation blueprint) {
        List<String> errors = new ArrayList<>();
        Map<String, List<DungeonBlueprintCatalog.BlueprintMarker>> groups = new LinkedHashMap<>();
        for (DungeonBlueprintCatalog.BlueprintMarker marker : DungeonBlueprintCatalog.markers(
                level, blueprint, BlockPos.ZERO, Rotation.NONE)) {
            if (marker.category().isLootMarker()) {
                groups.computeIfAbsent(marker.code(), code -> new ArrayList<>()).add(marker);
            }
        }

        for (Map.Entry<String, List<DungeonBlueprintCatalog.BlueprintMarker>> group : groups.entrySet()) {
            String code = group.getKey();
            DungeonDefinition.LootMarkerDefinition loot = definition.lootMarker(code);
            if (loot == null || !loot.enabled()) {
                errors.add("Blueprint " + blueprint + " uses loot marker " + code
                        + " but its dungeon JSON mapping is missing or disabled");
                continue;
            }
            // Only the first marker's category is compared; every marker in a group shares one
            // code.
            if (loot.category() != group.getValue().get(0).category()) {
                errors.add("Blueprint " + blueprint + " uses " + group.getValue().get(0).category()
                        + " marker " + code + " but its dungeon JSON mapping belongs to " + loot.category());
                continue;
            }
            validateState(loot.singleState(), code + ".single_state").ifPresent(errors::add);
            if (loot.large() != null) {
                // The large first state decides the layout. A Goa'uld container expects a
                // companion part block as its second state, while any other container expects a
                // second loot-capable container.
                BlockState firstState = resolveState(loot.large().firstState(), Rotation.NONE).orElse(null);
                if (firstState != null && firstState.getBlock() instanceof GoauldContainerBlock) {
                    validateState(loot.large().firstState(), code + ".large.first_state").ifPresent(errors::add);
                    validateGoauldPartState(loot.large().secondState(), code + ".large.second_state").ifPresent(errors::add);
                } else {
                    validateState(loot.large().firstState(), code + ".large.first_state").ifPresent(errors::add);
                    validateState(loot.large().secondState(), code + ".large.second_state").ifPresent(errors::add);
                }
            }
            // Grouping messages start in lower case so they read on after the blueprint id.
            validateGrouping(code, group.getValue(), loot).ifPresent(message ->
                    errors.add("Blueprint " + blueprint + " " + message));
        }
        return errors;
    }

    /**
     * Returns an error message or null, adding to claimed and pending as it goes. A failure can
     * leave earlier clusters of the same group in pending, but both callers stop at the first
     * error. The marker list is never empty because groups are only created when a marker is
     * added.
     */
    private static String planMarkerGroup(ServerLevel level, DungeonDefinition definition, String code,
                                          List<DungeonBlueprintCatalog.BlueprintMarker> markers,
                                          Set<BlockPos> claimed, List<PendingContainer> pending) {
        DungeonDefinition.LootMarkerDefinition loot = definition.lootMarker(code);
        // Unlike validateBlueprint, planning also requires a loot table, since every container it
        // plans gets one.
        if (loot == null || !loot.enabled() || loot.singleState() == null || loot.lootTable() == null) {
            return "Loot marker " + code + " has no enabled, valid dungeon JSON mapping.";
        }
        if (loot.category() != markers.get(0).category()) {
            return "Loot marker " + code + " category does not match its dungeon JSON section.";
        }
        // Running the blueprint-level grouping check first guarantees each cluster below has one
        // or two markers that share a facing, and that a pair fits its layout.
        Optional<String> grouping = validateGrouping(code, markers, loot);
        if (grouping.isPresent()) {
            return grouping.get();
        }

        for (List<DungeonBlueprintCatalog.BlueprintMarker> component : horizontalComponents(markers)) {
            Direction facing = null;
            for (DungeonBlueprintCatalog.BlueprintMarker marker : component) {
                BlockPos pos = marker.worldPos();
                // A position already claimed by another cluster or piece aborts planning.
                if (!claimed.add(pos)) return "Multiple loot markers claim " + pos.toShortString() + ".";
                BlockState current = level.getBlockState(pos);
                // The world must still hold a marker block with the same code at the position the
                // blueprint reports, so planning only applies to pieces already committed to the
                // level.
                if (!(current.getBlock() instanceof DungeonMarkerBlock committed)
                        || !committed.markerCode().equals(code)) {
                    return "Committed loot marker " + code + " is missing at " + pos.toShortString() + ".";
                }
                BlockState state = level.getBlockState(pos);
                // The facing is read from the placed block, not from the blueprint state, so it
                // already includes the piece's rotation.
                if (!(state.getBlock() instanceof DungeonLootMarkerBlock)
                        || !state.hasProperty(DungeonLootMarkerBlock.FACING)) {
                    return "Committed loot marker " + code + " at " + pos.toShortString()
                            + " has no directional front state.";
                }
                Direction markerFacing = state.getValue(DungeonLootMarkerBlock.FACING);
                if (facing != null && markerFacing != facing) {
                    return "Adjacent loot markers " + code + " do not face the same direction.";
                }
                facing = markerFacing;
            }

            // Configured states are written facing north and rotated to the marker's front; for
            // example, a marker facing EAST gives CLOCKWISE_90, so a state with facing=north is
            // placed facing east.
            Rotation blueprintRotation = rotationFromNorth(facing);
            // A lone marker becomes one container from single_state that is also the loot holder.
            if (component.size() == 1) {
                BlockState state = resolveState(loot.singleState(), blueprintRotation).orElse(null);
                if (state == null) return "Loot marker " + code + " has an invalid single_state.";
                pending.add(new PendingContainer(code, loot.lootTable(), component.size(),
                    List.of(new PendingBlock(component.get(0).worldPos(), state, true))));
                continue;
            }

            // A pair reaching this point has a large definition, because grouping rejects pairs
            // without one and a Goa'uld layout is only detected from a large first state.
            DungeonDefinition.LargeLootDefinition large = loot.large();
            // The offset is rotated like the states; for example, offset (1,0,0) with CLOCKWISE_90
            // becomes (0,0,1), so the second block is one step south of the first.
            int[] offset = rotateOffset(large.offsetX(), large.offsetY(), large.offsetZ(), blueprintRotation);
            BlockPos firstPos = component.get(0).worldPos();
            BlockPos secondPos = firstPos.offset(offset[0], offset[1], offset[2]);
            // Cluster order comes from the Y, X, Z sort. When the offset from the first marker
            // misses the second, the pair is read the other way round; grouping has already proven
            // one direction fits.
            if (!secondPos.equals(component.get(1).worldPos())) {
                firstPos = component.get(1).worldPos();
                secondPos = firstPos.offset(offset[0], offset[1], offset[2]);
            }
            BlockState firstState = resolveState(large.firstState(), blueprintRotation).orElse(null);
            BlockState secondState = resolveState(large.secondState(), blueprintRotation).orElse(null);
            if (firstState == null || secondState == null) {
                return "Loot marker " + code + " has an invalid large container block state.";
            }

            // Goa'uld containers are laid out left to right relative to their front rather than by
            // the configured offset.
            if (firstState.getBlock() instanceof GoauldContainerBlock) {
                String error = planGoauldContainer(level, code, loot.lootTable(), component,
                        firstState, secondState, facing, claimed, pending);
                if (error != null) return error;
                continue;
            }

            // When both halves are chests, only the first half gets a loot table, so the pair
            // rolls loot once. Any other pair gets a table in each block.
            boolean sharedChestInventory = firstState.getBlock() instanceof ChestBlock
                    && secondState.getBlock() instanceof ChestBlock;
            pending.add(new PendingContainer(code, loot.lootTable(), component.size(), List.of(
                    new PendingBlock(firstPos, firstState, true),
                    new PendingBlock(secondPos, secondState, !sharedChestInventory))));
        }
        return null;
    }

    /**
     * Picks as controller the marker whose clockwise neighbour (from the facing) is the other
     * marker, and places the companion there. For example, facing NORTH gives EAST as the right
     * side: markers at x=0 and x=1 put the controller at x=0 and the companion at x=1.
     */
    private static String planGoauldContainer(ServerLevel level, String code,
                                              ResourceLocation lootTable,
                                              List<DungeonBlueprintCatalog.BlueprintMarker> component,
                                              BlockState controllerState,
                                              BlockState companionState,
                                              Direction facing,
                                              Set<BlockPos> claimed,
                                              List<PendingContainer> pending) {
        Direction right = facing.getClockWise();
        BlockPos controllerPos = component.get(0).worldPos();
        BlockPos first = component.get(0).worldPos();
        BlockPos second = component.get(1).worldPos();
        if (first.relative(right).equals(second)) {
            controllerPos = first;
        } else if (second.relative(right).equals(first)) {
            controllerPos = second;
        } else {
            return "Adjacent loot markers " + code
                    + " must span the Goa'uld container from left to right relative to their front.";
        }
        BlockPos companionPos = controllerPos.relative(right);

        // The controller is typed as the left side; the companion uses the configured part block.
        BlockState placedController = controllerState.setValue(GoauldContainerBlock.TYPE, ChestType.LEFT);
        BlockState placedCompanion = companionState;
        List<PendingBlock> blocks = List.of(
                new PendingBlock(controllerPos, placedController, true),
                new PendingBlock(companionPos, placedCompanion, false));
        pending.add(new PendingContainer(code, lootTable, component.size(), List.copyOf(blocks)));
        return null;
    }

    /**
     * Used both for blueprint validation and for planning, and reads facing from the marker state
     * recorded in the blueprint. A Goa'uld layout is recognised from the unrotated large first
     * state.
     */
    private static Optional<String> validateGrouping(String code,
                                                     List<DungeonBlueprintCatalog.BlueprintMarker> markers,
                                                     DungeonDefinition.LootMarkerDefinition loot) {
        DungeonDefinition.LargeLootDefinition large = loot.large();
        BlockState configuredLargeFirst = loot.large() == null
                ? null
                : resolveState(loot.large().firstState(), Rotation.NONE).orElse(null);
        boolean goauldContainer = configuredLargeFirst != null
                && configuredLargeFirst.getBlock() instanceof GoauldContainerBlock;
        for (List<DungeonBlueprintCatalog.BlueprintMarker> component : horizontalComponents(markers)) {
            // For example, three markers of one code in a row form one cluster of size 3 and are
            // rejected.
            if (component.size() > 2) {
                return Optional.of("loot marker " + code + " has a horizontally adjacent group of "
                        + component.size() + "; groups may contain only one or two markers.");
            }
            Direction facing = markerFacing(component.get(0)).orElse(null);
            if (facing == null) {
                return Optional.of("loot marker " + code + " has no directional front state.");
            }
            for (DungeonBlueprintCatalog.BlueprintMarker marker : component) {
                if (markerFacing(marker).orElse(null) != facing) {
                    return Optional.of("adjacent loot markers " + code
                            + " must face the same direction.");
                }
            }
            // Single markers need no layout check beyond a shared facing.
            if (component.size() != 2) continue;
            if (goauldContainer) {
                Direction right = facing.getClockWise();
                BlockPos first = component.get(0).worldPos();
                BlockPos second = component.get(1).worldPos();
                // The pair must lie side by side along the axis clockwise of the facing, in either
                // order. Facing NORTH, for example, needs two markers one block apart in X at the
                // same Y and Z.
                if (!first.relative(right).equals(second) && !second.relative(right).equals(first)) {
                    return Optional.of("adjacent loot markers " + code
                            + " must span the Goa'uld container from left to right relative to their front");
                }
                continue;
            }
            if (large == null) {
                return Optional.of("loot marker " + code + " has an adjacent pair but no JSON large-container definition.");
            }
            int[] offset = rotateOffset(large.offsetX(), large.offsetY(), large.offsetZ(), rotationFromNorth(facing));
            BlockPos first = component.get(0).worldPos();
            BlockPos second = component.get(1).worldPos();
            // Either order is accepted: first plus the rotated offset lands on second, or second
            // plus it lands on first.
            BlockPos forward = first.offset(offset[0], offset[1], offset[2]);
            BlockPos reverse = second.offset(offset[0], offset[1], offset[2]);
            if (!forward.equals(second) && !reverse.equals(first)) {
                return Optional.of("loot marker " + code + " pair at "
                        + first.toShortString() + " and " + second.toShortString()
                        + " does not follow its configured large.offset.");
            }
        }
        return Optional.empty();
    }

    /**
     * Empty when the state is not a loot marker block or lacks the facing property, which callers
     * treat as an error.
     */
    private static Optional<Direction> markerFacing(DungeonBlueprintCatalog.BlueprintMarker marker) {
        BlockState state = marker.state();
        if (state.getBlock() instanceof DungeonLootMarkerBlock
                && state.hasProperty(DungeonLootMarkerBlock.FACING)) {
            return Optional.of(state.getValue(DungeonLootMarkerBlock.FACING));
        }
        return Optional.empty();
    }

    /**
     * Maps a horizontal front to the rotation that turns a north-facing layout toward it; UP or
     * DOWN throws.
     */
    private static Rotation rotationFromNorth(Direction facing) {
        return switch (facing) {
            case NORTH -> Rotation.NONE;
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
            case UP, DOWN -> throw new IllegalArgumentException("Loot marker facing must be horizontal: " + facing);
        };
    }

    /**
     * Splits markers into four-neighbour clusters within one Y layer, so vertically stacked
     * markers never join. Sorting by Y, X, Z makes both cluster order and member order repeatable.
     * For example, markers at (0,64,0), (1,64,0) and (0,65,0) give [(0,64,0),(1,64,0)] and
     * [(0,65,0)].
     */
    private static List<List<DungeonBlueprintCatalog.BlueprintMarker>> horizontalComponents(
            List<DungeonBlueprintCatalog.BlueprintMarker> markers) {
        List<DungeonBlueprintCatalog.BlueprintMarker> ordered = new ArrayList<>(markers);
        ordered.sort(Comparator.comparingInt((DungeonBlueprintCatalog.BlueprintMarker marker) -> marker.worldPos().getY())
                .thenComparingInt(marker -> marker.worldPos().getX())
                .thenComparingInt(marker -> marker.worldPos().getZ()));
        // Keyed by position, so two markers at the same position keep only the later one, and the
        // visited set makes that position appear once.
        Map<BlockPos, DungeonBlueprintCatalog.BlueprintMarker> byPosition = new LinkedHashMap<>();
        for (DungeonBlueprintCatalog.BlueprintMarker marker : ordered) {
            byPosition.put(marker.worldPos(), marker);
        }

        Set<BlockPos> visited = new LinkedHashSet<>();
        List<List<DungeonBlueprintCatalog.BlueprintMarker>> result = new ArrayList<>();
        for (DungeonBlueprintCatalog.BlueprintMarker start : ordered) {
            // A marker already reached from an earlier start is skipped, so each position lands in
            // exactly one cluster.
            if (!visited.add(start.worldPos())) continue;
            List<DungeonBlueprintCatalog.BlueprintMarker> component = new ArrayList<>();
            Deque<BlockPos> open = new ArrayDeque<>();
            open.add(start.worldPos());
            while (!open.isEmpty()) {
                BlockPos pos = open.removeFirst();
                component.add(byPosition.get(pos));
                // Only north, south, west and east neighbours are followed; diagonal markers form
                // separate clusters.
                for (BlockPos neighbor : List.of(pos.north(), pos.south(), pos.west(), pos.east())) {
                    if (byPosition.containsKey(neighbor) && visited.add(neighbor)) {
                        open.addLast(neighbor);
                    }
                }
            }
            result.add(List.copyOf(component));
        }
        return List.copyOf(result);
    }

    /**
     * Builds a throwaway block entity at the origin only to check its type; nothing is placed in
     * the world.
     */
    private static Optional<String> validateState(DungeonDefinition.BlockStateDefinition definition, String context) {
        if (definition == null) return Optional.of("Loot state " + context + " is missing.");
        BlockState state = resolveState(definition, Rotation.NONE).orElse(null);
        if (state == null) return Optional.of("Loot state " + context + " is invalid: " + definition.block());
        if (!(state.getBlock() instanceof EntityBlock entityBlock)) {
            return Optional.of("Loot state " + context + " is not a block-entity container: " + definition.block());
        }
        BlockEntity entity = entityBlock.newBlockEntity(BlockPos.ZERO, state);
        if (!(entity instanceof RandomizableContainerBlockEntity)) {
            return Optional.of("Loot state " + context + " does not create a loot-table container: " + definition.block());
        }
        return Optional.empty();
    }

    /**
     * The companion must be the part block itself; it is not required to hold an inventory, since
     * the controller receives the loot.
     */
    private static Optional<String> validateGoauldPartState(DungeonDefinition.BlockStateDefinition definition,
                                                            String context) {
        if (definition == null) return Optional.of("Loot state " + context + " is missing.");
        BlockState state = resolveState(definition, Rotation.NONE).orElse(null);
        if (state == null) return Optional.of("Loot state " + context + " is invalid: " + definition.block());
        if (!state.is(ModBlocks.GOAULD_CONTAINER_PART.get())) {
            return Optional.of("Loot state " + context + " must be the Goa'uld container companion block: " + definition.block());
        }
        return Optional.empty();
    }

    /**
     * Empty for an unknown block id, an unknown property name or an unparsable value. Otherwise
     * the properties are applied to the default state and the result is rotated, so facing=north
     * with CLOCKWISE_90 becomes facing=east.
     */
    private static Optional<BlockState> resolveState(DungeonDefinition.BlockStateDefinition definition,
                                                     Rotation rotation) {
        Block block = BuiltInRegistries.BLOCK.getOptional(definition.block()).orElse(null);
        if (block == null) return Optional.empty();
        BlockState state = block.defaultBlockState();
        for (Map.Entry<String, String> property : definition.properties().entrySet()) {
            Property<?> candidate = state.getBlock().getStateDefinition().getProperty(property.getKey());
            if (candidate == null) return Optional.empty();
            state = applyProperty(state, candidate, property.getValue()).orElse(null);
            if (state == null) return Optional.empty();
        }
        return Optional.of(state.rotate(rotation));
    }

    /**
     * Binds the property's value type so the parsed value can be passed to setValue; empty when
     * the string does not parse.
     */
    private static <T extends Comparable<T>> Optional<BlockState> applyProperty(BlockState state,
                                                                                Property<T> property,
                                                                                String value) {
        return property.getValue(value).map(parsed -> state.setValue(property, parsed));
    }

    /**
     * Rotates around the Y axis and leaves Y untouched; for example, (1,0,2) becomes (-2,0,1)
     * clockwise, (-1,0,-2) at 180 and (2,0,-1) counter-clockwise.
     */
    private static int[] rotateOffset(int x, int y, int z, Rotation rotation) {
        return switch (rotation) {
            case NONE -> new int[] { x, y, z };
            case CLOCKWISE_90 -> new int[] { -z, y, x };
            case CLOCKWISE_180 -> new int[] { -x, y, -z };
            case COUNTERCLOCKWISE_90 -> new int[] { z, y, -x };
        };
    }

    private static long deterministicLootSeed(long seed, String code, BlockPos pos) {
        // Multiplication binds tighter than XOR, so only the code hash is scaled before the three
        // values are combined.
        long mixed = seed ^ pos.asLong() ^ (long) code.hashCode() * 0x9E3779B97F4A7C15L;
        // Alternating shifts and multiplies spread each input bit over the whole result, so
        // neighbouring positions or similar codes still give unrelated seeds; equal inputs always
        // give the same seed.
        mixed ^= mixed >>> 30;
        mixed *= 0xBF58476D1CE4E5B9L;
        mixed ^= mixed >>> 27;
        mixed *= 0x94D049BB133111EBL;
        return mixed ^ (mixed >>> 31);
    }

    /**
     * Sums the markers each planned container consumed, one for a single container and two for a
     * pair.
     */
    private static int countMarkers(List<PendingContainer> pending) {
        return pending.stream().mapToInt(PendingContainer::markerCount).sum();
    }

    private static void captureOriginals(ServerLevel level, List<PendingContainer> pending,
                                         Map<BlockPos, BlockState> originals) {
        for (PendingContainer container : pending) {
            for (PendingBlock target : container.blocks()) {
                // The first state recorded for a position wins, so rollback restores what was
                // there before this run.
                originals.putIfAbsent(target.pos(), level.getBlockState(target.pos()));
            }
        }
    }

    /**
     * A block that already has the target state counts as placed without a setBlock call. A
     * setBlock that reports false still counts as success when the world ends up in the target
     * state.
     */
    private static boolean placeOrConfirm(ServerLevel level, PendingBlock block) {
        if (level.getBlockState(block.pos()).equals(block.state())) return true;
        return level.setBlock(block.pos(), block.state(), Block.UPDATE_ALL)
                || level.getBlockState(block.pos()).equals(block.state());
    }

    /**
     * Restores the snapshot in reverse order of capture, with full block updates so neighbours
     * react to the restored states.
     */
    private static void rollback(ServerLevel level, Map<BlockPos, BlockState> originals) {
        List<Map.Entry<BlockPos, BlockState>> entries = new ArrayList<>(originals.entrySet());
        for (int index = entries.size() - 1; index >= 0; index--) {
            Map.Entry<BlockPos, BlockState> entry = entries.get(index);
            level.setBlock(entry.getKey(), entry.getValue(), Block.UPDATE_ALL);
        }
    }

    /**
     * lootHolder says whether this block receives the container's loot table after placement.
     */
    private record PendingBlock(BlockPos pos, BlockState state, boolean lootHolder) {
    }

    /**
     * markerCount is how many markers the container consumed; blocks are listed in placement
     * order.
     */
    private record PendingContainer(String code, ResourceLocation lootTable, int markerCount,
                                    List<PendingBlock> blocks) {
    }

    /**
     * A failure carries no containers, blocks or snapshot, so its rollback changes nothing. A
     * success carries a copy of the snapshot, which later changes to the batch map cannot alter.
     */
    public record Result(boolean success, int markers, int containers, int blocks, String message,
                         Map<BlockPos, BlockState> originals) {
        private static Result success(int markers, int containers, int blocks,
                                      Map<BlockPos, BlockState> originals) {
            return new Result(true, markers, containers, blocks,
                    "Created " + containers + " loot container(s) from " + markers + " marker(s).",
                    Map.copyOf(originals));
        }

        private static Result failure(int markers, String message) {
            return new Result(false, markers, 0, 0, message, Map.of());
        }

        /**
         * Lets the caller undo a successful run later, for example when a later generation step
         * fails.
         */
        public void rollback(ServerLevel level) {
            DungeonLootMarkerProcessor.rollback(level, originals);
        }
    }
}
