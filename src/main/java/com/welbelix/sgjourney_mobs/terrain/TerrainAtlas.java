/*
 * Caches a per-chunk summary of a dimension's surface, keyed by an integer channel and a packed
 * chunk position, and turns it into shaded map colors. get attaches the instance to a level's data
 * storage and, the first time, merges every region file found in the dimension's data folder into
 * the in-memory channels. scan reads a loaded chunk into a fresh Tile and hands it to recordScan,
 * which writes changed tiles through to their TerrainAtlasRegion and marks that region dirty.
 * color and areaColor read tiles back, the latter through per-tile prefix sums.
 */
package com.welbelix.sgjourney_mobs.terrain;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Compact, chunk-addressable terrain cache.
 */
public final class TerrainAtlas extends SavedData {
    /**
     * Sentinel for the heights and ground of columns with no scanned surface; readers test for it
     * before using a height.
     */
    public static final int UNKNOWN = Integer.MIN_VALUE;

    /**
     * One chunk's 16x16 columns, each array indexed z * 16 + x in chunk-local coordinates, so
     * column (x 3, z 2) is slot 35. A new tile starts with unknown heights and ground, air ids,
     * null states and white tints, which is what columns that scan skips keep.
     */
    public static final class Tile {
        public final int[] colors = new int[256];
        public final int[] heights = new int[256];
        public final int[] ground = new int[256];
        public final String[] blocks = new String[256];
        public final BlockState[] states = new BlockState[256];
        public final int[] tints = new int[256];
        public long scanned;
        /**
         * Fresh tiles get 3; load rebuilds tints for tiles stored with a version below 2, and
         * recordScan treats a version change as a content change.
         */
        public int colorVersion = 3;
        // Lazily built 17x17 prefix sums of shaded red, green, blue and known-column count.
        private int[][] sums;
        public Tile() { Arrays.fill(heights, UNKNOWN); Arrays.fill(ground, UNKNOWN); Arrays.fill(blocks, "minecraft:air"); Arrays.fill(tints, 0xFFFFFF); }
    }

    /**
     * Channel number to chunk key (ChunkPos.asLong) to tile; holds the atlas file's tiles merged
     * with those of every loaded region.
     */
    private final Map<Integer, Map<Long, Tile>> channels = new HashMap<>();
    /**
     * Set only when openRegions finishes, so it doubles as the flag that regions were merged;
     * recordScan needs it to reach region files.
     */
    private DimensionDataStorage storage;
    public long revision;

    /**
     * Instances used for scanning must come from here, because only this path supplies the storage
     * that recordScan relies on.
     */
    public static TerrainAtlas get(ServerLevel level) {
        DimensionDataStorage storage = level.getDataStorage();
        TerrainAtlas atlas = storage.computeIfAbsent(new Factory<>(TerrainAtlas::new, TerrainAtlas::load, null), "sgmobs_terrain_atlas_v1");
        if (atlas.storage == null) {
            Path data = DimensionType.getStorageFolder(level.dimension(), level.getServer().getWorldPath(LevelResource.ROOT)).resolve("data");
            atlas.openRegions(storage, data);
        }
        return atlas;
    }

    /**
     * Collects every region first and merges only after the listing succeeded, so a failure
     * part-way leaves channels and storage untouched and a later get tries again. For the same
     * chunk, region tiles replace atlas-file tiles through putAll.
     */
    void openRegions(DimensionDataStorage storage, Path data) {
        if (this.storage != null) return;

        List<TerrainAtlasRegion> regions = new ArrayList<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(data, TerrainAtlasRegion.FILE_GLOB)) {
            for (Path file : files) {
                TerrainAtlasRegion.Key key = TerrainAtlasRegion.Key.fromFile(file.getFileName().toString());
                // Names that match the glob but not the strict pattern or canonical form are
                // skipped instead of failing the load.
                if (key == null) continue;
                TerrainAtlasRegion region = storage.get(key.factory(), key.saveId());
                // A file that exists but yields no region is treated as fatal instead of silently
                // dropping its tiles.
                if (region == null) {
                    throw new IllegalStateException("Unable to load terrain atlas region " + file);
                }

                regions.add(region);
            }
        } catch (NoSuchFileException ignored) {
            // No data directory yet, so there are no regions to load.
        } catch (IOException failure) {
            throw new UncheckedIOException("Unable to list terrain atlas regions in " + data, failure);
        }

        for (TerrainAtlasRegion region : regions) {
            this.channels.computeIfAbsent(region.key.channel(), ignored -> new HashMap<>()).putAll(region.tiles);
        }
        this.storage = storage;
    }

    public Tile tile(int channel, int cx, int cz) { return channels.getOrDefault(channel, Map.of()).get(ChunkPos.asLong(cx, cz)); }
    public int count(int channel) { return channels.getOrDefault(channel, Map.of()).size(); }

    /**
     * Block x and z are split with an arithmetic shift and a mask, so x = -1 lands in chunk -1 at
     * local column 15. A missing chunk gives UNKNOWN.
     */
    public int height(int channel, int x, int z) {
        Tile t = tile(channel, x >> 4, z >> 4); return t == null ? UNKNOWN : t.heights[((z & 15) << 4) + (x & 15)]; }

    /**
     * Hill-shades a column's stored color by how much higher its north (z - 1) and west (x - 1)
     * neighbours are, reading them across tile edges; an unknown neighbour counts as level. With a
     * north neighbour 2 higher and a level west one, shade is 0.88 + 2 * 0.055 = 0.99, so red 200
     * becomes 198. Unknown columns return 0, a fully transparent value, while known ones are
     * forced opaque.
     */
    public int color(int channel, int x, int z) {
        Tile t = tile(channel, x >> 4, z >> 4);
        if (t == null || t.heights[((z & 15) << 4) + (x & 15)] == UNKNOWN) return 0;
        int i = ((z & 15) << 4) + (x & 15), rgb = t.colors[i];
        int n = height(channel, x, z - 1), w = height(channel, x - 1, z);
        float shade = Math.max(0.58f, Math.min(1.18f, 0.88f + ((n == UNKNOWN ? 0 : n - t.heights[i]) + (w == UNKNOWN ? 0 : w - t.heights[i])) * 0.055f));
        return 0xFF000000 | (Math.min(255, (int) (((rgb >> 16) & 255) * shade)) << 16) | (Math.min(255, (int) (((rgb >> 8) & 255) * shade)) << 8) | Math.min(255, (int) ((rgb & 255) * shade));
    }

    /**
     * Averages the shaded color of the size-by-size block square whose minimum corner is (x, z),
     * counting only known columns; size 1 or less defers to color. Shading here uses each tile's
     * own heights only, so results along chunk borders can differ from color.
     */
    public int areaColor(int channel, int x, int z, int size) {
        if (size <= 1) return color(channel, x, z);
        int red = 0, green = 0, blue = 0, count = 0;
        // Visits every chunk the square overlaps; missing tiles add nothing to the sums or the
        // count.
        for (int cz = z >> 4; cz <= ((z + size - 1) >> 4); cz++) for (int cx = x >> 4; cx <= ((x + size - 1) >> 4); cx++) {
            Tile t = tile(channel, cx, cz); if (t == null) continue;
            // Sums are built once per tile object; recordScan stores a new Tile when content
            // changes, so a changed chunk starts without sums.
            if (t.sums == null) {
                t.sums = new int[4][289];
                for (int tz = 0; tz < 16; tz++) for (int tx = 0; tx < 16; tx++) {
                    int at = tz * 16 + tx, rgb = t.colors[at], y = t.heights[at];
                    // The first row and column have no in-tile neighbour, so they compare against
                    // their own height and get a zero slope.
                    int n = tz == 0 ? y : t.heights[at - 16], w = tx == 0 ? y : t.heights[at - 1];
                    float shade = Math.max(0.58f, Math.min(1.18f, 0.88f + ((n == UNKNOWN ? 0 : n - y) + (w == UNKNOWN ? 0 : w - y)) * 0.055f));
                    // Row 0 and column 0 of the 17x17 table stay zero, so each entry holds the sum
                    // of everything above and left of it inclusive: value plus left plus above
                    // minus the doubly counted corner.
                    int dest = (tz + 1) * 17 + tx + 1;
                    for (int c = 0; c < 4; c++) {
                        // Channels 0 to 2 hold shaded red, green and blue and channel 3 counts
                        // known columns; unknown columns add 0 everywhere, so they drop out of the
                        // average.
                        int value = y == UNKNOWN ? 0 : c == 3 ? 1 : Math.min(255, (int) (((rgb >> (16 - c * 8)) & 255) * shade));
                        t.sums[c][dest] = value + t.sums[c][dest - 1] + t.sums[c][dest - 17] - t.sums[c][dest - 18];
                    }
                }
            }
            // Clips the square to this chunk in local coordinates with exclusive right and bottom
            // bounds. For x = 10 and size 20, chunk 0 covers columns 10 to 16 and chunk 1 covers 0
            // to 14, giving 6 + 14 = 20 columns.
            int left = Math.max(0, x - (cx << 4)), right = Math.min(16, x + size - (cx << 4));
            int top = Math.max(0, z - (cz << 4)), bottom = Math.min(16, z + size - (cz << 4));
            for (int c = 0; c < 4; c++) {
                int value = t.sums[c][bottom * 17 + right] - t.sums[c][bottom * 17 + left] - t.sums[c][top * 17 + right] + t.sums[c][top * 17 + left];
                if (c == 0) red += value; else if (c == 1) green += value; else if (c == 2) blue += value; else count += value;
            }
        }
        // Integer division gives the mean per channel; when no column is known the result is
        // transparent 0.
        return count == 0 ? 0 : 0xFF000000 | (red / count) << 16 | (green / count) << 8 | (blue / count);
    }

    /**
     * Works only on a chunk that is already loaded, returning false without loading it otherwise.
     * Each result goes through recordScan, which decides whether anything gets saved.
     */
    public boolean scan(ServerLevel level, int channel, int cx, int cz) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
        if (chunk == null) return false;
        Tile tile = new Tile(); BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
            int wx = (cx << 4) + x, wz = (cz << 4) + z, i = z * 16 + x;
            // Starts one below the WORLD_SURFACE heightmap value and walks down past air and
            // invisible blocks holding no fluid, so the recorded top is the first visible block or
            // fluid.
            int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, wx, wz) - 1;
            while (y >= level.getMinBuildHeight()) { pos.set(wx, y, wz); BlockState state = chunk.getBlockState(pos); if (state.isAir() || (state.getFluidState().isEmpty() && state.getRenderShape() == RenderShape.INVISIBLE)) { y--; continue; } break; }
            // A column with nothing visible keeps the Tile defaults: unknown height and ground,
            // air id and null state.
            if (y < level.getMinBuildHeight()) continue;
            pos.set(wx, y, wz); BlockState top = chunk.getBlockState(pos);
            tile.states[i] = top;
            tile.heights[i] = y;
            tile.blocks[i] = BuiltInRegistries.BLOCK.getKey(top.getBlock()).toString();
            int rgb = top.getMapColor(level, pos).col;
            Biome biome = level.getBiome(pos).value();
            // Open water takes the biome water color, vanilla leaves other than spruce and birch
            // take the foliage color, and the grass plants take the grass color; any other block
            // keeps its map color.
            if (top.getFluidState().is(FluidTags.WATER) && top.getCollisionShape(level, pos).isEmpty()) rgb = biome.getWaterColor();
            else if (top.is(BlockTags.LEAVES) && BuiltInRegistries.BLOCK.getKey(top.getBlock()).getNamespace().equals("minecraft") && !top.is(Blocks.SPRUCE_LEAVES) && !top.is(Blocks.BIRCH_LEAVES)) rgb = biome.getFoliageColor();
            else if (top.is(Blocks.GRASS_BLOCK) || top.is(Blocks.SHORT_GRASS) || top.is(Blocks.TALL_GRASS) || top.is(Blocks.FERN)) rgb = biome.getGrassColor(wx, wz);
            tile.colors[i] = rgb;
            // Spruce and birch leaves get fixed tint constants, other vanilla leaves the foliage
            // color and leaves from other namespaces the color just chosen; water and the grass
            // family, here also large fern and vine, get biome colors, and anything else keeps the
            // white default.
            if (top.is(BlockTags.LEAVES)) {
                tile.tints[i] = top.is(Blocks.SPRUCE_LEAVES) ? 0x619961 : top.is(Blocks.BIRCH_LEAVES) ? 0x80A755 : BuiltInRegistries.BLOCK.getKey(top.getBlock()).getNamespace().equals("minecraft") ? biome.getFoliageColor() : rgb;
            } else if (top.getFluidState().is(FluidTags.WATER) && top.getCollisionShape(level, pos).isEmpty()) tile.tints[i] = biome.getWaterColor();
            else if (top.is(Blocks.GRASS_BLOCK) || top.is(Blocks.SHORT_GRASS) || top.is(Blocks.TALL_GRASS) || top.is(Blocks.FERN) || top.is(Blocks.LARGE_FERN) || top.is(Blocks.VINE)) tile.tints[i] = biome.getGrassColor(wx, wz);
            // Searches down from the top past air, leaves, logs and anything with neither
            // collision nor fluid, so ground is the solid or liquid surface under trees and
            // plants; it stays UNKNOWN if none exists.
            int g = y;
            while (g >= level.getMinBuildHeight()) {
                pos.set(wx, g, wz); BlockState state = chunk.getBlockState(pos);
                if (!state.isAir() && !state.is(BlockTags.LEAVES) && !state.is(BlockTags.LOGS) && (!state.getCollisionShape(level, pos).isEmpty() || !state.getFluidState().isEmpty())) break;
                g--;
            }
            tile.ground[i] = g < level.getMinBuildHeight() ? UNKNOWN : g;
        }
        tile.scanned = level.getGameTime();
        recordScan(channel, ChunkPos.asLong(cx, cz), tile);
        return true;
    }

    /**
     * Requires storage to have been set by openRegions. A rescan equal in every array and in
     * colorVersion only refreshes scanned on the existing tile, so it neither marks a region dirty
     * nor raises revision.
     */
    void recordScan(int channel, long chunk, Tile scanned) {
        Map<Long, Tile> tiles = this.channels.computeIfAbsent(channel, ignored -> new HashMap<>());
        Tile previous = tiles.get(chunk);
        if (previous != null && previous.colorVersion == scanned.colorVersion
                && Arrays.equals(previous.colors, scanned.colors) && Arrays.equals(previous.heights, scanned.heights)
                && Arrays.equals(previous.ground, scanned.ground) && Arrays.equals(previous.blocks, scanned.blocks)
                && Arrays.equals(previous.states, scanned.states) && Arrays.equals(previous.tints, scanned.tints)) {
            previous.scanned = scanned.scanned;
            return;
        }

        TerrainAtlasRegion.Key key = TerrainAtlasRegion.Key.forChunk(channel, chunk);
        TerrainAtlasRegion region = this.storage.computeIfAbsent(key.factory(), key.saveId());
        // Copies tiles this channel already holds for the region's 8x8 chunks into it without
        // replacing existing entries, so tiles known only from the atlas file get written out with
        // the region.
        key.seedMissingTiles(tiles, region.tiles);
        // The channel map and the region share the same Tile object.
        tiles.put(chunk, scanned);
        region.tiles.put(chunk, scanned);
        region.setDirty();
        revision++;
    }

    /**
     * Writes the tiles of all channels into one list; null states, which unscanned columns keep,
     * are written as default air.
     */
    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        ListTag list = new ListTag();
        channels.forEach((channel, tiles) -> tiles.forEach((key, tile) -> {
            CompoundTag t = new CompoundTag();
            t.putInt("channel", channel);
            t.putLong("chunk", key);
            t.putLong("scanned", tile.scanned);
            ListTag states = new ListTag();
            for (BlockState state : tile.states) states.add(NbtUtils.writeBlockState(state == null ? Blocks.AIR.defaultBlockState() : state));
            t.putInt("colorVersion", tile.colorVersion);
            t.put("states", states);
            t.putIntArray("tints", tile.tints);
            t.putIntArray("rgb", tile.colors);
            t.putIntArray("height", tile.heights);
            t.putIntArray("ground", tile.ground);
            ListTag names = new ListTag();
            for (String name : tile.blocks) names.add(StringTag.valueOf(name));
            t.put("blocks", names);
            list.add(t);
        }));
        tag.put("tiles", list);
        return tag;
    }

    /**
     * Skips entries whose channel is outside 1 to 9999 or whose color, height or ground arrays
     * aren't 256 long. States are read from the saved list only when it has exactly 256 entries,
     * otherwise each is the default state of the stored block id. Tiles below colorVersion 2 get
     * tints that were missing or still white replaced by their color without alpha.
     */
    private static TerrainAtlas load(CompoundTag tag, HolderLookup.Provider lookup) {
        TerrainAtlas atlas = new TerrainAtlas();
        for (Tag value : tag.getList("tiles", Tag.TAG_COMPOUND)) {
            CompoundTag t = (CompoundTag) value;
            int channel = t.getInt("channel"); int[] c = t.getIntArray("rgb"), h = t.getIntArray("height"), g = t.getIntArray("ground");
            if (channel < 1 || channel > 9999 || c.length != 256 || h.length != 256 || g.length != 256) continue;
            Tile tile = new Tile(); System.arraycopy(c, 0, tile.colors, 0, 256); System.arraycopy(h, 0, tile.heights, 0, 256); System.arraycopy(g, 0, tile.ground, 0, 256);
            ListTag names = t.getList("blocks", Tag.TAG_STRING); for (int i = 0; i < Math.min(256, names.size()); i++) tile.blocks[i] = names.getString(i);
            ListTag states = t.getList("states", Tag.TAG_COMPOUND); int[] tints = t.getIntArray("tints"); if (tints.length == 256) System.arraycopy(tints, 0, tile.tints, 0, 256);
            for (int i = 0; i < 256; i++) if (states.size() == 256) tile.states[i] = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), states.getCompound(i));
                else tile.states[i] = BuiltInRegistries.BLOCK.get(ResourceLocation.tryParse(tile.blocks[i])).defaultBlockState(); tile.colorVersion = t.getInt("colorVersion"); if (tile.colorVersion < 2) for (int i = 0; i < 256; i++) if (tints.length != 256 || tile.tints[i] == 0xFFFFFF) tile.tints[i] = tile.colors[i] & 0xFFFFFF; tile.scanned = t.getLong("scanned");
            atlas.channels.computeIfAbsent(channel, k -> new HashMap<>()).put(t.getLong("chunk"), tile);
        }
        // A loaded atlas starts revision at 1, while a new one begins at 0.
        atlas.revision = 1;
        return atlas;
    }
}
