/*
 * Keeps per-dungeon objective state on the server and shows it to players. After generation, the
 * markers in the placed pieces are gathered, either at once by register or spread over ticks by
 * Batch. Door markers are then bound to the door controllers they touch, and the result is stored
 * as an instance in DungeonObjectiveData. Kills of tagged mobs are reported to their instance.
 * Every ten ticks each player's enclosing instance is evaluated: objectives are completed, door
 * actions run, and an objective packet is sent only when its string form differs from the last one
 * sent to that player, held in LAST_SNAPSHOT.
 */
package com.welbelix.sgjourney_mobs.dungeon;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.block_entities.door.GoauldSecurityDoorBlockEntity;
import com.welbelix.sgjourney_mobs.blocks.door.GoauldDoorMultiblock;
import com.welbelix.sgjourney_mobs.blocks.door.GoauldDoorPartBlock;
import com.welbelix.sgjourney_mobs.dungeon.data.DungeonDefinition;
import com.welbelix.sgjourney_mobs.dungeon.data.DungeonDefinitionManager;
import com.welbelix.sgjourney_mobs.network.ClientboundDungeonObjectivesPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "sgjourney_mobs")
public final class DungeonObjectiveManager {
    /**
     * Persistent-data flag set once an entity's removal has been counted. Both the death event and
     * the KILLED leave-level event can fire for one entity, and the flag keeps the second from
     * counting it again.
     */
    private static final String TAG_OBJECTIVE_REMOVAL_RECORDED = "sgjourney_mobs_dungeon_objective_removal_recorded";
    /**
     * Last packet signature sent to each player, keyed by UUID. Only sendIfChanged reads and
     * writes it; the login and logout handlers clear entries.
     */
    private static final Map<UUID, String> LAST_SNAPSHOT = new ConcurrentHashMap<>();

    private DungeonObjectiveManager() {
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The client has no objective display after joining, so forgetting the old signature makes
        // the next evaluation send the current state even if it matches the previous session.
        LAST_SNAPSHOT.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        LAST_SNAPSHOT.remove(event.getEntity().getUUID());
    }

    /**
     * Returns without storing anything when no objective or door is enabled, or when no piece was
     * placed. Bounds are the union of all piece boxes: boxes spanning x 0..15 and 16..31 give x
     * 0..31.
     */
    public static void register(ServerLevel level, DungeonDefinition definition, List<DungeonGenerator.PlacedPiece> placed, long seed) {
        boolean hasObjectives = definition.objectives().values().stream().anyMatch(DungeonDefinition.ObjectiveDefinition::enabled);
        boolean hasDoors = definition.doors().values().stream().anyMatch(DungeonDefinition.DoorDefinition::enabled);
        if ((!hasObjectives && !hasDoors) || placed.isEmpty()) return;

        int minX = placed.stream().mapToInt(piece -> piece.box().minX()).min().orElse(0);
        int minY = placed.stream().mapToInt(piece -> piece.box().minY()).min().orElse(0);
        int minZ = placed.stream().mapToInt(piece -> piece.box().minZ()).min().orElse(0);
        int maxX = placed.stream().mapToInt(piece -> piece.box().maxX()).max().orElse(0);
        int maxY = placed.stream().mapToInt(piece -> piece.box().maxY()).max().orElse(0);
        int maxZ = placed.stream().mapToInt(piece -> piece.box().maxZ()).max().orElse(0);
        BoundingBox bounds = new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);

        Map<String, List<BlockPos>> markers = new LinkedHashMap<>();
        Map<String, Integer> entityCounts = new LinkedHashMap<>();
        Set<BlockPos> visited = new LinkedHashSet<>();
        for (DungeonGenerator.PlacedPiece piece : placed) {
            for (DungeonBlueprintCatalog.BlueprintMarker marker : DungeonBlueprintCatalog.markers(level, piece.blueprint(), piece.origin(), piece.rotation())) {
                // A position reached through more than one piece is recorded only once, so it
                // cannot inflate marker lists or entity counts.
                if (!visited.add(marker.worldPos())) continue;
                markers.computeIfAbsent(marker.code(), ignored -> new ArrayList<>()).add(marker.worldPos());
                // Only entity-category markers are counted, per marker code, so other marker kinds
                // never add to the entity totals.
                if (marker.category().isEntityMarker()) entityCounts.merge(marker.code(), 1, Integer::sum);
            }
        }
        Map<String, List<BlockPos>> doors = bindDoors(level, definition, markers);
        // The instance id is the first piece's origin packed into a long;
        // recordObjectiveEntityRemoval looks instances up by this value read from entity data.
        long instanceId = placed.get(0).origin().asLong();
        DungeonObjectiveData.get(level).put(new DungeonObjectiveData.Instance(instanceId, definition.id(), seed, bounds, markers, entityCounts, Set.of(), doors));
        DungeonObjectiveData.get(level).protect(placed);
    }

    /**
     * Creates an incremental registration that scans the placed pieces for markers across
     * several ticks, stopping each tick once the given deadline has passed.
     */
    public static Batch batch(DungeonDefinition definition, List<DungeonGenerator.PlacedPiece> placed, long seed) {
        // The copy fixes the piece list so the batch's index stays valid even if the caller's list
        // changes later.
        return new Batch(definition, List.copyOf(placed), seed);
    }

    /**
     * Holds scan progress between ticks. pieceIndex is the next piece to scan, and done becomes
     * true once the instance is stored or nothing needed storing. Callers keep calling tick until
     * done() reports true.
     */
    public static final class Batch {
        private final DungeonDefinition definition;
        private final List<DungeonGenerator.PlacedPiece> pieces;
        private final long seed;
        private final Map<String, List<BlockPos>> markers = new LinkedHashMap<>();
        private final Map<String, Integer> entityCounts = new LinkedHashMap<>();
        private final Set<BlockPos> visited = new LinkedHashSet<>();
        private int pieceIndex;
        private boolean done;

        private Batch(DungeonDefinition definition, List<DungeonGenerator.PlacedPiece> pieces, long seed) {
            this.definition = definition;
            this.pieces = pieces;
            this.seed = seed;
        }

        /**
         * Produces the same instance as register, but only on the call that scans the last piece;
         * earlier calls just accumulate markers and entity counts.
         */
        public void tick(ServerLevel level, long deadlineNanos) {
            if (done) return;
            boolean needed = definition.objectives().values().stream().anyMatch(DungeonDefinition.ObjectiveDefinition::enabled)
                    || definition.doors().values().stream().anyMatch(DungeonDefinition.DoorDefinition::enabled);
            if (!needed || pieces.isEmpty()) { done = true; return; }

            // The deadline is checked only between pieces, so each piece is scanned whole and a
            // tick can overrun by one piece's scan. If the deadline has already passed, the call
            // scans nothing.
            while (pieceIndex < pieces.size() && System.nanoTime() < deadlineNanos) {
                DungeonGenerator.PlacedPiece piece = pieces.get(pieceIndex++);
                for (DungeonBlueprintCatalog.BlueprintMarker marker : DungeonBlueprintCatalog.markers(
                        level, piece.blueprint(), piece.origin(), piece.rotation())) {
                    if (!visited.add(marker.worldPos())) continue;
                    markers.computeIfAbsent(marker.code(), ignored -> new ArrayList<>()).add(marker.worldPos());
                    if (marker.category().isEntityMarker()) entityCounts.merge(marker.code(), 1, Integer::sum);
                }
            }
            // Not finished yet; the remaining pieces are scanned on later calls.
            if (pieceIndex < pieces.size()) return;

            // Bounds are computed only now, after every piece has been scanned, the same way
            // register computes them.
            int minX = pieces.stream().mapToInt(piece -> piece.box().minX()).min().orElse(0);
            int minY = pieces.stream().mapToInt(piece -> piece.box().minY()).min().orElse(0);
            int minZ = pieces.stream().mapToInt(piece -> piece.box().minZ()).min().orElse(0);
            int maxX = pieces.stream().mapToInt(piece -> piece.box().maxX()).max().orElse(0);
            int maxY = pieces.stream().mapToInt(piece -> piece.box().maxY()).max().orElse(0);
            int maxZ = pieces.stream().mapToInt(piece -> piece.box().maxZ()).max().orElse(0);
            BoundingBox bounds = new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
            Map<String, List<BlockPos>> doors = bindDoors(level, definition, markers);
            long instanceId = pieces.get(0).origin().asLong();
            DungeonObjectiveData.get(level).put(new DungeonObjectiveData.Instance(
                    instanceId, definition.id(), seed, bounds, markers, entityCounts, Set.of(), doors));
            DungeonObjectiveData.get(level).protect(pieces);
            done = true;
        }

        public boolean done() { return done; }
        /**
         * Progress counters; for example 3 of 10 pieces scanned gives completedPieces 3 and
         * totalPieces 10.
         */
        public int completedPieces() { return pieceIndex; }
        public int totalPieces() { return pieces.size(); }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity.level() instanceof ServerLevel level)) return;
        // Death events on client levels are ignored; objective data lives only on the server.
        recordObjectiveEntityRemoval(level, entity);
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Entity entity = event.getEntity();
        // Only removals marked KILLED count; entities unloaded or discarded for other reasons
        // leave objectives untouched.
        if (entity.getRemovalReason() != Entity.RemovalReason.KILLED) return;
        recordObjectiveEntityRemoval(level, entity);
    }

    /**
     * Both dungeon tags must be present and the removal not yet recorded. The flag is set only
     * when the instance accepts the death, so a rejected report leaves the entity eligible when
     * the other event fires.
     */
    private static void recordObjectiveEntityRemoval(ServerLevel level, Entity entity) {
        CompoundTag tag = entity.getPersistentData();
        if (tag.getBoolean(TAG_OBJECTIVE_REMOVAL_RECORDED)
                || !tag.contains("sgjourney_mobs_dungeon_instance")
                || !tag.contains("sgjourney_mobs_dungeon_marker")) {
            return;
        }
        DungeonObjectiveData data = DungeonObjectiveData.get(level);
        DungeonObjectiveData.Instance instance = data.get(tag.getLong("sgjourney_mobs_dungeon_instance"));
        if (instance == null) return;
        if (instance.recordEntityDeath(tag.getString("sgjourney_mobs_dungeon_marker"))) {
            tag.putBoolean(TAG_OBJECTIVE_REMOVAL_RECORDED, true);
            data.changed();
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Uses each player's own tick count, so players run this check on different ticks rather
        // than all at once.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 10 != 0) return;
        ServerLevel level = player.serverLevel();
        DungeonObjectiveData data = DungeonObjectiveData.get(level);
        // When several instance boxes contain the player, the one whose center is nearest wins.
        DungeonObjectiveData.Instance instance = data.instances().stream()
                .filter(value -> value.contains(player.blockPosition()))
                .min(Comparator.comparingLong(value -> distanceToCenterSquared(value.bounds(), player.blockPosition())))
                .orElse(null);
        if (instance == null) {
            // Goes through sendIfChanged, so only the first check after leaving a dungeon actually
            // sends the hidden packet.
            sendIfChanged(player, ClientboundDungeonObjectivesPacket.hidden());
            return;
        }
        DungeonDefinition definition = DungeonDefinitionManager.INSTANCE.get(instance.definitionId()).orElse(null);
        if (definition == null || !definition.valid()) {
            sendIfChanged(player, ClientboundDungeonObjectivesPacket.hidden());
            return;
        }

        // Objectives advance and are saved even when the definition disables the display.
        boolean changed = updateObjectives(player, definition, instance);
        if (changed) data.changed();
        sendIfChanged(player, definition.objectiveDisplay().enabled()
                ? snapshot(definition, instance, level)
                : ClientboundDungeonObjectivesPacket.hidden());
    }

    /**
     * Repeats passes until one completes nothing, because completing an objective can make others
     * visible. For example, if B has a lower order than A but shows only after A, the first pass
     * skips B and completes A, and a second pass then evaluates B.
     */
    private static boolean updateObjectives(ServerPlayer player, DungeonDefinition definition, DungeonObjectiveData.Instance instance) {
        boolean changed = false;
        boolean advanced;
        do {
            advanced = false;
            for (DungeonDefinition.ObjectiveDefinition objective : orderedObjectives(definition)) {
                if (!objective.enabled() || instance.completed(objective.code())
                        || !visible(definition, objective, instance)) continue;
                DungeonDefinition.ObjectiveTriggerDefinition trigger = objective.trigger();
                boolean complete = switch (trigger.type()) {
                    // Complete once the instance reports zero remaining entities for the marker
                    // code.
                    case "kill_marker" -> instance.remainingEntities(trigger.marker()) == 0;
                    case "reach_marker" -> nearMarker(player, instance, trigger.marker(), trigger.radius());
                    case "obtain_item" -> {
                        // An unknown or absent item id never completes. Only the main inventory
                        // list is searched, not armor or offhand slots.
                        Item item = trigger.item() == null ? null : BuiltInRegistries.ITEM.getOptional(trigger.item()).orElse(null);
                        yield item != null && player.getInventory().items.stream().anyMatch(stack -> stack.is(item));
                    }
                    // Every marker with this code needs the block within the radius; a code with
                    // no markers never completes.
                    case "place_block_at_marker" -> {
                        Block block = trigger.block() == null ? null : BuiltInRegistries.BLOCK.getOptional(trigger.block()).orElse(null);
                        if (block == null) yield false;
                        List<BlockPos> placementMarkers = instance.markers().getOrDefault(trigger.marker(), List.of());
                        if (placementMarkers.isEmpty()) yield false;
                        double radiusSquared = trigger.radius() * trigger.radius();
                        yield placementMarkers.stream().allMatch(marker ->
                                levelHasBlockNear(player.serverLevel(), marker, block, radiusSquared));
                    }
                    default -> false;
                };
                // Actions run only when the instance accepts the completion, so door changes fire
                // at most once per accepted completion.
                if (complete && instance.complete(objective.code())) {
                    runCompletionActions(player.serverLevel(), objective, instance);
                    changed = true;
                    advanced = true;
                }
            }
        } while (advanced);
        return changed;
    }

    /**
     * Distance is measured to the marker block's center. With the marker at (10,64,10) and radius
     * 3, a player at (12.5,64.5,10.5) is 4 squared blocks away, which is within 9.
     */
    private static boolean nearMarker(ServerPlayer player, DungeonObjectiveData.Instance instance, String marker, double radius) {
        double radiusSquared = radius * radius;
        return instance.markers().getOrDefault(marker, List.of()).stream().anyMatch(pos ->
                player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= radiusSquared);
    }

    private static boolean levelHasBlockNear(ServerLevel level, BlockPos marker, Block block, double radiusSquared) {
        // Scans a cube whose half-size is the radius rounded up, then keeps positions inside the
        // sphere. For radiusSquared 6.25 the half-size is 3, a 7×7×7 cube; a radius of zero checks
        // only the marker block.
        int radius = Math.max(0, (int) Math.ceil(Math.sqrt(radiusSquared)));
        for (BlockPos pos : BlockPos.betweenClosed(marker.offset(-radius, -radius, -radius), marker.offset(radius, radius, radius))) {
            if (pos.distSqr(marker) <= radiusSquared && level.getBlockState(pos).is(block)) return true;
        }
        return false;
    }

    /**
     * For each enabled door mapping, finds the controllers touching its markers, applies the
     * initial mode and state once per controller, and stores their positions under the door code.
     * A code with no resolved controller is left out, so set_doors actions naming it do nothing.
     */
    private static Map<String, List<BlockPos>> bindDoors(
            ServerLevel level, DungeonDefinition definition, Map<String, List<BlockPos>> markers) {
        Map<String, List<BlockPos>> result = new LinkedHashMap<>();
        for (DungeonDefinition.DoorDefinition doorDefinition : definition.doors().values()) {
            if (!doorDefinition.enabled()) continue;
            Set<BlockPos> controllers = new LinkedHashSet<>();
            List<BlockPos> doorMarkers = markers.getOrDefault(doorDefinition.code(), List.of());
            for (BlockPos marker : doorMarkers) {
                GoauldSecurityDoorBlockEntity controller = resolveTouchingDoor(level, marker);
                if (controller == null) {
                    SGJourneyMobs.LOGGER.warn("Dungeon door marker {} at {} does not touch a supported door multiblock", doorDefinition.code(), marker);
                    continue;
                }
                // Several markers touching the same door resolve to one controller; it is listed
                // and configured once.
                if (!controllers.add(controller.getBlockPos())) continue;
                applyDoorState(controller, doorDefinition.mode(), doorDefinition.state());
            }
            // Only a warning; the dungeon is still registered without this door.
            if (doorMarkers.isEmpty()) {
                SGJourneyMobs.LOGGER.warn("Enabled dungeon door mapping {} has no marker in this generated layout", doorDefinition.code());
            }
            if (!controllers.isEmpty()) result.put(doorDefinition.code(), List.copyOf(controllers));
        }
        return result;
    }

    /**
     * Checks the six neighbours in Direction.values() order and returns the first hit. The
     * neighbour may be the controller block entity itself, or a door part whose facing leads
     * findController to the controller.
     */
    private static GoauldSecurityDoorBlockEntity resolveTouchingDoor(ServerLevel level, BlockPos marker) {
        for (Direction direction : Direction.values()) {
            BlockPos touched = marker.relative(direction);
            if (level.getBlockEntity(touched) instanceof GoauldSecurityDoorBlockEntity controller) return controller;
            BlockState state = level.getBlockState(touched);
            if (state.getBlock() instanceof GoauldDoorPartBlock && state.hasProperty(GoauldDoorPartBlock.FACING)) {
                GoauldSecurityDoorBlockEntity controller = GoauldDoorMultiblock.findController(
                        level, touched, state.getValue(GoauldDoorPartBlock.FACING));
                if (controller != null) return controller;
            }
        }
        return null;
    }

    /**
     * Only set_doors actions are handled; other action types are skipped.
     */
    private static void runCompletionActions(
            ServerLevel level, DungeonDefinition.ObjectiveDefinition objective,
            DungeonObjectiveData.Instance instance) {
        for (DungeonDefinition.ObjectiveActionDefinition action : objective.completionActions()) {
            if (!action.type().equals("set_doors")) continue;
            for (String marker : action.markers()) {
                for (BlockPos controllerPos : instance.doors().getOrDefault(marker, List.of())) {
                    // Loads the controller's chunk first so its block entity can be found even
                    // when the door is far from any player.
                    level.getChunkAt(controllerPos);
                    if (level.getBlockEntity(controllerPos) instanceof GoauldSecurityDoorBlockEntity controller) {
                        applyDoorState(controller, action.mode(), action.state());
                    }
                }
            }
        }
    }

    /**
     * Mode "keep" leaves the current mode. A state other than "open" or "closed" leaves the door
     * as it is.
     */
    private static void applyDoorState(GoauldSecurityDoorBlockEntity controller, String mode, String state) {
        if (!mode.equals("keep")) {
            controller.setMode(GoauldSecurityDoorBlockEntity.DoorMode.fromSerializedName(mode));
        }
        if (state.equals("open")) {
            controller.open();
        } else if (state.equals("closed")) {
            controller.close();
        }
    }

    /**
     * Every showAfter code must be complete, and an empty list passes. With showAfterAllRequired,
     * every other enabled required objective must also be complete; excluding the objective itself
     * stops a required objective from waiting on itself.
     */
    private static boolean visible(DungeonDefinition definition, DungeonDefinition.ObjectiveDefinition objective, DungeonObjectiveData.Instance instance) {
        if (!objective.showAfter().stream().allMatch(instance::completed)) return false;
        if (!objective.showAfterAllRequired()) return true;
        return definition.objectives().values().stream()
                .filter(candidate -> candidate.enabled() && candidate.required())
                .filter(candidate -> !candidate.code().equals(objective.code()))
                .allMatch(candidate -> instance.completed(candidate.code()));
    }

    /**
     * Sorted by order, then by code for ties, so evaluation and display follow the same sequence
     * on every call.
     */
    private static List<DungeonDefinition.ObjectiveDefinition> orderedObjectives(DungeonDefinition definition) {
        return definition.objectives().values().stream()
                .sorted(Comparator.comparingInt(DungeonDefinition.ObjectiveDefinition::order)
                        .thenComparing(DungeonDefinition.ObjectiveDefinition::code))
                .toList();
    }

    /**
     * Positions outside every instance count as complete. Unlike the player check, the first
     * containing instance is used rather than the nearest. A missing or invalid definition yields
     * false, while a definition with no enabled required objectives yields true.
     */
    public static boolean allRequiredComplete(ServerLevel level, BlockPos pos) {
        DungeonObjectiveData.Instance instance = DungeonObjectiveData.get(level).instances().stream()
                .filter(value -> value.contains(pos))
                .findFirst()
                .orElse(null);
        if (instance == null) return true;
        DungeonDefinition definition = DungeonDefinitionManager.INSTANCE.get(instance.definitionId()).orElse(null);
        if (definition == null || !definition.valid()) return false;
        return definition.objectives().values().stream()
                .filter(objective -> objective.enabled() && objective.required())
                .allMatch(objective -> instance.completed(objective.code()));
    }

    /**
     * Lists visible enabled objectives, dropping completed ones unless the display shows them.
     * Incomplete block-placement objectives get a hologram for each unsatisfied marker. A count is
     * appended only when there are several markers, so three markers with two satisfied read "Text
     * (2/3)". An empty list hides the display.
     */
    private static ClientboundDungeonObjectivesPacket snapshot(DungeonDefinition definition, DungeonObjectiveData.Instance instance, ServerLevel level) {
        String dimension = level.dimension().location().toString();
        DungeonDefinition.ObjectiveDisplayDefinition display = definition.objectiveDisplay();
        List<ClientboundDungeonObjectivesPacket.Entry> entries = new ArrayList<>();
        List<ClientboundDungeonObjectivesPacket.Hologram> holograms = new ArrayList<>();

        for (DungeonDefinition.ObjectiveDefinition objective : orderedObjectives(definition)) {
            if (!objective.enabled() || !visible(definition, objective, instance)) continue;
            boolean completed = instance.completed(objective.code());
            if (completed && !display.showCompleted()) continue;

            DungeonDefinition.ObjectiveTriggerDefinition trigger = objective.trigger();
            String entryText = objective.text();
            if (!completed && trigger.type().equals("place_block_at_marker") && trigger.block() != null) {
                Block block = BuiltInRegistries.BLOCK.getOptional(trigger.block()).orElse(null);
                List<BlockPos> placementMarkers = instance.markers().getOrDefault(trigger.marker(), List.of());
                if (block != null && !placementMarkers.isEmpty()) {
                    double radiusSquared = trigger.radius() * trigger.radius();
                    int satisfied = 0;
                    String blockId = trigger.block().toString();
                    for (BlockPos marker : placementMarkers) {
                        boolean placed = levelHasBlockNear(level, marker, block, radiusSquared);
                        if (placed) satisfied++;
                        else holograms.add(new ClientboundDungeonObjectivesPacket.Hologram(dimension, marker.asLong(), blockId));
                    }
                    if (placementMarkers.size() > 1) {
                        entryText = objective.text() + " (" + satisfied + '/' + placementMarkers.size() + ')';
                    }
                }
            }
            entries.add(new ClientboundDungeonObjectivesPacket.Entry(entryText, completed));
        }
        if (entries.isEmpty()) return ClientboundDungeonObjectivesPacket.hidden();
        return new ClientboundDungeonObjectivesPacket(
                true, display.title(), display.anchor(), display.offsetX(), display.offsetY(), display.width(),
                display.titleColor(), display.activeColor(), display.completedColor(), entries, holograms);
    }

    /**
     * Map.put returns the previous signature, so one call both compares and records. Deduplication
     * relies on the packet's toString changing whenever its content changes.
     */
    private static void sendIfChanged(ServerPlayer player, ClientboundDungeonObjectivesPacket packet) {
        String signature = packet.toString();
        if (signature.equals(LAST_SNAPSHOT.put(player.getUUID(), signature))) return;
        PacketDistributor.sendToPlayer(player, packet);
    }

    /**
     * Sums are done in long arithmetic so adding min and max cannot overflow int, and the division
     * truncates. For a box spanning x 0..31 the center x is 15, so a player at x 20 gives dx 5.
     */
    private static long distanceToCenterSquared(BoundingBox box, BlockPos pos) {
        long dx = pos.getX() - ((long) box.minX() + box.maxX()) / 2;
        long dy = pos.getY() - ((long) box.minY() + box.maxY()) / 2;
        long dz = pos.getZ() - ((long) box.minZ() + box.maxZ()) / 2;
        return dx * dx + dy * dy + dz * dz;
    }
}
