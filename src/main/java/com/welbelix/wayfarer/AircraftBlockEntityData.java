/*
 * Captures the saved NBT of each block entity in an aircraft's loaded storage chunks, writes that
 * capture into a serialized aircraft compound, and afterwards checks that the destination
 * aircraft's block entities save back the same data. capture and verify reach the aircraft, its
 * plot and its pose only through SableAccess reflection. Both share loadedChunks and
 * findDeviceOrThrow, which forces a block entity to exist or fails with a detailed diagnostic. A
 * Snapshot is taken with capture, applied with writeInto, and then checked with verify once the
 * aircraft has been rebuilt. Comparison runs through deviceMismatch, which walks the saved tags
 * and reports the first path that differs.
 */
package com.welbelix.wayfarer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CollectionTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

final class AircraftBlockEntityData {
    private AircraftBlockEntityData() {
    }

    /**
     * One block entity: its world position and its full saved compound, including the id that
     * deviceMismatch and the error messages read.
     */
    record Device(BlockPos position, CompoundTag data) {
    }

    /**
     * key is the plot-local chunk position packed with ChunkPos.toLong and written as a decimal
     * string, matching the child names under plot.chunks; position is the storage chunk's world
     * position, which verify uses to find the loaded chunk again.
     */
    record Chunk(String key, ChunkPos position, List<Device> devices) {
    }

    /**
     * capture builds both the chunk list and each device list with List.copyOf, so a snapshot
     * cannot be resized after capture.
     */
    record Snapshot(List<Chunk> chunks) {
        int size() {
            // Total devices across all chunks; for example, chunks holding 3 and 0 devices give 3,
            // which writeInto stores as SGMobsDeviceCount.
            return this.chunks.stream().mapToInt(chunk -> chunk.devices().size()).sum();
        }

        void writeInto(CompoundTag aircraft) {
            // getCompound yields a fresh empty compound when a key is missing, so an absent plot
            // or chunks entry is caught by the contains check below rather than written into a
            // detached tag.
            CompoundTag serialized = aircraft.getCompound("plot").getCompound("chunks");
            for (Chunk chunk : this.chunks) {
                if (!serialized.contains(chunk.key(), Tag.TAG_COMPOUND)) {
                    throw new IllegalStateException(
                            "Aircraft snapshot is missing plot chunk " + chunk.key());
                }
                // The chunk's whole block_entities list is replaced, so entries already in the
                // serialized chunk are dropped in favour of the snapshot.
                ListTag devices = new ListTag();
                for (Device device : chunk.devices()) {
                    // forLoading works on a copy, so the snapshot's own compounds stay unchanged
                    // for the later verify.
                    devices.add(forLoading(device.data()));
                }
                serialized.getCompound(chunk.key()).put("block_entities", devices);
            }
            aircraft.putInt("SGMobsDeviceCount", this.size());
        }

        void verify(Object aircraft, HolderLookup.Provider lookup)
                throws ReflectiveOperationException {
            // Loaded chunks are read again from the destination aircraft, and each captured chunk
            // is looked up by its recorded world chunk position.
            Map<ChunkPos, LevelChunk> loaded = loadedChunks(aircraft);
            for (Chunk chunk : this.chunks) {
                LevelChunk target = loaded.get(chunk.position());
                if (target == null) {
                    throw new IllegalStateException(
                            "Destination aircraft chunk is missing: " + chunk.position());
                }
                for (Device device : chunk.devices()) {
                    BlockPos position = device.position();
                    // With no scanned state, findDeviceOrThrow either returns a block entity or
                    // throws, so blockEntity is never null here.
                    BlockEntity blockEntity = findDeviceOrThrow(target, position, aircraft,
                            "Destination device is missing", null, -1);
                    // Extra compound keys in the restored save are ignored, but list and array
                    // contents must match exactly.
                    String mismatch = deviceMismatch(device.data(), saveDeviceData(blockEntity, lookup));
                    if (mismatch != null) {
                        throw new IllegalStateException("Aircraft device data was not preserved: "
                                + device.data().getString("id") + " at "
                                + describePosition(aircraft, position) + ", field " + mismatch);
                    }
                }
            }
        }
    }

    static CompoundTag forLoading(CompoundTag saved) {
        // The result is a copy, so the caller's tag is never modified.
        CompoundTag result = saved.copy();
        // When a gimbal sensor only carries the numeric zz_angle field, copy it
        // to z_angle so the loaded device sees the same value.
        if ("simulated:gimbal_sensor".equals(result.getString("id"))
                && result.contains("zz_angle", Tag.TAG_ANY_NUMERIC)
                && !result.contains("z_angle")) {
            // The value is copied so the two keys do not share one tag instance.
            result.put("z_angle", result.get("zz_angle").copy());
        }
        return result;
    }

    static Snapshot capture(Object aircraft, HolderLookup.Provider lookup)
            throws ReflectiveOperationException {
        // The plot is needed here only to map each storage chunk to its plot-local position for
        // the chunk key.
        Object plot = SableAccess.call(aircraft, "getPlot");
        Map<ChunkPos, LevelChunk> loaded = loadedChunks(aircraft);
        // With no loaded chunks the snapshot would be empty, so capture fails instead.
        if (loaded.isEmpty()) {
            throw new IllegalStateException("Aircraft has no loaded storage chunks");
        }
        List<Chunk> chunks = new ArrayList<>();
        for (LevelChunk chunk : loaded.values()) {
            LevelChunkSection[] sections = chunk.getSections();
            for (int sectionIndex = 0; sectionIndex < sections.length; ++sectionIndex) {
                LevelChunkSection section = sections[sectionIndex];
                // maybeHas lets sections whose palette holds no block-entity state be skipped
                // without scanning their 4096 blocks.
                if (!section.maybeHas(BlockState::hasBlockEntity)) {
                    continue;
                }
                // Section i starts 16 * i blocks above the chunk's minimum build height; for
                // example, with a minimum of -64, section 5 spans y 16 to 31.
                int minY = chunk.getMinBuildHeight() + sectionIndex * 16;
                for (int y = 0; y < 16; ++y) {
                    for (int z = 0; z < 16; ++z) {
                        for (int x = 0; x < 16; ++x) {
                            BlockState scannedState = section.getBlockState(x, y, z);
                            if (!scannedState.hasBlockEntity()) {
                                continue;
                            }
                            BlockPos position = new BlockPos(
                                    chunk.getPos().getMinBlockX() + x,
                                    minY + y,
                                    chunk.getPos().getMinBlockZ() + z);
                            // This first pass makes each block that declares a block entity create
                            // or promote it before the save pass, and fails if one cannot be
                            // produced; the return value is ignored because blocks whose factory
                            // makes none come back as null.
                            findDeviceOrThrow(chunk, position, aircraft,
                                    "Cannot save aircraft device", scannedState, sectionIndex);
                        }
                    }
                }
            }
            List<Device> devices = new ArrayList<>();
            // The TreeSet gives a sorted, repeatable device order and a separate collection to
            // iterate while findDeviceOrThrow may change the chunk's pending and live maps.
            for (BlockPos position : new TreeSet<>(chunk.getBlockEntitiesPos())) {
                BlockEntity blockEntity = findDeviceOrThrow(chunk, position, aircraft,
                        "Cannot save pending aircraft device", null, -1);
                CompoundTag full = saveDeviceData(blockEntity, lookup);
                // An empty id fails the whole capture, so no device enters the snapshot without an
                // identity.
                if (full.getString("id").isEmpty()) {
                    throw new IllegalStateException(
                            "Aircraft device has no saved identity at " + position);
                }
                // The position is made immutable and the tag copied, so later changes to the live
                // chunk cannot alter the snapshot.
                devices.add(new Device(position.immutable(), full.copy()));
            }
            // toLocal maps the world chunk position into plot coordinates, and the packed long of
            // that position becomes the key writeInto looks for.
            ChunkPos local = (ChunkPos) SableAccess.call(plot, "toLocal", chunk.getPos());
            chunks.add(new Chunk(Long.toString(local.toLong()), chunk.getPos(),
                    List.copyOf(devices)));
        }
        return new Snapshot(List.copyOf(chunks));
    }

    private static CompoundTag saveDeviceData(BlockEntity device, HolderLookup.Provider lookup)
            throws ReflectiveOperationException {
        CompoundTag data = device.saveWithFullMetadata(lookup);
        // Only the quantum bridge class gets extra handling, and only when its save has no proxy
        // yet.
        if ("appeng.blockentity.qnb.QuantumBridgeBlockEntity".equals(device.getClass().getName())
                && !data.contains("proxy")) {
            includePendingQuantumProxy(data, SableAccess.call(device, "getMainNode"));
        }
        return data;
    }

    static void includePendingQuantumProxy(CompoundTag data, Object managed)
            throws ReflectiveOperationException {
        // A tag that is not a quantum ring, already has a proxy, or has no managed node is left
        // unchanged.
        if (!"ae2:quantum_ring".equals(data.getString("id")) || data.contains("proxy")
                || managed == null) {
            return;
        }
        Class<?> managedType = managed.getClass();
        // The exact class name is checked, so subclasses are not read; the field names below are
        // looked up on this class.
        if (!"appeng.me.ManagedGridNode".equals(managedType.getName())) {
            return;
        }
        Object node = SableAccess.call(managed, "getNode");
        Tag proxy = null;
        // Without a created node, the proxy is taken from the proxy entry of the pending initData
        // compound.
        if (node == null) {
            Object init = readAe2Field(managedType, managed, "initData");
            if (init != null && readAe2Field(init.getClass(), init, "data") instanceof CompoundTag pending) {
                proxy = pending.get("proxy");
            }
        } else {
            // The node's fields are read on the declared type of the node field, not on the node's
            // runtime class, because getDeclaredField only sees fields declared directly on the
            // class it is given.
            Class<?> nodeType = managedType.getDeclaredField("node").getType();
            // savedData is used as the proxy only while the node has no grid yet.
            if (readAe2Field(nodeType, node, "myGrid") == null
                    && readAe2Field(nodeType, node, "savedData") instanceof CompoundTag pending) {
                proxy = pending;
            }
        }
        // A proxy that is missing or not a compound adds nothing; a proxy that is found is copied,
        // so data does not share the node's tag.
        if (proxy instanceof CompoundTag) {
            data.put("proxy", proxy.copy());
        }
    }

    private static Object readAe2Field(Class<?> type, Object instance, String name)
            throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared directly on type, not inherited ones;
        // setAccessible allows private fields to be read.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(instance);
    }

    private static BlockEntity findDeviceOrThrow(LevelChunk chunk, BlockPos position,
            Object aircraft, String failure, BlockState scannedState, int scannedSection) {
        // The pending NBT is copied first because the CHECK lookup below may consume it while
        // promoting it to a live block entity.
        CompoundTag pending = chunk.getBlockEntityNbt(position);
        if (pending != null) {
            pending = pending.copy();
        }
        String pendingId = pending == null ? "none" : pending.getString("id");
        BlockEntity existing = chunk.getBlockEntities().get(position);
        // Whether a live entry existed, and whether it was removed, is recorded before the lookup
        // so the error message can report it.
        boolean removed = existing != null && existing.isRemoved();
        BlockEntity device = null;
        try {
            device = chunk.getBlockEntity(position, LevelChunk.EntityCreationType.CHECK);
        } finally {
            // If no device came out of the lookup, even when it threw, and the pending NBT
            // disappeared with no live replacement, the copy is put back so a failed attempt does
            // not lose the device's data.
            if (device == null && pending != null && chunk.getBlockEntityNbt(position) == null) {
                BlockEntity replacement = chunk.getBlockEntities().get(position);
                if (replacement == null || replacement.isRemoved()) {
                    chunk.setBlockEntityNbt(pending);
                }
            }
        }
        if (device != null) {
            return device;
        }
        BlockState chunkState = chunk.getBlockState(position);
        // A null device is accepted only in the scan pass, and only when all of these hold: the
        // current state is still the scanned one, nothing was live or pending, the block is not a
        // moving piston, and the block's own factory makes no block entity for this state.
        if (scannedState != null
                && scannedState == chunkState
                && existing == null
                && pending == null
                && !chunkState.is(Blocks.MOVING_PISTON)
                && chunkState.getBlock() instanceof EntityBlock factory
                && factory.newBlockEntity(position, chunkState) == null) {
            return null;
        }
        // Scan details are added only for the scan pass, where scannedSection is a valid index
        // from the section loop.
        String scan = scannedState == null ? ""
                : ", scanned state=" + scannedState
                        + ", scanned section=" + scannedSection
                        + ", section marked empty="
                        + chunk.getSections()[scannedSection].hasOnlyAir();
        // The message gathers the scanned and current states, the storage chunk, the section index
        // the chunk uses for this y, the pending id, and the state of any prior live entry.
        throw new IllegalStateException(failure + " at " + describePosition(aircraft, position)
                + scan
                + ", chunk state=" + chunkState
                + ", storage chunk=" + chunk.getPos()
                + ", lookup section=" + chunk.getSectionIndex(position.getY())
                + ", pending device ID=" + (pendingId.isEmpty() ? "<missing id>" : pendingId)
                + ", previous live entry="
                + (existing == null ? "none" : removed ? "removed" : "present"));
    }

    private static String describePosition(Object aircraft, BlockPos position) {
        try {
            // The block's centre is transformed by the aircraft's logical pose to report where it
            // sits in the world.
            Object pose = SableAccess.call(aircraft, "logicalPose");
            Object worldPosition = SableAccess.call(pose, "transformPosition",
                    Vec3.atCenterOf(position));
            return position + ", world position=" + worldPosition;
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            return position + ", world position unavailable";
        }
    }

    private static Map<ChunkPos, LevelChunk> loadedChunks(Object aircraft)
            throws ReflectiveOperationException {
        Object plot = SableAccess.call(aircraft, "getPlot");
        // The LinkedHashMap keeps the plot's order, which sets the chunk order of a capture; if a
        // position repeats, only the last chunk for it is kept.
        Map<ChunkPos, LevelChunk> chunks = new LinkedHashMap<>();
        for (Object holder : (Collection<?>) SableAccess.call(plot, "getLoadedChunks")) {
            Object value = SableAccess.call(holder, "getChunk");
            // One unloaded holder makes the whole read fail rather than leave a chunk out of the
            // capture.
            if (!(value instanceof LevelChunk chunk)) {
                throw new IllegalStateException("Aircraft storage chunk is not loaded");
            }
            chunks.put(chunk.getPos(), chunk);
        }
        return chunks;
    }

    static String deviceMismatch(CompoundTag saved, CompoundTag restored) {
        // Basins are compared on copies without tank Force values, and only when both sides are
        // basins.
        if ("create:basin".equals(saved.getString("id"))
                && "create:basin".equals(restored.getString("id"))) {
            return mismatch(basinComparisonData(saved), basinComparisonData(restored), "");
        }
        return mismatch(saved, restored, "");
    }

    private static CompoundTag basinComparisonData(CompoundTag original) {
        CompoundTag data = original.copy();
        // Leave the tanks' Force value out of the comparison; every other field
        // is still compared exactly.
        for (String key : List.of("InputTanks", "OutputTanks")) {
            // getList returns an empty list when the key is missing or holds another type, so such
            // a basin loops zero times.
            ListTag tanks = data.getList(key, Tag.TAG_COMPOUND);
            for (int i = 0; i < tanks.size(); ++i) {
                tanks.getCompound(i).getCompound("Level").remove("Force");
            }
        }
        return data;
    }

    /**
     * Only the keys of expected are walked, so keys added on the restored side are ignored; a key
     * missing on the restored side compares against null and is reported as missing.
     */
    static String mismatch(Tag expected, Tag actual, String path) {
        if (expected instanceof CompoundTag saved && actual instanceof CompoundTag restored) {
            for (String key : saved.getAllKeys()) {
                String mismatch = mismatch(saved.get(key), restored.get(key),
                        path.isEmpty() ? key : path + "." + key);
                if (mismatch != null) {
                    return mismatch;
                }
            }
            return null;
        }
        // For example, with saved Items[0].Count 1 and restored 2, the Items lists are unequal, so
        // describeDifference descends to index 0 and then to key Count, and returns
        // "Items[0].Count (saved …, restored …)" with the two type names.
        return Objects.equals(expected, actual) ? null
                : describeDifference(expected, actual, path);
    }

    private static String describeDifference(Tag expected, Tag actual, String path) {
        // Lists and arrays of the same tag type and length are entered at their first differing
        // index; otherwise the whole value is reported at this path.
        if (expected instanceof CollectionTag<?> saved && actual instanceof CollectionTag<?> restored
                && expected.getId() == actual.getId() && saved.size() == restored.size()) {
            for (int i = 0; i < saved.size(); i++) {
                Tag savedEntry = saved.get(i);
                Tag restoredEntry = restored.get(i);
                if (!Objects.equals(savedEntry, restoredEntry)) {
                    return describeDifference(savedEntry, restoredEntry, path + "[" + i + "]");
                }
            }
        }
        if (expected instanceof CompoundTag savedCompound
                && actual instanceof CompoundTag restoredCompound) {
            for (String key : savedCompound.getAllKeys()) {
                Tag savedValue = savedCompound.get(key);
                Tag restoredValue = restoredCompound.get(key);
                if (!Objects.equals(savedValue, restoredValue)) {
                    return describeDifference(savedValue, restoredValue, path + "." + key);
                }
            }
            // Unlike mismatch, this also reports keys present only on the restored side, shown
            // with the saved value as missing.
            for (String key : restoredCompound.getAllKeys()) {
                if (!savedCompound.contains(key)) {
                    return describeDifference(null, restoredCompound.get(key), path + "." + key);
                }
            }
        }
        return path + " (saved " + tagDescription(expected) + ", restored "
                + tagDescription(actual) + ")";
    }

    private static String tagDescription(Tag tag) {
        // null stands for a key absent on one side.
        if (tag == null) {
            return "missing";
        }
        String type = tag.getType().getPrettyName();
        // Lists and arrays add their entry count; for example, a three-entry list reads as its
        // type name followed by "with 3 entries".
        return tag instanceof CollectionTag<?> collection
                ? type + " with " + collection.size() + " entries" : type;
    }
}
