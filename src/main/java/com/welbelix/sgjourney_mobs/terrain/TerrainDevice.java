/*
 * A block entity that acts either as a terrain scanner or as one block of a monitor wall, chosen
 * by the scanner flag on its block. A scanner adds itself to a per-server queue on each block
 * tick, and the server tick handler polls up to eight queued devices, stopping after the first one
 * whose scan covers a chunk. Each scan walks chunk offsets nearest-first around the device and
 * asks the shared atlas to scan one loaded, stale chunk. Monitors route shared state through
 * display(), and frame() builds the NBT snapshot under TerrainMonitors.LOCK from atlas colours,
 * heights and block states.
 */
package com.welbelix.sgjourney_mobs.terrain;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "sgjourney_mobs")
public final class TerrainDevice extends BlockEntity {
    /**
     * Edge length of the square image; pixels holds SIZE*SIZE = 65536 ARGB values, indexed
     * z*SIZE+x.
     */
    public static final int SIZE = 256;
    /**
     * loadAdditional clamps these to channel 1..9999, radius 16..256, zoom 1..16 and mode 0..2; in
     * frames, mode 0 builds a live map and mode 1 adds the terminal.
     */
    public volatile int channel = 1, radius = 128, zoom = 1, centerX, centerZ, mode = 0;
    public boolean scanning = true, follow = true;
    /**
     * Bumped by change() and by loadAdditional, so readers can detect any state change.
     */
    public long revision = 1;
    public final int[] pixels = new int[SIZE * SIZE];
    public final TerrainTerminal terminal = new TerrainTerminal();
    /**
     * Grows without bound and is wrapped with floorMod into the offsets list; channel() and
     * rescan() reset it so scanning restarts at the nearest chunk.
     */
    private int scanCursor;
    /**
     * Set by rescan() and held until the cursor reaches the last offset, so one full pass ignores
     * tile freshness.
     */
    private boolean forceRescan;
    /**
     * Stops a scanner from entering the queue twice; cleared when the queue polls it.
     */
    private boolean queued;
    private boolean dirty;
    public String scanStatus = "Waiting for loaded terrain";
    public Object peripheral;
    /**
     * The monitor that owns the wall's shared state; null means this device is its own display.
     */
    public volatile TerrainDevice controller;
    public volatile boolean terminalDirty;
    public volatile boolean terminalResized;
    /**
     * Null is treated as this block's own position in saving and in the update tag.
     */
    public BlockPos monitorOrigin;
    public int monitorWidth = 1, monitorHeight = 1;
    public long monitorCheck;
    /**
     * The wall's member devices; change() on a monitor marks each of them changed.
     */
    public List<TerrainDevice> members = List.of();
    private TerrainWallCanvas wall;

    public TerrainDevice display() {
        return controller == null ? this : controller;
    }

    /**
     * The monitor wall's tile canvas, made on first use at the monitor's current size, and made
     * anew (with a new generation) when the size has changed since.
     */
    public synchronized TerrainWallCanvas wallCanvas() {
        // Any mismatch with the current wall size replaces the canvas, so a resized wall never
        // draws on a grid of the old size.
        if (wall == null || wall.columns != monitorWidth || wall.rows != monitorHeight) {
            wall = new TerrainWallCanvas(monitorWidth, monitorHeight);
        }
        return wall;
    }

    /**
     * Drops the wall canvas; the next wallCanvas() builds a blank one at the size then current.
     */
    public synchronized void resetWall() {
        wall = null;
    }

    public CompoundTag displayState() {
        CompoundTag t = new CompoundTag();
        t.putInt("channel", channel);
        t.putInt("zoom", zoom);
        t.putInt("x", centerX);
        t.putInt("z", centerZ);
        t.putBoolean("follow", follow);
        t.putInt("mode", mode);
        // Cloned so the tag does not share the live array that scanning and frames keep writing.
        t.putIntArray("pixels", pixels.clone());
        t.put("terminal", terminal.save());
        return t;
    }

    public void readDisplayState(CompoundTag t) {
        channel = t.getInt("channel");
        zoom = t.getInt("zoom");
        centerX = t.getInt("x");
        centerZ = t.getInt("z");
        follow = t.getBoolean("follow");
        mode = t.getInt("mode");
        int[] image = t.getIntArray("pixels");
        // An image of any other length is ignored and the current pixels are kept.
        if (image.length == pixels.length) System.arraycopy(image, 0, pixels, 0, pixels.length);
        terminal.load(t.getCompound("terminal"));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider p) {
        CompoundTag t = new CompoundTag();
        t.putLong("monitorOrigin", (monitorOrigin == null ? getBlockPos() : monitorOrigin).asLong());
        t.putInt("monitorWidth", monitorWidth);
        t.putInt("monitorHeight", monitorHeight);
        return t;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
    /**
     * Concurrent because it may be touched off the server thread; cleared when the block entity is
     * removed.
     */
    public final java.util.Map<Object, String> computers = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Weak keys let a discarded server drop its queue; stopped() also removes it explicitly.
     */
    private static final java.util.Map<MinecraftServer, ArrayDeque<TerrainDevice>> QUEUES = new java.util.WeakHashMap<>();
    /**
     * Chunk offset lists cached per chunk radius, shared by all scanners.
     */
    private static final Map<Integer, List<int[]>> OFFSETS = new HashMap<>();

    public TerrainDevice(BlockPos p, BlockState s) {
        super(TerrainRegistration.DEVICE, p, s);
        // A fresh device starts with a uniform fixed background colour before any scan or load.
        Arrays.fill(pixels, 0xFF080D12);
    }

    public boolean scanner() {
        // True only when the block is a TerrainBlock whose scanner flag is set; every other device
        // behaves as a monitor.
        return getBlockState().getBlock() instanceof TerrainBlock b && b.scanner;
    }

    public net.minecraft.world.phys.Vec3 worldPosition() {
        return com.welbelix.sgjourney_mobs.compat.rings.SableRingSpace.world(level, worldPosition.getCenter());
    }

    public static boolean near(Player player, BlockPos pos, double distance) {
        try {
            net.minecraft.world.phys.Vec3 a = com.welbelix.sgjourney_mobs.compat.rings.SableRingSpace.world(player);
            net.minecraft.world.phys.Vec3 b = com.welbelix.sgjourney_mobs.compat.rings.SableRingSpace.world(player.level(), pos.getCenter());
            // Compares squared distances in world space, so 12.0 means within 12 blocks; any
            // runtime failure while resolving positions counts as out of range.
            return a.distanceToSqr(b) <= distance * distance;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public void change() {
        revision++;
        dirty = true;
        setChanged();
        // Scanners have no wall, so only monitors propagate the save mark to the other live
        // members of their controller's wall.
        if (!scanner()) for (TerrainDevice member : display().members) if (member != this && !member.isRemoved()) member.setChanged();
    }

    public void channel(int next) {
        // Clamped to 1..9999; the cursor resets so the new channel fills in from the nearest
        // chunks.
        channel = Math.max(1, Math.min(9999, next));
        scanCursor = 0;
        change();
    }

    public void rescan() {
        scanCursor = 0;
        forceRescan = true;
        scanStatus = "Scan queued";
        change();
    }

    public static void tick(Level level, BlockPos pos, BlockState state, TerrainDevice d) {
        if (!d.scanner()) {
            TerrainMonitors.refresh(d);
            synchronized (TerrainMonitors.LOCK) {
                // Only the controller consumes the terminal flags, so each wall fires one change
                // and one resize event rather than one per block.
                if (d.display() == d) {
                    if (d.terminalDirty) {
                        d.terminalDirty = false;
                        d.change();
                    }
                    if (d.terminalResized) {
                        d.terminalResized = false;
                        TerrainPeripheral.event(d, "monitor_resize");
                    }
                }
            }
        }
        // A change also triggers one more setChanged on the next tick whose game time is a
        // multiple of 20.
        if (d.dirty && level.getGameTime() % 20 == 0) {
            d.setChanged();
            d.dirty = false;
        }

        // Scanners re-enter the queue on each block tick after being polled, which gives
        // round-robin scanning across devices.
        if (d.scanner() && d.scanning && !d.queued && level instanceof ServerLevel sl) {
            d.queued = true;
            QUEUES.computeIfAbsent(sl.getServer(), ignored -> new ArrayDeque<>()).add(d);
        }
    }

    @SubscribeEvent
    public static void scans(ServerTickEvent.Post event) {
        ArrayDeque<TerrainDevice> q = QUEUES.get(event.getServer());
        if (q == null) return;
        // Bounded by the queue size at the start, so a device is polled at most once per server
        // tick.
        int tries = Math.min(8, q.size());
        while (tries-- > 0) {
            TerrainDevice d = q.poll();
            if (d == null) return;
            d.queued = false;
            if (d.isRemoved() || !d.scanning || !(d.level instanceof ServerLevel)) continue;
            try {
                // One successful chunk scan ends the whole server tick, capping work at one scan
                // per tick; devices with nothing to do let the next device try.
                if (d.scanNext()) return;
            } catch (RuntimeException e) {
                // A failure stops this scanner; it stays stopped until scanning is turned back on.
                d.scanning = false;
                d.scanStatus = "Scan paused: terrain unavailable";
                d.change();
                com.welbelix.sgjourney_mobs.SGJourneyMobs.LOGGER.warn("Terrain scanner paused at {}", d.getBlockPos(), e);
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        QUEUES.remove(event.getServer());
    }

    /**
     * Returns true only when the atlas actually scanned a chunk; the status string records why it
     * did not.
     */
    private boolean scanNext() {
        ServerLevel sl = (ServerLevel) level;
        net.minecraft.world.phys.Vec3 wp;
        try { wp = worldPosition(); } catch (RuntimeException ignored) { scanStatus = "Ship position unavailable"; return false; }
        BlockPos center = BlockPos.containing(wp);
        // While the device's world position is still inside the plot grid, no chunk is scanned.
        if (com.welbelix.sgjourney_mobs.compat.rings.SableRingSpace.inPlotGrid(sl, center)) { scanStatus = "Waiting for world position"; return false; }

        // Radius in chunks, truncated: radius 128 gives 8, and the cached list then holds every
        // offset with x*x+z*z <= 64, sorted by distance so the nearest chunks come first.
        int chunks = radius / 16;
        List<int[]> offsets = OFFSETS.computeIfAbsent(chunks, r -> {
            List<int[]> out = new ArrayList<>();
            for (int z = -r; z <= r; z++) for (int x = -r; x <= r; x++)
                if (x * x + z * z <= r * r) out.add(new int[]{x, z});
            out.sort(java.util.Comparator.comparingInt(v -> v[0] * v[0] + v[1] * v[1]));
            return out;
        });

        TerrainAtlas atlas = TerrainAtlas.get(sl);
        // At most eight offsets are tried per call, so an area of unloaded or fresh chunks costs
        // bounded work per tick.
        for (int attempt = 0; attempt < 8; attempt++) {
            int cursor = Math.floorMod(scanCursor++, offsets.size());
            boolean force = forceRescan;
            // force is read before clearing, so the last offset of the forced pass is still
            // forced.
            if (cursor == offsets.size() - 1) forceRescan = false;
            int[] off = offsets.get(cursor);
            int cx = (center.getX() >> 4) + off[0], cz = (center.getZ() >> 4) + off[1];
            // getChunkNow returns null for chunks that are not loaded, so scanning never loads
            // terrain itself.
            if (sl.getChunkSource().getChunkNow(cx, cz) == null) continue;
            TerrainAtlas.Tile tile = atlas.tile(channel, cx, cz);
            // A tile is skipped as fresh when its colour version is at least 3 and it was scanned
            // within the last 1200 ticks; a scan time later than now counts as stale.
            if (!force && tile != null && tile.colorVersion >= 3
                    && sl.getGameTime() - tile.scanned < 1200 && sl.getGameTime() >= tile.scanned) continue;
            if (atlas.scan(sl, channel, cx, cz)) {
                scanStatus = "Scanning loaded terrain";
                TerrainPeripheral.event(this, "terrain_scan", channel, cx, cz);
                return true;
            }
        }
        scanStatus = "Up to date / waiting for loaded chunks";
        return false;
    }

    public CompoundTag frame() {
        TerrainMonitors.refresh(this);
        // The lock keeps wall membership and controller fields steady while the snapshot is built
        // from the controller.
        synchronized (TerrainMonitors.LOCK) {
            return display().frameLocked();
        }
    }

    private CompoundTag frameLocked() {
        ServerLevel sl = (ServerLevel) level; TerrainAtlas atlas = TerrainAtlas.get(sl);
        // Following recentres the view on the device's floored world position every frame.
        if (follow) { var pos = worldPosition(); centerX = (int) Math.floor(pos.x); centerZ = (int) Math.floor(pos.z); }
        CompoundTag t = new CompoundTag();
        t.putInt("monitorWidth", monitorWidth); t.putInt("monitorHeight", monitorHeight);
        t.putBoolean("scanner", scanner());
        t.putInt("channel", channel); t.putInt("radius", radius); t.putBoolean("scanning", scanning);
        t.putBoolean("follow", follow); t.putInt("zoom", zoom); t.putInt("x", centerX); t.putInt("z", centerZ);
        t.putInt("mode", mode); t.putInt("tiles", atlas.count(channel)); t.putString("status", scanStatus);
        // Modes other than 0 send the stored pixels unchanged.
        int[] image = pixels;
        if (mode == 0) {
            image = new int[pixels.length];
            int[] samples = new int[pixels.length], tints = new int[pixels.length];
            byte[] shade = new byte[pixels.length];
            Map<BlockState, Integer> palette = new LinkedHashMap<>();
            // Index 0 is reserved for air, so a surface sample of 0 means air or no height data.
            palette.put(Blocks.AIR.defaultBlockState(), 0);
            for (int z = 0; z < SIZE; z++) for (int x = 0; x < SIZE; x++) {
                // Screen to world: with zoom 2, x = 0 maps to centerX - 256 and x = 128 maps to
                // centerX.
                int wx = centerX + (x - SIZE / 2) * zoom, wz = centerZ + (z - SIZE / 2) * zoom, index = z * SIZE + x;
                int color = atlas.areaColor(channel, wx, wz, zoom);
                TerrainAtlas.Tile tile = atlas.tile(channel, wx >> 4, wz >> 4);
                // Integer.MIN_VALUE marks a column with no recorded height; such pixels keep zero
                // samples, tints and shade.
                if (tile != null && tile.heights[(wz & 15) * 16 + (wx & 15)] != Integer.MIN_VALUE) {
                    int at = (wz & 15) * 16 + (wx & 15), y = tile.heights[at];
                    BlockState state = tile.states[at];
                    if (state != null && !state.isAir()) samples[index] = palette.computeIfAbsent(state, ignored -> palette.size());
                    tints[index] = tile.tints[at];
                    int n = atlas.height(channel, wx, wz - 1), west = atlas.height(channel, wx - 1, wz);
                    // Height differences to the north and west neighbours; a missing neighbour
                    // contributes 0.
                    int slope = (n == Integer.MIN_VALUE ? 0 : n - y) + (west == Integer.MIN_VALUE ? 0 : west - y);
                    // A slope of 2 gives 0.88 + 0.11 = 0.99, times 180 = 178; the clamp keeps
                    // values between 104 and 212, and stored as a byte those above 127 read as
                    // negative.
                    shade[index] = (byte) (int) (Math.max(0.58f, Math.min(1.18f, 0.88f + slope * 0.055f)) * 180f);
                }
                // Pixels with no atlas colour get a checkerboard of 8-by-8 cells.
                image[z * SIZE + x] = color == 0 ? (((x >> 3) + (z >> 3)) % 2 == 0 ? 0xFF111820 : 0xFF151E28) : color;
            }
            ListTag states = new ListTag(); for (BlockState state : palette.keySet()) states.add(NbtUtils.writeBlockState(state));
            t.put("surfacePalette", states); t.putIntArray("surface", samples); t.putIntArray("tints", tints); t.putByteArray("shade", shade);
            // The inverse of the screen mapping, placing the device on the image; the result may
            // fall outside 0..255.
            var p = worldPosition(); int px = (int) Math.floor((p.x - centerX) / zoom) + SIZE / 2, pz = (int) Math.floor((p.z - centerZ) / zoom) + SIZE / 2;
            t.putInt("devicePixelX", px); t.putInt("devicePixelZ", pz);
            // Draws a cross with four-pixel arms; mark() clips pixels that fall off the image.
            for (int offset = -4; offset <= 4; offset++) { mark(image, px + offset, pz, 0xFFFFC44A); mark(image, px, pz + offset, 0xFFFFC44A); }
        }
        t.putIntArray("pixels", image);
        if (mode == 1) t.put("terminal", terminal.save());
        return t;
    }

    private static void mark(int[] image, int x, int z, int color) {
        if (x >= 0 && x < SIZE && z >= 0 && z < SIZE) image[z * SIZE + x] = color;
    }

    /**
     * Monitors always write the wall geometry, but only the origin block goes on to write display
     * state, so a wall stores it once; scanners always write it.
     */
    @Override protected void saveAdditional(CompoundTag t, HolderLookup.Provider p) {
        super.saveAdditional(t, p);
        synchronized (TerrainMonitors.LOCK) {
            if (!scanner()) {
                BlockPos origin = monitorOrigin == null ? getBlockPos() : monitorOrigin;
                t.putLong("monitorOwner", origin.asLong());
                t.putInt("monitorWidth", monitorWidth);
                t.putInt("monitorHeight", monitorHeight);
                if (!origin.equals(getBlockPos())) return;
            }
            t.putInt("channel", channel); t.putInt("radius", radius); t.putBoolean("scanning", scanning);
            t.putInt("zoom", zoom); t.putInt("x", centerX); t.putInt("z", centerZ); t.putBoolean("follow", follow);
            t.putInt("mode", mode); t.putIntArray("pixels", pixels); t.put("terminal", terminal.save());
        }
    }
    @Override protected void loadAdditional(CompoundTag t, HolderLookup.Provider p) {
        super.loadAdditional(t, p);
        // Only the update tag uses this key, so a client update applies geometry and nothing else.
        if (t.contains("monitorOrigin")) {
            monitorOrigin = BlockPos.of(t.getLong("monitorOrigin"));
            monitorWidth = Math.max(1, Math.min(32, t.getInt("monitorWidth")));
            monitorHeight = Math.max(1, Math.min(32, t.getInt("monitorHeight")));
            return;
        }
        if (t.contains("monitorOwner")) {
            monitorOrigin = BlockPos.of(t.getLong("monitorOwner"));
            monitorWidth = Math.max(1, Math.min(32, t.getInt("monitorWidth")));
            monitorHeight = Math.max(1, Math.min(32, t.getInt("monitorHeight")));
            // Non-origin members keep their defaults and read display state through the
            // controller.
            if (!monitorOrigin.equals(getBlockPos())) return;
        }
        channel = Math.max(1, Math.min(9999, t.getInt("channel")));
        // Older tags without radius, scanning or follow load as 128, true and true.
        radius = Math.max(16, Math.min(256, t.contains("radius") ? t.getInt("radius") : 128));
        scanning = !t.contains("scanning") || t.getBoolean("scanning");
        zoom = Math.max(1, Math.min(16, t.getInt("zoom")));
        centerX = t.getInt("x");
        centerZ = t.getInt("z");
        follow = !t.contains("follow") || t.getBoolean("follow");
        mode = Math.max(0, Math.min(2, t.getInt("mode")));
        int[] image = t.getIntArray("pixels"); if (image.length == pixels.length) System.arraycopy(image, 0, pixels, 0, image.length);
        if (t.contains("terminal")) terminal.load(t.getCompound("terminal"));
        revision++;
    }
    /**
     * Marks the chunk for saving before removal and drops all attached computers.
     */
    @Override public void setRemoved() { setChanged(); super.setRemoved(); computers.clear(); }
}
