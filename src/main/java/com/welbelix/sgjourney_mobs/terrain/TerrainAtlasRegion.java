/*
 * Stores atlas tiles in one saved-data file per channel and 8x8-chunk region, so a change rewrites
 * only the file for the region it falls in. Key maps a chunk to its region, derives the file id
 * and factory, and parses names found on disk back into keys; TerrainAtlas uses these to load all
 * regions up front and to create or reach a region when a tile changes. Block states and ids are
 * stored as a palette plus one byte per column, and loading rejects any entry that doesn't fit the
 * key it was opened with.
 */
package com.welbelix.sgjourney_mobs.terrain;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

final class TerrainAtlasRegion extends SavedData {
    private static final int REGION_SIZE = 8;
    private static final int COLUMN_COUNT = 256;
    private static final String PREFIX = "sgmobs_terrain_region_v2_";
    static final String FILE_GLOB = PREFIX + "*.dat";
    /**
     * Channel is 1 to 4 digits, and region coordinates may be negative.
     */
    private static final Pattern FILE_NAME = Pattern.compile(PREFIX + "([0-9]{1,4})_(-?[0-9]+)_(-?[0-9]+)\\.dat");

    record Key(int channel, int x, int z) {
        /**
         * floorDiv keeps negative chunks in the right region: chunk -1 maps to region -1 and chunk
         * 8 to region 1, where plain division would put chunk -1 in region 0.
         */
        static Key forChunk(int channel, long chunk) {
            return new Key(channel, Math.floorDiv(ChunkPos.getX(chunk), REGION_SIZE), Math.floorDiv(ChunkPos.getZ(chunk), REGION_SIZE));
        }

        /**
         * Returns null for any name that isn't a valid file of this form. The rebuilt name must
         * equal the input, so spellings such as a leading zero or -0, which would parse to the
         * same key as another file, are rejected; numbers too large for an int also give null
         * through NumberFormatException.
         */
        static Key fromFile(String name) {
            Matcher match = FILE_NAME.matcher(name);
            if (!match.matches()) return null;

            try {
                int channel = Integer.parseInt(match.group(1));
                if (channel < 1 || channel > 9999) return null;

                Key key = new Key(channel, Integer.parseInt(match.group(2)), Integer.parseInt(match.group(3)));
                return name.equals(key.saveId() + ".dat") ? key : null;
            } catch (NumberFormatException invalid) {
                return null;
            }
        }

        String saveId() { return PREFIX + channel + "_" + x + "_" + z; }

        /**
         * New regions start empty, and loaded ones are checked against this key.
         */
        SavedData.Factory<TerrainAtlasRegion> factory() {
            return new SavedData.Factory<>(() -> new TerrainAtlasRegion(this),
                    (tag, lookup) -> TerrainAtlasRegion.load(this, tag), null);
        }

        /**
         * Walks the region's 64 chunks, copying a channel tile only where the region map has no
         * entry for that chunk.
         */
        void seedMissingTiles(Map<Long, TerrainAtlas.Tile> channelTiles, Map<Long, TerrainAtlas.Tile> regionTiles) {
            for (int dz = 0; dz < REGION_SIZE; dz++) {
                for (int dx = 0; dx < REGION_SIZE; dx++) {
                    long chunk = ChunkPos.asLong(this.x * REGION_SIZE + dx, this.z * REGION_SIZE + dz);
                    TerrainAtlas.Tile tile = channelTiles.get(chunk);
                    if (tile != null) regionTiles.putIfAbsent(chunk, tile);
                }
            }
        }
    }

    /**
     * Palette entry; record equality lets columns with the same state and id share one index,
     * including columns whose state is null.
     */
    private record Surface(BlockState state, String blockId) {}

    final Key key;
    final Map<Long, TerrainAtlas.Tile> tiles = new HashMap<>();

    TerrainAtlasRegion(Key key) {
        this.key = key;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        ListTag entries = new ListTag();
        this.tiles.forEach((chunk, tile) -> entries.add(writeTile(chunk, tile)));
        tag.put("tiles", entries);
        return tag;
    }

    /**
     * Columns point into a palette of distinct surfaces. 256 columns allow at most 256 entries, so
     * index 255 is stored as byte -1 and read back with toUnsignedInt. A null state writes an
     * entry without a state tag.
     */
    private static CompoundTag writeTile(long chunk, TerrainAtlas.Tile tile) {
        CompoundTag tag = new CompoundTag();
        tag.putLong("chunk", chunk);
        tag.putLong("scanned", tile.scanned);
        tag.putInt("colorVersion", tile.colorVersion);
        tag.putIntArray("rgb", tile.colors);
        tag.putIntArray("height", tile.heights);
        tag.putIntArray("ground", tile.ground);
        tag.putIntArray("tints", tile.tints);

        ListTag palette = new ListTag();
        Map<Surface, Integer> indices = new HashMap<>();
        byte[] columns = new byte[COLUMN_COUNT];
        for (int i = 0; i < COLUMN_COUNT; i++) {
            Surface surface = new Surface(tile.states[i], tile.blocks[i]);
            Integer index = indices.get(surface);
            if (index == null) {
                index = palette.size();
                CompoundTag entry = new CompoundTag();
                entry.putString("block", surface.blockId());
                if (surface.state() != null) entry.put("state", NbtUtils.writeBlockState(surface.state()));
                palette.add(entry);
                indices.put(surface, index);
            }
            columns[i] = index.byteValue();
        }

        tag.put("palette", palette);
        tag.putByteArray("columns", columns);
        return tag;
    }

    /**
     * Throws IllegalArgumentException for a missing tiles list, a list whose elements aren't
     * compounds (getList then returns an empty list whose size differs), more than 64 entries, or
     * an entry that lacks a long chunk key, lies outside this region or repeats a chunk.
     */
    static TerrainAtlasRegion load(Key key, CompoundTag tag) {
        TerrainAtlasRegion region = new TerrainAtlasRegion(key);
        if (!tag.contains("tiles", Tag.TAG_LIST)) throw invalid(key);
        ListTag entries = tag.getList("tiles", Tag.TAG_COMPOUND);
        if (entries.size() != ((ListTag) tag.get("tiles")).size() || entries.size() > REGION_SIZE * REGION_SIZE)
            throw invalid(key);

        for (Tag value : entries) {
            CompoundTag entry = (CompoundTag) value;
            long chunk = entry.getLong("chunk");
            if (!entry.contains("chunk", Tag.TAG_LONG) || !key.equals(Key.forChunk(key.channel(), chunk)) || region.tiles.containsKey(chunk))
                throw invalid(key);
            region.tiles.put(chunk, readTile(key, entry));
        }
        return region;
    }

    private static TerrainAtlas.Tile readTile(Key key, CompoundTag tag) {
        TerrainAtlas.Tile tile = new TerrainAtlas.Tile();
        copyColumns(key, tag.getIntArray("rgb"), tile.colors);
        copyColumns(key, tag.getIntArray("height"), tile.heights);
        copyColumns(key, tag.getIntArray("ground"), tile.ground);
        copyColumns(key, tag.getIntArray("tints"), tile.tints);
        tile.scanned = tag.getLong("scanned");
        tile.colorVersion = tag.getInt("colorVersion");

        ListTag palette = tag.getList("palette", Tag.TAG_COMPOUND);
        byte[] columns = tag.getByteArray("columns");
        // The columns byte array must be exactly 256 long and the palette must hold 1 to 256
        // entries; a palette entry without a state tag restores a null state.
        if (columns.length != COLUMN_COUNT || palette.isEmpty() || palette.size() > 256) throw invalid(key);
        Surface[] surfaces = new Surface[palette.size()];
        for (int i = 0; i < palette.size(); i++) {
            CompoundTag entry = palette.getCompound(i);
            if (!entry.contains("block", Tag.TAG_STRING)) throw invalid(key);
            BlockState state = entry.contains("state", Tag.TAG_COMPOUND)
                    ? NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), entry.getCompound("state")) : null;
            surfaces[i] = new Surface(state, entry.getString("block"));
        }

        for (int i = 0; i < COLUMN_COUNT; i++) {
            int index = Byte.toUnsignedInt(columns[i]);
            // An index past the end of the palette fails the whole region instead of guessing a
            // surface.
            if (index >= surfaces.length) throw invalid(key);
            tile.states[i] = surfaces[index].state();
            tile.blocks[i] = surfaces[index].blockId();
        }
        return tile;
    }

    private static void copyColumns(Key key, int[] from, int[] to) {
        if (from.length != COLUMN_COUNT) throw invalid(key);
        System.arraycopy(from, 0, to, 0, COLUMN_COUNT);
    }

    private static IllegalArgumentException invalid(Key key) {
        return new IllegalArgumentException("Invalid terrain atlas region " + key.saveId());
    }
}
