/*
 * Loads structure templates by id from the server level's structure manager and turns them into
 * dungeon data: template sizes with per-code marker counts, connection markers tagged with the
 * side of the bounds they sit nearest, every marker block with its state, and rotated bounding
 * boxes. Each result is computed once per id, or per id and rotation, at origin zero and kept in
 * static concurrent maps until clearCaches empties them. Calls at any other origin get a fresh
 * list with every position offset. validate checks every referenced blueprint against the
 * definition, and preload runs validate before warming the rotation caches.
 */
package com.welbelix.sgjourney_mobs.dungeon;

import com.welbelix.sgjourney_mobs.dungeon.data.DungeonDefinition;
import com.welbelix.sgjourney_mobs.dungeon.markers.DungeonMarkerBlock;
import com.welbelix.sgjourney_mobs.dungeon.markers.DungeonMarkerCategory;
import com.welbelix.sgjourney_mobs.dungeon.markers.DungeonMarkerRegistration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class DungeonBlueprintCatalog {
    /**
     * Keyed by id alone because inspect always reads the template with default, unrotated
     * settings.
     */
    private static final Map<ResourceLocation, BlueprintInfo> INFO_CACHE = new ConcurrentHashMap<>();
    /**
     * Holds positions relative to origin zero for one rotation; connectionMarkers offsets a copy
     * for any other origin.
     */
    private static final Map<MarkerCacheKey, List<ConnectionMarker>> CONNECTION_CACHE = new ConcurrentHashMap<>();
    private static final Map<MarkerCacheKey, List<BlueprintMarker>> MARKER_CACHE = new ConcurrentHashMap<>();
    /**
     * Local bounds per id and rotation at origin zero; boundingBox adds the origin on each call.
     */
    private static final Map<MarkerCacheKey, BoundingBox> BOUNDS_CACHE = new ConcurrentHashMap<>();

    private DungeonBlueprintCatalog() {
    }

    /**
     * No entry is removed anywhere else, so a template that changes keeps returning its old data
     * until this runs.
     */
    public static void clearCaches() {
        INFO_CACHE.clear();
        CONNECTION_CACHE.clear();
        MARKER_CACHE.clear();
        BOUNDS_CACHE.clear();
    }

    /**
     * When validation reports errors they are returned and nothing is warmed. An empty list means
     * every referenced blueprint has its connection, marker and bounds caches filled for each
     * rotation. inspect has already filled INFO_CACHE during validate.
     */
    public static List<String> preload(ServerLevel level, DungeonDefinition definition) {
        List<String> errors = validate(level, definition);
        if (!errors.isEmpty()) {
            return errors;
        }
        for (ResourceLocation id : referencedBlueprints(definition)) {
            for (Rotation rotation : Rotation.values()) {
                // Origin zero returns the cached list itself without copying; the results are
                // discarded because only the cache fill matters here.
                connectionMarkers(level, id, BlockPos.ZERO, rotation);
                markers(level, id, BlockPos.ZERO, rotation);
                localBounds(level, id, rotation);
            }
        }
        return List.of();
    }

    /**
     * Example: local bounds (-4,0,0) to (0,5,6) with origin (100,64,20) give (96,64,20) to
     * (100,69,26). Empty when the template cannot be loaded.
     */
    public static Optional<BoundingBox> boundingBox(ServerLevel level, ResourceLocation id, BlockPos origin, Rotation rotation) {
        BoundingBox local = localBounds(level, id, rotation);
        if (local == null) {
            return Optional.empty();
        }
        return Optional.of(new BoundingBox(
                local.minX() + origin.getX(), local.minY() + origin.getY(), local.minZ() + origin.getZ(),
                local.maxX() + origin.getX(), local.maxY() + origin.getY(), local.maxZ() + origin.getZ()));
    }

    private static BoundingBox localBounds(ServerLevel level, ResourceLocation id, Rotation rotation) {
        MarkerCacheKey key = new MarkerCacheKey(id, rotation);
        BoundingBox cached = BOUNDS_CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        // A missing template is not cached, so each later call looks it up again.
        Optional<StructureTemplate> optional = level.getStructureManager().get(id);
        if (optional.isEmpty()) {
            return null;
        }
        // Rotating about origin zero keeps these bounds in the same frame as the cached marker
        // positions.
        BoundingBox built = optional.get().getBoundingBox(
                new StructurePlaceSettings().setMirror(Mirror.NONE).setRotation(rotation), BlockPos.ZERO);
        BOUNDS_CACHE.put(key, built);
        return built;
    }

    /**
     * The shell comes first, then the blueprints of enabled rooms, then each assembly's root and
     * pieces. The linked set drops repeats but keeps first-seen order, so a blueprint shared by
     * several rooms is validated once. Rooms are filtered by enabled, assemblies are not.
     */
    public static Set<ResourceLocation> referencedBlueprints(DungeonDefinition definition) {
        Set<ResourceLocation> result = new LinkedHashSet<>();
        if (definition.layout().shell() != null) {
            result.add(definition.layout().shell());
        }
        for (DungeonDefinition.RoomDefinition room : definition.rooms().values()) {
            if (!room.enabled()) {
                continue;
            }
            result.addAll(room.blueprints());
        }
        for (DungeonDefinition.AssemblyDefinition assembly : definition.assemblies().values()) {
            if (assembly.root() != null) {
                result.add(assembly.root());
            }
            for (List<ResourceLocation> pieces : assembly.pieces().values()) {
                result.addAll(pieces);
            }
        }
        return result;
    }

    /**
     * Counts how often each registered marker block occurs in the unrotated template and stores
     * the count under the block's marker code. Codes with no occurrences are left out. Returns
     * empty without caching when the template is missing.
     */
    public static Optional<BlueprintInfo> inspect(ServerLevel level, ResourceLocation id) {
        BlueprintInfo cached = INFO_CACHE.get(id);
        if (cached != null) {
            return Optional.of(cached);
        }

        Optional<StructureTemplate> optional = level.getStructureManager().get(id);
        if (optional.isEmpty()) {
            return Optional.empty();
        }

        StructureTemplate template = optional.get();
        Vec3i size = template.getSize();
        StructurePlaceSettings settings = new StructurePlaceSettings();
        Map<String, Integer> markers = new LinkedHashMap<>();

        for (DungeonMarkerCategory category : DungeonMarkerCategory.values()) {
            // Marker indices run from 1 to count inclusive; an id whose block is not a
            // DungeonMarkerBlock is skipped.
            for (int index = 1; index <= category.count(); index++) {
                ResourceLocation markerId = DungeonMarkerRegistration.markerId(category, index);
                Block block = BuiltInRegistries.BLOCK.get(markerId);
                if (block instanceof DungeonMarkerBlock markerBlock) {
                    int count = template.filterBlocks(BlockPos.ZERO, settings, block).size();
                    if (count > 0) {
                        markers.put(markerBlock.markerCode(), count);
                    }
                }
            }
        }

        // Map.copyOf makes the cached map unmodifiable, but its iteration order is unspecified, so
        // markerSummary and validate see the codes in no fixed order.
        BlueprintInfo info = new BlueprintInfo(id, size.getX(), size.getY(), size.getZ(), Map.copyOf(markers));
        INFO_CACHE.put(id, info);
        return Optional.of(info);
    }

    /**
     * Both sides are normalized before comparing. Only the unrotated list is used because rotation
     * moves markers but never changes their codes.
     */
    public static boolean hasConnectionMarker(ServerLevel level, ResourceLocation id, String code) {
        String wanted = DungeonDefinition.normalizeConnectorCode(code);
        return connectionMarkers(level, id, BlockPos.ZERO, Rotation.NONE).stream()
                .anyMatch(marker -> DungeonDefinition.normalizeConnectorCode(marker.code()).equals(wanted));
    }

    public static List<ConnectionMarker> connectionMarkers(
            ServerLevel level,
            ResourceLocation id,
            BlockPos origin,
            Rotation rotation
    ) {
        MarkerCacheKey key = new MarkerCacheKey(id, rotation);
        List<ConnectionMarker> local = CONNECTION_CACHE.get(key);
        if (local == null) {
            Optional<StructureTemplate> optional = level.getStructureManager().get(id);
            if (optional.isEmpty()) {
                return List.of();
            }

            StructureTemplate template = optional.get();
            StructurePlaceSettings settings = new StructurePlaceSettings()
                    .setMirror(Mirror.NONE)
                    .setRotation(rotation);
            // The bounds use the same rotation as the marker positions, so the face chosen below
            // is compared in one frame.
            BoundingBox bounds = template.getBoundingBox(settings, BlockPos.ZERO);
            List<ConnectionMarker> built = new ArrayList<>();

            // Only the CONNECTION category is scanned here, unlike markers, which scans every
            // category.
            for (int index = 1; index <= DungeonMarkerCategory.CONNECTION.count(); index++) {
                ResourceLocation markerId = DungeonMarkerRegistration.markerId(DungeonMarkerCategory.CONNECTION, index);
                Block block = BuiltInRegistries.BLOCK.get(markerId);
                if (!(block instanceof DungeonMarkerBlock markerBlock)) {
                    continue;
                }

                // Positions come back already rotated by the settings and relative to origin zero,
                // which is the form the cache stores.
                for (StructureTemplate.StructureBlockInfo info : template.filterBlocks(BlockPos.ZERO, settings, block, true)) {
                    built.add(new ConnectionMarker(
                            markerBlock.markerCode(),
                            info.pos(),
                            nearestHorizontalBoundaryFace(info.pos(), bounds)));
                }
            }

            // The copy is unmodifiable, which matters because callers at origin zero receive this
            // cached list directly.
            local = List.copyOf(built);
            CONNECTION_CACHE.put(key, local);
        }

        if (origin.equals(BlockPos.ZERO)) {
            return local;
        }

        // Example: a cached marker at (2,1,0) with origin (10,64,-5) becomes (12,65,-5); code and
        // direction are kept as they are.
        List<ConnectionMarker> shifted = new ArrayList<>(local.size());
        for (ConnectionMarker marker : local) {
            shifted.add(new ConnectionMarker(
                    marker.code(),
                    new BlockPos(
                            marker.worldPos().getX() + origin.getX(),
                            marker.worldPos().getY() + origin.getY(),
                            marker.worldPos().getZ() + origin.getZ()),
                    marker.direction()));
        }
        // Each call at a nonzero origin builds a new list, so the cache is never altered.
        return List.copyOf(shifted);
    }

    public static List<BlueprintMarker> markers(
            ServerLevel level,
            ResourceLocation id,
            BlockPos origin,
            Rotation rotation
    ) {
        // Same caching scheme as connectionMarkers, but covering every marker category and keeping
        // each block state.
        MarkerCacheKey key = new MarkerCacheKey(id, rotation);
        List<BlueprintMarker> local = MARKER_CACHE.get(key);
        if (local == null) {
            Optional<StructureTemplate> optional = level.getStructureManager().get(id);
            if (optional.isEmpty()) {
                return List.of();
            }

            StructureTemplate template = optional.get();
            StructurePlaceSettings settings = new StructurePlaceSettings()
                    .setMirror(Mirror.NONE)
                    .setRotation(rotation);
            List<BlueprintMarker> built = new ArrayList<>();

            for (DungeonMarkerCategory category : DungeonMarkerCategory.values()) {
                for (int index = 1; index <= category.count(); index++) {
                    ResourceLocation markerId = DungeonMarkerRegistration.markerId(category, index);
                    Block block = BuiltInRegistries.BLOCK.get(markerId);
                    if (!(block instanceof DungeonMarkerBlock markerBlock)) {
                        continue;
                    }

                    for (StructureTemplate.StructureBlockInfo info : template.filterBlocks(BlockPos.ZERO, settings, block, true)) {
                        built.add(new BlueprintMarker(category, markerBlock.markerCode(), info.pos(), info.state()));
                    }
                }
            }

            local = List.copyOf(built);
            MARKER_CACHE.put(key, local);
        }

        // At origin zero the shared cached list is returned, so callers must not rely on getting a
        // private copy.
        if (origin.equals(BlockPos.ZERO)) {
            return local;
        }

        List<BlueprintMarker> shifted = new ArrayList<>(local.size());
        for (BlueprintMarker marker : local) {
            shifted.add(new BlueprintMarker(
                    marker.category(),
                    marker.code(),
                    new BlockPos(
                            marker.worldPos().getX() + origin.getX(),
                            marker.worldPos().getY() + origin.getY(),
                            marker.worldPos().getZ() + origin.getZ()),
                    marker.state()));
        }
        return List.copyOf(shifted);
    }

    // Picks the horizontal side of the bounds closest to the marker; ties favour north, then south, then west.
    private static Direction nearestHorizontalBoundaryFace(BlockPos marker, BoundingBox bounds) {
        // Each value is the distance inward from one side. Example: x bounds 0..8, z bounds 0..6,
        // marker at (4,1,6) gives north 6, south 0, west 4, east 4, so SOUTH is returned.
        int north = marker.getZ() - bounds.minZ();
        int south = bounds.maxZ() - marker.getZ();
        int west = marker.getX() - bounds.minX();
        int east = bounds.maxX() - marker.getX();

        int best = north;
        Direction face = Direction.NORTH;
        if (south < best) {
            best = south;
            face = Direction.SOUTH;
        }
        if (west < best) {
            best = west;
            face = Direction.WEST;
        }
        // best is not updated here because east is the last comparison.
        if (east < best) {
            face = Direction.EAST;
        }
        return face;
    }

    /**
     * Collects every problem into one list instead of stopping at the first. availableMarkers
     * gathers, across all referenced blueprints, each marker code with the categories it appears
     * in. The objective and transmission checks depend on it, so they must run after the blueprint
     * loop.
     */
    public static List<String> validate(ServerLevel level, DungeonDefinition definition) {
        List<String> errors = new ArrayList<>();
        Map<String, Set<DungeonMarkerCategory>> availableMarkers = new LinkedHashMap<>();

        for (ResourceLocation id : referencedBlueprints(definition)) {
            Optional<BlueprintInfo> info = inspect(level, id);
            if (info.isEmpty()) {
                errors.add("Missing structure blueprint: " + id);
                continue;
            }

            BlueprintInfo blueprint = info.get();
            // A template that loads but has a zero extent on any axis is reported, and checking
            // continues.
            if (blueprint.sizeX() <= 0 || blueprint.sizeY() <= 0 || blueprint.sizeZ() <= 0) {
                errors.add("Blueprint has invalid size: " + id + " = " + blueprint.sizeString());
            }

            // Connections are recognised by the CN code prefix. Only the layout's shell blueprint
            // may lack one.
            boolean hasConnection = blueprint.markers().keySet().stream().anyMatch(code -> code.startsWith("CN"));
            boolean rootShell = id.equals(definition.layout().shell());
            if (!hasConnection && !rootShell) {
                errors.add("Blueprint has no connection marker: " + id);
            }

            for (String marker : blueprint.markers().keySet()) {
                if (!marker.startsWith("CN")) {
                    continue;
                }

                // Each connection code must exist, in normalized form, among the definition's
                // connectors.
                String connector = DungeonDefinition.normalizeConnectorCode(marker);
                if (!definition.connectors().containsKey(connector)) {
                    errors.add("Blueprint " + id + " uses " + marker + " but definition has no " + connector);
                }
            }

            // These sets are per blueprint. add returns false on a repeat, so a door or entity
            // code placed many times is reported at most once for each blueprint.
            Set<String> checkedEntityMarkers = new LinkedHashSet<>();
            Set<String> checkedDoorMarkers = new LinkedHashSet<>();
            // The unrotated list is enough because rotation does not change which codes or
            // categories exist.
            for (BlueprintMarker marker : markers(level, id, BlockPos.ZERO, Rotation.NONE)) {
                availableMarkers.computeIfAbsent(marker.code(), ignored -> new LinkedHashSet<>()).add(marker.category());

                if (marker.category() == DungeonMarkerCategory.CONTROLLED_DOOR
                        && checkedDoorMarkers.add(marker.code())) {
                    DungeonDefinition.DoorDefinition mapping = definition.doors().get(marker.code());
                    if (mapping == null || !mapping.enabled()) {
                        errors.add("Blueprint " + id + " uses door marker " + marker.code()
                                + " but its dungeon JSON mapping is missing or disabled");
                    }
                }

                if (marker.category().isEntityMarker() && checkedEntityMarkers.add(marker.code())) {
                    DungeonDefinition.EntityMarkerDefinition mapping = definition.entityMarker(marker.code());
                    if (mapping == null || !mapping.enabled()) {
                        errors.add("Blueprint " + id + " uses entity marker " + marker.code()
                                + " but its dungeon JSON mapping is missing or disabled");
                        // Skipping here avoids reading the category and entity of a mapping that
                        // may be null.
                        continue;
                    }
                    if (mapping.category() != marker.category()) {
                        errors.add("Blueprint " + id + " uses " + marker.category() + " marker " + marker.code()
                                + " but its dungeon JSON mapping belongs to " + mapping.category());
                    }
                    // A null entity id is reported with the text null.
                    if (mapping.entity() == null
                            || BuiltInRegistries.ENTITY_TYPE.getOptional(mapping.entity()).isEmpty()) {
                        errors.add("Entity marker " + marker.code() + " references missing entity type "
                                + mapping.entity());
                    }
                }
            }
            // Loot marker checks are delegated per blueprint, and their messages are merged into
            // the same list.
            errors.addAll(DungeonLootMarkerProcessor.validateBlueprint(level, definition, id));
        }

        // Disabled objectives and objectives without a trigger are skipped. obtain_item checks
        // only its item and then leaves through continue. place_block_at_marker checks its block
        // and then falls through to the marker checks. Any other trigger type goes straight to the
        // marker checks.
        for (DungeonDefinition.ObjectiveDefinition objective : definition.objectives().values()) {
            if (!objective.enabled() || objective.trigger() == null) {
                continue;
            }
            if (objective.trigger().type().equals("obtain_item")) {
                ResourceLocation item = objective.trigger().item();
                if (item == null || BuiltInRegistries.ITEM.getOptional(item).isEmpty()) {
                    errors.add("Objective " + objective.code() + " references missing item " + item);
                }
                continue;
            }
            if (objective.trigger().type().equals("place_block_at_marker")) {
                ResourceLocation block = objective.trigger().block();
                if (block == null || BuiltInRegistries.BLOCK.getOptional(block).isEmpty()) {
                    errors.add("Objective " + objective.code() + " references missing block " + block);
                }
            }

            String markerCode = objective.trigger().marker();
            Set<DungeonMarkerCategory> categories = availableMarkers.get(markerCode);
            // A code counts as present if any referenced blueprint contains it, including the
            // shell and assembly pieces.
            if (categories == null || categories.isEmpty()) {
                errors.add("Objective " + objective.code() + " references marker " + markerCode
                        + " but no enabled dungeon blueprint contains it");
                continue;
            }
            // kill_marker needs at least one category under that code to be an entity marker; the
            // code may appear in other categories as well.
            if (objective.trigger().type().equals("kill_marker")
                    && categories.stream().noneMatch(DungeonMarkerCategory::isEntityMarker)) {
                errors.add("Objective " + objective.code() + " uses kill_marker with " + markerCode
                        + " but that marker does not spawn an entity");
            }
            if (objective.trigger().type().equals("place_block_at_marker")
                    && !categories.contains(DungeonMarkerCategory.OBJECTIVE)) {
                errors.add("Objective " + objective.code() + " uses place_block_at_marker with " + markerCode
                        + " but that marker is not an objective placement marker");
            }
        }

        // Enabled transmissions must match a marker code that appears under the TRANSMISSION
        // category somewhere.
        for (DungeonDefinition.TransmissionDefinition transmission : definition.transmissions().values()) {
            if (!transmission.enabled()) {
                continue;
            }
            Set<DungeonMarkerCategory> categories = availableMarkers.get(transmission.code());
            if (categories == null || !categories.contains(DungeonMarkerCategory.TRANSMISSION)) {
                errors.add("Transmission " + transmission.code()
                        + " is enabled but no dungeon blueprint contains that transmission marker");
            }
        }

        return errors;
    }

    /**
     * Bypasses every cache and places a copy from armorStandOnlyCopy. Entities in that copy are
     * placed too, since ignoreEntities is false. Returns false when the template is missing,
     * otherwise whatever placeInWorld reports.
     */
    public static boolean placeDebug(ServerLevel level, ResourceLocation id, BlockPos origin, Rotation rotation) {
        Optional<StructureTemplate> optional = level.getStructureManager().get(id);
        if (optional.isEmpty()) {
            return false;
        }

        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setMirror(Mirror.NONE)
                .setRotation(rotation)
                .setIgnoreEntities(false);
        StructureTemplate template = ArmorStandStructureEntities.armorStandOnlyCopy(level, optional.get());
        // Passing origin as both position and pivot rotates the piece about its origin, as the
        // cached bounds and markers assume. Flag 2 sends block updates to clients.
        return template.placeInWorld(level, origin, origin, settings, RandomSource.create(), 2);
    }

    /**
     * direction is the horizontal side of the rotated template bounds nearest to the marker, and
     * worldPos already includes any origin offset.
     */
    public record ConnectionMarker(String code, BlockPos worldPos, Direction direction) {
    }

    public record BlueprintMarker(
            DungeonMarkerCategory category,
            String code,
            BlockPos worldPos,
            BlockState state
    ) {
    }

    /**
     * Sizes are those of the unrotated template, and markers maps each marker code to its number
     * of blocks.
     */
    public record BlueprintInfo(ResourceLocation id, int sizeX, int sizeY, int sizeZ, Map<String, Integer> markers) {
        public String sizeString() {
            return sizeX + "x" + sizeY + "x" + sizeZ;
        }

        /**
         * Total marker blocks across all codes, for example 4 for counts of 1 and 3.
         */
        public int markerCount() {
            return markers.values().stream().mapToInt(Integer::intValue).sum();
        }

        /**
         * Example: counts A=1 and B=3 give "A,Bx3", with codes in the map's iteration order. The
         * orElse is only a fallback, since the map is known to be non-empty at this point.
         */
        public String markerSummary() {
            if (markers.isEmpty()) {
                return "none";
            }

            return markers.entrySet().stream()
                    .map(entry -> entry.getKey() + (entry.getValue() == 1 ? "" : "x" + entry.getValue()))
                    .reduce((a, b) -> a + "," + b)
                    .orElse("none");
        }
    }

    /**
     * Record equality on id and rotation lets one key type serve the connection, marker and bounds
     * caches.
     */
    private record MarkerCacheKey(ResourceLocation id, Rotation rotation) {
    }
}
