/*
 * Moves screen data between server and client with three payloads: the client sends Request to
 * pull a screen's frame and Action to change settings or touch it, and the server answers with one
 * or more Frame parts. request throttles each player and reads the frame under
 * TerrainMonitors.LOCK. It then adds up to eight changed wall tiles and skips sending when nothing
 * changed. Otherwise it compresses the frame and splits it into 256 KiB parts. Per-player state
 * lives in weak maps keyed by player: throttle times, the last frame hash per position, and
 * wall-tile delivery progress. decode is the client-side inverse of encode, with size limits.
 */
package com.welbelix.sgjourney_mobs.terrain;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD)
public final class TerrainNetwork {
    /** Handles frames arriving on the client; does nothing until replaced. */
    public static Consumer<Frame> clientReceiver = frame -> {};
    /**
     * One Frame carries at most 262,144 bytes; a whole compressed frame is capped at 8 MiB and its
     * inflated form at 16 MiB.
     */
    public static final int PART_BYTES = 262_144;
    public static final int MAX_FRAME_BYTES = 8 * 1024 * 1024;
    public static final int MAX_RAW_BYTES = 16 * 1024 * 1024;
    /**
     * Frame id counter shared by all players; all parts of one frame carry the same id.
     */
    private static int nextFrame;
    /**
     * Weak keys let entries disappear once a player object is no longer reachable.
     */
    private static final Map<ServerPlayer, Long> NEXT_REQUEST = new WeakHashMap<>();
    private static final Map<ServerPlayer, Map<BlockPos, Integer>> LAST_HASH = new WeakHashMap<>();
    /**
     * Per player and screen position, which wall-tile revisions that player has already received.
     */
    private static final Map<ServerPlayer, Map<BlockPos, WallDelivery>> WALL_DELIVERY = new WeakHashMap<>();
    private static final Map<ServerPlayer, Long> NEXT_ACTION = new WeakHashMap<>();
    private static final int TILES_PER_FRAME = 8;

    /**
     * generation ties the revisions to one wall layout; revisions[i] is the last revision sent for
     * tile i, and cursor is where the next round-robin scan begins.
     */
    private static final class WallDelivery {
        final long generation;
        final long[] revisions;
        int cursor;

        WallDelivery(TerrainWallCanvas wall) {
            generation = wall.generation;
            revisions = new long[wall.tiles.length];
        }
    }

    /**
     * force asks for a full resend that ignores the last hash and the wall delivery progress.
     */
    public record Request(BlockPos pos, boolean force) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(TerrainRegistration.id("terrain_request"));
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC = new StreamCodec<>() {
            public Request decode(FriendlyByteBuf b) { return new Request(b.readBlockPos(), b.readBoolean()); }

            public void encode(FriendlyByteBuf b, Request p) { b.writeBlockPos(p.pos); b.writeBoolean(p.force); }
        };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    /**
     * operation selects a branch in action; a and b are its operands.
     */
    public record Action(BlockPos pos, int operation, int a, int b, int c) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(TerrainRegistration.id("terrain_action"));
        public static final StreamCodec<FriendlyByteBuf, Action> CODEC = new StreamCodec<>() {
            public Action decode(FriendlyByteBuf b) { return new Action(b.readBlockPos(), b.readVarInt(), b.readInt(), b.readInt(), b.readInt()); }

            public void encode(FriendlyByteBuf b, Action p) { b.writeBlockPos(p.pos); b.writeVarInt(p.operation); b.writeInt(p.a); b.writeInt(p.b); b.writeInt(p.c); }
        };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    /**
     * part is the index of this slice, count the number of slices, and total the byte length of
     * the whole compressed frame.
     */
    public record Frame(BlockPos pos, int id, int part, int count, int total, byte[] bytes) implements CustomPacketPayload {
        public static final Type<Frame> TYPE = new Type<>(TerrainRegistration.id("terrain_frame"));
        public static final StreamCodec<FriendlyByteBuf, Frame> CODEC = new StreamCodec<>() {
            // Decoding rejects any byte array longer than one part.
            public Frame decode(FriendlyByteBuf b) { return new Frame(b.readBlockPos(), b.readInt(), b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readByteArray(PART_BYTES)); }

            public void encode(FriendlyByteBuf b, Frame p) {
                b.writeBlockPos(p.pos); b.writeInt(p.id); b.writeVarInt(p.part); b.writeVarInt(p.count);
                b.writeVarInt(p.total); b.writeByteArray(p.bytes);
            }
        };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // When the feature is disabled, no payloads are registered.
        if (!TerrainRegistration.enabled()) return;
        // Both sides must register the same version string for the channel to connect.
        PayloadRegistrar r = event.registrar("sgmobs_terrain").versioned("5");
        // Server handlers move onto the main thread before touching the level or block entities.
        r.playToServer(Request.TYPE, Request.CODEC, (req, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) request(sp, req);
        }));
        r.playToServer(Action.TYPE, Action.CODEC, (action, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) action(sp, action);
        }));
        r.playToClient(Frame.TYPE, Frame.CODEC, (frame, ctx) -> ctx.enqueueWork(() -> clientReceiver.accept(frame)));
    }

    /**
     * Returns null unless TerrainDevice.near accepts the player for that range, the chunk is
     * already loaded, and the block entity there is a TerrainDevice.
     */
    private static TerrainDevice device(ServerPlayer p, BlockPos pos, int range) {
        return TerrainDevice.near(p, pos, range)
                && p.serverLevel().getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null
                && p.serverLevel().getBlockEntity(pos) instanceof TerrainDevice d ? d : null;
    }

    private static void request(ServerPlayer player, Request req) {
        long now = player.serverLevel().getGameTime();
        // At most one request per two game ticks per player; extra requests are dropped, not
        // queued.
        if (NEXT_REQUEST.getOrDefault(player, 0L) > now) return;
        NEXT_REQUEST.put(player, now + 2);
        TerrainDevice d = device(player, req.pos, 96);
        // A scanner device is served only to a player whose open TerrainMenu is at that same
        // position.
        if (d == null || d.scanner() && (!(player.containerMenu instanceof TerrainMenu m) || !m.pos.equals(req.pos))) return;
        try {
            CompoundTag tag;
            TerrainWallCanvas wall;
            synchronized (TerrainMonitors.LOCK) {
                // The frame and the wall reference are read together under the lock, so a relayout
                // cannot change the display in between; mode 3 draws the wall canvas of the
                // display device.
                tag = d.frame();
                wall = tag.getInt("mode") == 3 ? d.display().wallCanvas() : null;
            }
            int hash = tag.hashCode();
            Map<BlockPos, Integer> hashes = LAST_HASH.computeIfAbsent(player, k -> new HashMap<>());
            // Access-ordered map, so its first key is the least recently used position.
            Map<BlockPos, WallDelivery> walls = WALL_DELIVERY.computeIfAbsent(player, k -> new LinkedHashMap<>(16, 0.75f, true));
            WallDelivery delivery = walls.get(req.pos);
            ListTag tiles = new ListTag();
            // Delivery restarts when forced, on first contact, or when the wall's generation
            // changed; a fresh WallDelivery starts with every revision at 0.
            boolean fullWall = wall != null && (req.force || delivery == null || delivery.generation != wall.generation);
            int cursor = 0;
            if (wall != null) {
                if (fullWall) delivery = new WallDelivery(wall);
                cursor = delivery.cursor;
                // Visits each tile at most once, starting at the cursor and wrapping, and stops
                // after eight tiles. With 12 tiles, the cursor at 10 and all tiles changed, it
                // sends 10, 11, then 0 to 5, and the cursor ends at 6.
                for (int checked = 0; checked < wall.tiles.length && tiles.size() < TILES_PER_FRAME; checked++) {
                    int index = cursor;
                    cursor = (cursor + 1) % wall.tiles.length;
                    TerrainWallCanvas.Tile tile = wall.tiles[index];
                    if (tile == null || delivery.revisions[index] == tile.revision()) continue;
                    CompoundTag entry = new CompoundTag();
                    entry.putInt("index", index);
                    entry.putLong("revision", tile.revision());
                    entry.putIntArray("pixels", tile.pixels());
                    tiles.add(entry);
                }
            } else walls.remove(req.pos);
            // Nothing is sent when the frame and the wall tiles are unchanged since the last delivery.
            if (!req.force && !fullWall && tiles.isEmpty() && Objects.equals(hashes.get(req.pos), hash)) return;
            if (!tiles.isEmpty()) tag.put("wallTiles", tiles);
            if (wall != null) tag.putLong("wallGeneration", wall.generation);
            byte[] bytes = encode(tag);
            // The part count is the ceiling of length over PART_BYTES, e.g. 600,000 bytes gives 3
            // parts of 262,144, 262,144 and 75,712 bytes.
            int id = ++nextFrame, count = (bytes.length + PART_BYTES - 1) / PART_BYTES;
            for (int part = 0; part < count; part++)
                PacketDistributor.sendToPlayer(player, new Frame(req.pos, id, part, count, bytes.length,
                        Arrays.copyOfRange(bytes, part * PART_BYTES, Math.min(bytes.length, (part + 1) * PART_BYTES))));
            // Sent revisions are recorded only after encoding succeeded, so if encode throws, the
            // same tiles are offered again on the next request.
            if (wall != null) {
                for (int i = 0; i < tiles.size(); i++) {
                    CompoundTag tile = tiles.getCompound(i);
                    delivery.revisions[tile.getInt("index")] = tile.getLong("revision");
                }
                delivery.cursor = cursor;
                walls.put(req.pos, delivery);
                // Evicts the least recently used position once more than 64 are tracked.
                if (walls.size() > 64) walls.remove(walls.keySet().iterator().next());
            }
            // Keeps the hash map bounded by clearing it whenever a 65th position would be added.
            if (hashes.size() >= 64 && !hashes.containsKey(req.pos)) hashes.clear();
            hashes.put(req.pos, hash);
        } catch (IOException | RuntimeException ex) {
            SGJourneyMobs.LOGGER.debug("Terrain frame unavailable at {}: {}", req.pos, ex.toString());
        }
    }

    private static void action(ServerPlayer player, Action a) {
        // Actions are accepted only from a player whose still-valid open menu is at the action's
        // position.
        if (!(player.containerMenu instanceof TerrainMenu menu) || !menu.pos.equals(a.pos) || !menu.stillValid(player))
            return;
        long now = player.serverLevel().getGameTime();
        // At most one action per game tick per player.
        if (NEXT_ACTION.getOrDefault(player, 0L) > now) return;
        NEXT_ACTION.put(player, now + 1);
        TerrainDevice d = device(player, a.pos, 12);
        // The player must be within 12 blocks and allowed to build and interact at that position.
        if (d == null || !player.mayBuild() || !player.level().mayInteract(player, a.pos)) return;
        // The layout is refreshed first, so display() resolves to the current controller.
        TerrainMonitors.refresh(d);
        d = d.display(); // Screen operations act on the member that settings live in
        synchronized (TerrainMonitors.LOCK) {
        switch (a.operation) {
            case 0 -> { if (a.a >= 1 && a.a <= 9999) d.channel(a.a); }
            // The radius is rounded down to a multiple of 16, e.g. 40 gives 32, and triggers a
            // rescan.
            case 1 -> { if (d.scanner() && a.a >= 16 && a.a <= 256) { d.radius = a.a / 16 * 16; d.rescan(); } }
            case 2 -> { if (d.scanner()) d.scanning = !d.scanning; }
            case 3 -> { if (a.a >= 1 && a.a <= 16) d.zoom = a.a; }
            // The operands are widened to long so that Math.abs of Integer.MIN_VALUE does not stay
            // negative and pass the range check.
            case 4 -> { if (Math.abs((long) a.a) <= 30_000_000L && Math.abs((long) a.b) <= 30_000_000L) {
                d.centerX = a.a; d.centerZ = a.b; d.follow = false;
            } }
            case 5 -> d.follow = true;
            // Only modes 0..2 can be chosen here, and only on non-scanner devices.
            case 6 -> { if (!d.scanner() && a.a >= 0 && a.a <= 2) d.mode = a.a; }
            case 7 -> touch(d, a.a, a.b);
            // Unknown operations return without calling change() or clearing the hash.
            default -> { return; }
        }
        d.change();
        LAST_HASH.computeIfAbsent(player, k -> new HashMap<>()).remove(a.pos); // applied state reaches the screen at once
        }
    }

    /** Dispatches a touch at a canvas pixel according to the display mode. */
    public static void touch(TerrainDevice d, int px, int py) {
        if (!(d.getLevel() instanceof ServerLevel level)) return;
        // Mode 3 spans the whole wall at 256 pixels per block; other modes use one 256×256 canvas.
        int width = d.mode == 3 ? d.monitorWidth * 256 : 256;
        int height = d.mode == 3 ? d.monitorHeight * 256 : 256;
        if (px < 0 || py < 0 || px >= width || py >= height) return;
        if (d.mode == 0) {
            // Pixel 128 maps to the center and each pixel spans zoom blocks, e.g. centerX 100,
            // zoom 4, px 130 gives wx 108.
            int wx = d.centerX + (px - 128) * d.zoom, wz = d.centerZ + (py - 128) * d.zoom;
            int y = TerrainAtlas.get(level).height(d.channel, wx, wz);
            // A height of Integer.MIN_VALUE is reported to the peripheral event as null.
            TerrainPeripheral.event(d, "map_select", wx,
                    y == Integer.MIN_VALUE ? null : y, wz, level.dimension().location().toString());
        } else if (d.mode == 1) {
            // The terminal draws centered and uniformly scaled; map the touch back into canvas pixels.
            double fit = Math.min(256.0 / d.terminal.canvasWidth, 256.0 / d.terminal.canvasHeight);
            // For example, a 512×256 canvas gives fit 0.5, ox 0 and oy 64, so a touch at (100,100)
            // maps to canvas pixel (200,72).
            double ox = (256 - d.terminal.canvasWidth * fit) / 2;
            double oy = (256 - d.terminal.canvasHeight * fit) / 2;
            terminalTouch(d, (px - ox) / fit, (py - oy) / fit);
        } else {
            // Other modes report 1-based pixel coordinates and a trailing 1.
            TerrainPeripheral.event(d, "goauld_monitor_touch", px + 1, py + 1, 1);
        }
    }

    /** Translates canvas pixels into 1-based terminal cell coordinates for a monitor_touch event. */
    public static void terminalTouch(TerrainDevice d, double px, double py) {
        synchronized (TerrainMonitors.LOCK) {
            if (px < 0 || py < 0 || px >= d.terminal.canvasWidth || py >= d.terminal.canvasHeight) return;
            // Each cell spans 16×18 canvas pixels times the scale, e.g. at scale 1, px 40 gives
            // column 3.
            int x = (int) (px / (16.0 * d.terminal.scale)) + 1;
            int y = (int) (py / (18.0 * d.terminal.scale)) + 1;
            if (x <= d.terminal.width && y <= d.terminal.height) TerrainPeripheral.event(d, "monitor_touch", x, y);
        }
    }

    private static byte[] encode(CompoundTag tag) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream is closed before toByteArray so the deflater flushes its final block.
        try (DataOutputStream data = new DataOutputStream(new DeflaterOutputStream(out))) {
            NbtIo.write(tag, data);
        }
        byte[] result = out.toByteArray();
        // The compressed frame is limited to 8 MiB, and request catches this IOException.
        if (result.length > MAX_FRAME_BYTES) throw new IOException("Frame exceeds limit");
        return result;
    }

    public static CompoundTag decode(byte[] bytes) throws IOException {
        try (var inflater = new InflaterInputStream(new ByteArrayInputStream(bytes))) {
            // Reads at most one byte past the limit, so an oversized inflation is detected without
            // being read in full; NbtAccounter also caps the parsed NBT at the same size.
            byte[] raw = inflater.readNBytes(MAX_RAW_BYTES + 1);
            if (raw.length > MAX_RAW_BYTES) throw new IOException("Inflated frame exceeds limit");
            return NbtIo.read(new DataInputStream(new ByteArrayInputStream(raw)), NbtAccounter.create(MAX_RAW_BYTES));
        }
    }
}
