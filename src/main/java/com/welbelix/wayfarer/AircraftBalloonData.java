package com.welbelix.wayfarer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Carries the balloon state of an aircraft's devices across a level change. A freshly loaded
 * balloon device may settle on a state of its own instead of the saved one, so the balloon fields
 * are captured beside the plot data, written back after the load and checked before the source
 * aircraft is removed. A balloon field is a saved top-level field whose name mentions a balloon;
 * for a device whose id names a balloon, all its fields but the id and the position count.
 */
final class AircraftBalloonData {
    /**
     * Key of the captured list in the aircraft tag, beside SGMobsDeviceCount.
     */
    private static final String KEY = "SGMobsBalloons";

    private AircraftBalloonData() {
    }

    /**
     * Reads the balloon fields of every live device in the part's storage chunks, in position
     * order, into the aircraft tag. The device capture has already created every pending device.
     */
    static void capture(Object part, ServerLevel source, CompoundTag original)
            throws ReflectiveOperationException {
        ListTag balloons = new ListTag();
        for (LevelChunk chunk : loadedChunks(part).values()) {
            for (Map.Entry<BlockPos, BlockEntity> device : new TreeMap<>(chunk.getBlockEntities()).entrySet()) {
                if (device.getValue().isRemoved()) {
                    continue;
                }
                CompoundTag saved = device.getValue().saveWithFullMetadata(source.registryAccess());
                CompoundTag state = balloonFields(saved);
                if (state.isEmpty()) {
                    continue;
                }
                CompoundTag entry = new CompoundTag();
                entry.putLong("Pos", device.getKey().asLong());
                entry.putString("Id", saved.getString("id"));
                entry.put("State", state);
                balloons.add(entry);
            }
        }
        original.put(KEY, balloons);
    }

    /**
     * Merges the captured fields into each device of the loaded body and reloads it from the
     * result. A captured device that is missing throws.
     */
    static void restore(Object loadedBody, ServerLevel level, CompoundTag original)
            throws ReflectiveOperationException {
        Map<ChunkPos, LevelChunk> chunks = loadedChunks(loadedBody);
        for (Tag tag : original.getList(KEY, Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) tag;
            BlockEntity device = device(chunks, entry, "Aircraft balloon device is missing");
            CompoundTag data = device.saveWithFullMetadata(level.registryAccess());
            data.merge(entry.getCompound("State").copy());
            device.loadWithComponents(data, level.registryAccess());
            device.setChanged();
        }
    }

    /**
     * Throws on the first device whose saved balloon fields differ from the captured ones. Keys
     * the device adds beyond the capture pass.
     */
    static void verify(Object loadedBody, ServerLevel target, CompoundTag original)
            throws ReflectiveOperationException {
        Map<ChunkPos, LevelChunk> chunks = loadedChunks(loadedBody);
        for (Tag tag : original.getList(KEY, Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) tag;
            BlockEntity device = device(chunks, entry, "Destination balloon device is missing");
            String mismatch = AircraftBlockEntityData.mismatch(entry.getCompound("State"),
                    device.saveWithFullMetadata(target.registryAccess()), "");
            if (mismatch != null) {
                throw new IllegalStateException("Aircraft balloon state was not preserved: "
                        + entry.getString("Id") + " at " + BlockPos.of(entry.getLong("Pos"))
                        + ", field " + mismatch);
            }
        }
    }

    /**
     * Empty when the data holds no balloon state.
     */
    static CompoundTag balloonFields(CompoundTag saved) {
        boolean balloonDevice = balloon(saved.getString("id"));
        CompoundTag state = new CompoundTag();
        for (String key : saved.getAllKeys()) {
            if (balloon(key) || balloonDevice && !key.equals("id") && !key.equals("x") && !key.equals("y")
                    && !key.equals("z")) {
                state.put(key, saved.get(key).copy());
            }
        }
        return state;
    }

    private static boolean balloon(String name) {
        return name.toLowerCase(Locale.ROOT).contains("balloon");
    }

    /**
     * The live device at the entry's position; the CHECK lookup creates one still pending.
     */
    private static BlockEntity device(Map<ChunkPos, LevelChunk> chunks, CompoundTag entry, String failure) {
        BlockPos position = BlockPos.of(entry.getLong("Pos"));
        LevelChunk chunk = chunks.get(new ChunkPos(position));
        BlockEntity device = chunk == null ? null : chunk.getBlockEntity(position, LevelChunk.EntityCreationType.CHECK);
        if (device == null || device.isRemoved()) {
            throw new IllegalStateException(failure + " at " + position + ": " + entry.getString("Id"));
        }
        return device;
    }

    /**
     * The plot's loaded storage chunks, as AircraftBlockEntityData reads them.
     */
    private static Map<ChunkPos, LevelChunk> loadedChunks(Object body) throws ReflectiveOperationException {
        Object plot = SableAccess.call(body, "getPlot");
        Map<ChunkPos, LevelChunk> chunks = new LinkedHashMap<>();
        for (Object holder : (Collection<?>) SableAccess.call(plot, "getLoadedChunks")) {
            if (!(SableAccess.call(holder, "getChunk") instanceof LevelChunk chunk)) {
                throw new IllegalStateException("Aircraft storage chunk is not loaded");
            }
            chunks.put(chunk.getPos(), chunk);
        }
        return chunks;
    }
}
