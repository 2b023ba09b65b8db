/*
 * Per-level saved data that records generated dungeon instances and the boxes of their placed
 * pieces, and answers whether a block position is protected. Instances are keyed by instance id,
 * while piece boxes are keyed by the packed origin of the first piece passed to protect. protects
 * checks every piece box first, then each instance's whole bounds unless the piece map has an
 * entry under that instance's id. Mutators here call setDirty so save writes them, but edits made
 * through an Instance's own methods are not marked until a caller invokes changed(). load rebuilds
 * both maps from the tags save wrote and drops malformed entries.
 */
package com.welbelix.sgjourney_mobs.dungeon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;

public final class DungeonObjectiveData extends SavedData {
    private static final String DATA_NAME = "sgjourney_mobs_dungeon_objectives";
    private final Map<Long, Instance> instances = new LinkedHashMap<>();
    /**
     * Piece boxes for each region; a region with an empty list is never stored, by either protect
     * or load.
     */
    private final Map<Long, List<BoundingBox>> protectedPieces = new LinkedHashMap<>();

    /**
     * Stores copies of every piece box under the first piece's packed origin, replacing any
     * earlier region with that key; an empty list changes nothing and is not marked dirty.
     */
    void protect(List<DungeonGenerator.PlacedPiece> pieces) {
        if (pieces.isEmpty()) {
            return;
        }
        protectedPieces.put(
                pieces.getFirst().origin().asLong(),
                pieces.stream().map(DungeonGenerator.PlacedPiece::box).map(DungeonObjectiveData::copyBox).toList()
        );
        setDirty();
    }

    /**
     * Scans every stored box and then every instance on each call; BoundingBox.isInside treats the
     * min and max corners as inclusive.
     */
    boolean protects(BlockPos pos) {
        for (List<BoundingBox> pieces : protectedPieces.values()) {
            for (BoundingBox box : pieces) {
                if (box.isInside(pos)) {
                    return true;
                }
            }
        }
        // Instances without recorded pieces fall back to their whole bounds
        for (Instance instance : instances.values()) {
            if (!protectedPieces.containsKey(instance.instanceId()) && instance.contains(pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A fresh box with the same corners, so stored boxes are not shared with the generator's
     * pieces.
     */
    private static BoundingBox copyBox(BoundingBox box) {
        return new BoundingBox(
                box.minX(), box.minY(), box.minZ(),
                box.maxX(), box.maxY(), box.maxZ()
        );
    }

    /**
     * The first call loads the data from the level's storage under DATA_NAME, or creates an empty
     * object; later calls return that same object, so each level has one shared copy.
     */
    public static DungeonObjectiveData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(DungeonObjectiveData::new, DungeonObjectiveData::load),
                DATA_NAME
        );
    }

    /**
     * A live view of the map values, not a copy, so instances added or removed later show up in
     * it.
     */
    public Collection<Instance> instances() {
        return instances.values();
    }

    public Instance get(long instanceId) {
        return instances.get(instanceId);
    }

    /**
     * An instance with the same id replaces the earlier one.
     */
    public void put(Instance instance) {
        instances.put(instance.instanceId(), instance);
        setDirty();
    }

    /**
     * Clears both the instance and any piece region stored under the same id, and marks the data
     * dirty only if either map held that id.
     */
    public void remove(long instanceId) {
        boolean removed = instances.remove(instanceId) != null;
        if (protectedPieces.remove(instanceId) != null || removed) {
            setDirty();
        }
    }

    /**
     * For edits made through an Instance, such as recordEntityDeath or complete, which do not mark
     * the data dirty themselves.
     */
    public void changed() {
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag values = new ListTag();
        for (Instance instance : instances.values()) {
            values.add(instance.save());
        }
        tag.put("Instances", values);
        ListTag protection = new ListTag();
        for (Map.Entry<Long, List<BoundingBox>> entry : protectedPieces.entrySet()) {
            CompoundTag region = new CompoundTag();
            region.putLong("Instance", entry.getKey());
            ListTag boxes = new ListTag();
            for (BoundingBox box : entry.getValue()) {
                boxes.add(new IntArrayTag(new int[] {
                        box.minX(), box.minY(), box.minZ(),
                        box.maxX(), box.maxY(), box.maxZ()
                }));
            }
            region.put("Pieces", boxes);
            protection.add(region);
        }
        tag.put("ProtectedPieces", protection);
        return tag;
    }

    private static DungeonObjectiveData load(CompoundTag tag, HolderLookup.Provider registries) {
        DungeonObjectiveData data = new DungeonObjectiveData();
        // getList with an element type returns an empty list when the saved list holds another
        // type, so a missing or mistyped section loads as empty and the casts below only see that
        // type.
        ListTag values = tag.getList("Instances", Tag.TAG_COMPOUND);
        for (int i = 0; i < values.size(); i++) {
            Instance instance = Instance.load(values.getCompound(i));
            // Instances that fail to parse are skipped, and a later instance with a duplicate id
            // overwrites the earlier one.
            if (instance != null) {
                data.instances.put(instance.instanceId(), instance);
            }
        }
        for (Tag entry : tag.getList("ProtectedPieces", Tag.TAG_COMPOUND)) {
            CompoundTag region = (CompoundTag) entry;
            List<BoundingBox> pieces = new ArrayList<>();
            for (Tag saved : region.getList("Pieces", Tag.TAG_INT_ARRAY)) {
                int[] box = ((IntArrayTag) saved).getAsIntArray();
                // Arrays that are not exactly six long are skipped, and a region left with no
                // boxes is dropped.
                if (box.length == 6) {
                    pieces.add(new BoundingBox(box[0], box[1], box[2], box[3], box[4], box[5]));
                }
            }
            if (!pieces.isEmpty()) {
                data.protectedPieces.put(region.getLong("Instance"), List.copyOf(pieces));
            }
        }
        return data;
    }

    /**
     * One generated dungeon: a fixed id, definition, seed and bounds, marker and door-controller
     * positions grouped by code, and mutable per-code remaining counts plus a set of completed
     * codes.
     */
    public static final class Instance {
        private final long instanceId;
        private final ResourceLocation definitionId;
        private final long seed;
        private final BoundingBox bounds;
        private final Map<String, List<BlockPos>> markers;
        private final Map<String, List<BlockPos>> doors;
        private final Map<String, Integer> remainingEntities;
        private final Set<String> completed;

        /**
         * Marker and door lists become unmodifiable copies in new maps, and the counts and
         * completed set are copied too, so the caller's collections are not shared; codes are kept
         * as given here, while load upper-cases them.
         */
        public Instance(
                long instanceId,
                ResourceLocation definitionId,
                long seed,
                BoundingBox bounds,
                Map<String, List<BlockPos>> markers,
                Map<String, Integer> remainingEntities,
                Set<String> completed,
                Map<String, List<BlockPos>> doors
        ) {
            this.instanceId = instanceId;
            this.definitionId = definitionId;
            this.seed = seed;
            this.bounds = bounds;
            Map<String, List<BlockPos>> markerCopy = new LinkedHashMap<>();
            markers.forEach((code, positions) -> markerCopy.put(code, List.copyOf(positions)));
            this.markers = markerCopy;
            Map<String, List<BlockPos>> doorCopy = new LinkedHashMap<>();
            doors.forEach((code, positions) -> doorCopy.put(code, List.copyOf(positions)));
            this.doors = doorCopy;
            this.remainingEntities = new LinkedHashMap<>(remainingEntities);
            this.completed = new LinkedHashSet<>(completed);
        }

        public long instanceId() {
            return instanceId;
        }

        public ResourceLocation definitionId() {
            return definitionId;
        }

        public long seed() {
            return seed;
        }

        public BoundingBox bounds() {
            return bounds;
        }

        public Map<String, List<BlockPos>> markers() {
            return markers;
        }

        public Map<String, List<BlockPos>> doors() {
            return doors;
        }

        /**
         * A missing code counts as 0, and the code is matched exactly as passed.
         */
        public int remainingEntities(String code) {
            return remainingEntities.getOrDefault(code, 0);
        }

        public boolean completed(String code) {
            return completed.contains(code);
        }

        /**
         * Returns false if the code was already completed, or true if this call added it.
         */
        public boolean complete(String code) {
            return completed.add(code);
        }

        /**
         * Upper-cases the code, then decrements its count; e.g. a count of 2 under "A" becomes 1
         * when called with "a" and returns true, while a missing or zero count returns false, so a
         * count never goes below zero.
         */
        public boolean recordEntityDeath(String markerCode) {
            String code = markerCode.toUpperCase();
            int remaining = remainingEntities.getOrDefault(code, 0);
            if (remaining <= 0) {
                return false;
            }
            remainingEntities.put(code, remaining - 1);
            return true;
        }

        public boolean contains(BlockPos pos) {
            return bounds.isInside(pos);
        }

        /**
         * Bounds are written as six ints and positions as packed longs, which is what load reads
         * back.
         */
        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putLong("Instance", instanceId);
            tag.putString("Definition", definitionId.toString());
            tag.putLong("Seed", seed);
            tag.putIntArray("Bounds", new int[] {
                    bounds.minX(), bounds.minY(), bounds.minZ(),
                    bounds.maxX(), bounds.maxY(), bounds.maxZ()
            });
            ListTag markerList = new ListTag();
            for (Map.Entry<String, List<BlockPos>> entry : markers.entrySet()) {
                CompoundTag marker = new CompoundTag();
                marker.putString("Code", entry.getKey());
                marker.putLongArray("Positions", entry.getValue().stream()
                        .mapToLong(BlockPos::asLong)
                        .toArray());
                markerList.add(marker);
            }
            tag.put("Markers", markerList);
            ListTag doorList = new ListTag();
            for (Map.Entry<String, List<BlockPos>> entry : doors.entrySet()) {
                CompoundTag door = new CompoundTag();
                door.putString("Code", entry.getKey());
                door.putLongArray("Controllers", entry.getValue().stream()
                        .mapToLong(BlockPos::asLong)
                        .toArray());
                doorList.add(door);
            }
            tag.put("Doors", doorList);
            CompoundTag remaining = new CompoundTag();
            remainingEntities.forEach(remaining::putInt);
            tag.put("RemainingEntities", remaining);
            ListTag completedList = new ListTag();
            completed.forEach(code -> completedList.add(StringTag.valueOf(code)));
            tag.put("Completed", completedList);
            return tag;
        }

        /**
         * Returns null when the definition id does not parse or the bounds are not six ints; other
         * missing sections load as empty, and every code read is upper-cased.
         */
        private static Instance load(CompoundTag tag) {
            ResourceLocation definitionId = ResourceLocation.tryParse(tag.getString("Definition"));
            int[] bounds = tag.getIntArray("Bounds");
            if (definitionId == null || bounds.length != 6) {
                return null;
            }
            Map<String, List<BlockPos>> markers = new LinkedHashMap<>();
            ListTag markerList = tag.getList("Markers", Tag.TAG_COMPOUND);
            for (int i = 0; i < markerList.size(); i++) {
                CompoundTag marker = markerList.getCompound(i);
                List<BlockPos> positions = new ArrayList<>();
                for (long packed : marker.getLongArray("Positions")) {
                    positions.add(BlockPos.of(packed));
                }
                markers.put(marker.getString("Code").toUpperCase(), positions);
            }
            Map<String, Integer> remaining = new LinkedHashMap<>();
            CompoundTag remainingTag = tag.getCompound("RemainingEntities");
            for (String key : remainingTag.getAllKeys()) {
                remaining.put(key.toUpperCase(), remainingTag.getInt(key));
            }
            Set<String> completed = new LinkedHashSet<>();
            ListTag completedList = tag.getList("Completed", Tag.TAG_STRING);
            for (int i = 0; i < completedList.size(); i++) {
                completed.add(completedList.getString(i).toUpperCase());
            }
            Map<String, List<BlockPos>> doors = new LinkedHashMap<>();
            ListTag doorList = tag.getList("Doors", Tag.TAG_COMPOUND);
            for (int i = 0; i < doorList.size(); i++) {
                CompoundTag door = doorList.getCompound(i);
                List<BlockPos> controllers = new ArrayList<>();
                for (long packed : door.getLongArray("Controllers")) {
                    controllers.add(BlockPos.of(packed));
                }
                doors.put(door.getString("Code").toUpperCase(), controllers);
            }
            return new Instance(
                    tag.getLong("Instance"), definitionId, tag.getLong("Seed"),
                    new BoundingBox(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5]),
                    markers, remaining, completed, doors
            );
        }
    }
}
