/*
 * Client-side handling of terrain displays: it registers the menu screen, block entity renderer
 * and a reload hook, and keeps one View of received display state per block position. Rendering
 * code calls view, which creates or refreshes the View and throttles Request packets to the
 * server. Server Frame packets arrive through receive, are reassembled by View.accept and decoded
 * into a tag. Each tag becomes either one dynamic texture or, in mode 3, one texture per wall
 * tile. Textures are released when a View is evicted or replaced, or when all Views are cleared on
 * reload, logout or a level change.
 */
package com.welbelix.sgjourney_mobs.terrain;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TerrainClient {
    public record WallTexture(ResourceLocation location, DynamicTexture image) {}

    public static final class View {
        public CompoundTag data = new CompoundTag();
        public final TerrainTerminal terminal = new TerrainTerminal();
        public ResourceLocation texture;
        public long requested, lastUse;
        public DynamicTexture dynamic;
        public int textureSize = 256, imageHash;
        public boolean received;
        public final Map<Integer, WallTexture> wallTextures = new HashMap<>();
        /**
         * Zero means no wall textures are held; receive and receiveWall compare it to decide when
         * to release or rebuild tiles.
         */
        private long wallGeneration;
        /**
         * Reassembly state: buffer, payload id, expected part count, parts stored so far and which
         * part indexes arrived.
         */
        byte[] pending; int pendingId, pendingParts, pendingReceived; BitSet parts;

        // Reassembles a payload sent in parts of 262144 bytes; returns it once all parts arrived
        byte[] accept(TerrainNetwork.Frame frame) {
            // Rejects inconsistent frames: with 262144-byte parts a 600000-byte payload must have
            // count 3, and part 2 must carry exactly 600000 − 524288 = 75712 bytes.
            if (frame.total() < 1 || frame.total() > TerrainNetwork.MAX_FRAME_BYTES ||
                    frame.count() != ((frame.total() + TerrainNetwork.PART_BYTES - 1) / TerrainNetwork.PART_BYTES) ||
                    frame.part() < 0 || frame.part() >= frame.count() ||
                    frame.bytes().length != Math.min(TerrainNetwork.PART_BYTES,
                            frame.total() - frame.part() * TerrainNetwork.PART_BYTES)) return null;
            // A frame with a new id discards any half-finished payload and starts a fresh buffer.
            if (pending == null || pendingId != frame.id()) {
                pending = new byte[frame.total()];
                pendingId = frame.id();
                pendingParts = frame.count();
                pendingReceived = 0;
                parts = new BitSet(frame.count());
            }
            // The same id with a different size or count is rejected rather than mixed into the
            // buffer.
            if (pending.length != frame.total() || pendingParts != frame.count()) return null;
            // A duplicate part is copied only once, so it cannot inflate the received count.
            if (!parts.get(frame.part())) {
                System.arraycopy(frame.bytes(), 0, pending,
                        frame.part() * TerrainNetwork.PART_BYTES, frame.bytes().length);
                parts.set(frame.part());
                pendingReceived++;
            }
            if (pendingReceived != pendingParts) return null;
            byte[] done = pending;
            // Clearing the buffer makes a late duplicate of a finished id start a new payload
            // instead of returning the same bytes again.
            pending = null;
            parts = null;
            return done;
        }
        void closeImage() {
            if (texture != null) Minecraft.getInstance().getTextureManager().release(texture);
            texture = null;
            dynamic = null;
        }
        void closeWall() {
            TextureManager manager = Minecraft.getInstance().getTextureManager();
            wallTextures.values().forEach(texture -> manager.release(texture.location()));
            wallTextures.clear();
            // Reset so receive sees that no wall textures remain.
            wallGeneration = 0;
        }
        void close() { closeImage(); closeWall(); }
    }

    /**
     * Access-ordered, so iteration starts with the least recently looked-up position, which view
     * evicts past 24 entries.
     */
    private static final LinkedHashMap<BlockPos, View> VIEWS = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * currentLevel is compared by identity to detect a level switch; nextRequest keeps requests
     * from all views at least 110 ms apart.
     */
    private static Object currentLevel; private static long nextRequest;

    @SubscribeEvent public static void screens(RegisterMenuScreensEvent event) {
        if (TerrainRegistration.MENU != null) {
            event.register(TerrainRegistration.MENU, TerrainScreen::new);
            TerrainNetwork.clientReceiver = TerrainClient::receive;
        }
    }

    @SubscribeEvent public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        if (TerrainRegistration.DEVICE != null)
            event.registerBlockEntityRenderer(TerrainRegistration.DEVICE, TerrainRenderer::new);
    }

    @SubscribeEvent public static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            TerrainTextureMap.clear();
            clear();
        });
    }

    @EventBusSubscriber(modid = "sgjourney_mobs", value = Dist.CLIENT)
    public static final class Lifecycle {
        @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }
    }

    public static void clear() {
        VIEWS.values().forEach(View::close);
        VIEWS.clear();
        currentLevel = null; nextRequest = 0;
    }

    public static View view(BlockPos pos, boolean requestLarge) {
        Minecraft minecraft = Minecraft.getInstance();
        // Positions from another level are meaningless, so every View and texture is dropped.
        if (currentLevel != minecraft.level) { clear(); currentLevel = minecraft.level; }
        long now = System.currentTimeMillis();
        View view = VIEWS.computeIfAbsent(pos.immutable(), ignored -> new View());
        view.lastUse = now;
        // The View just fetched is now the most recent, so the evicted eldest is always another
        // position, whose textures are released.
        if (VIEWS.size() > 24) {
            var iterator = VIEWS.entrySet().iterator();
            var eldest = iterator.next();
            eldest.getValue().close();
            iterator.remove();
        }
        int mode = view.data.getInt("mode");
        // Callers asking for larger updates, and displays already showing mode 1 or 3, refresh
        // every 250 ms; others every 1000 ms.
        long refresh = requestLarge || (view.received && (mode == 1 ||
                mode == 3)) ? 250 : 1000;
        if (minecraft.getConnection() != null && now >= nextRequest && now - view.requested >= refresh) {
            view.requested = now;
            nextRequest = now + 110;
            // The flag stays true until this View has received its first frame.
            PacketDistributor.sendToServer(new TerrainNetwork.Request(pos, !view.received));
        }
        return view;
    }

    private static void receive(TerrainNetwork.Frame frame) {
        View view = VIEWS.get(frame.pos());
        // Frames for positions not in VIEWS, such as evicted ones, are dropped.
        if (view == null) return;
        try {
            byte[] raw = view.accept(frame);
            if (raw == null) return;
            CompoundTag tag = TerrainNetwork.decode(raw);
            if (tag.getInt("mode") == 3) { receiveWall(view, tag); return; }
            int[] pixels = tag.getIntArray("pixels");
            // A non-wall frame needs a full 256×256 pixel array; otherwise the View keeps its
            // previous state.
            if (pixels.length != 256 * 256) return;
            // Leaving wall mode releases the tile textures.
            if (view.wallGeneration != 0) view.closeWall();
            // Hash over every field that feeds the rendered image; an unchanged hash skips
            // rendering and upload.
            int computedHash = Arrays.hashCode(pixels);
            computedHash = 31 * computedHash + Arrays.hashCode(tag.getIntArray("surface"));
            computedHash = 31 * computedHash + Arrays.hashCode(tag.getIntArray("tints"));
            computedHash = 31 * computedHash + Arrays.hashCode(tag.getByteArray("shade"));
            computedHash = 31 * computedHash + tag.getList("surfacePalette", Tag.TAG_COMPOUND).hashCode();
            computedHash = 31 * computedHash + tag.getInt("zoom");
            computedHash = 31 * computedHash + tag.getInt("mode");
            if (view.dynamic == null || computedHash != view.imageHash) {
                NativeImage image = TerrainTextureMap.render(tag, pixels);
                int imageSize = image.getWidth();
                // The texture is reused in place when the rendered size matches; a new size needs
                // a new registration, and the old location is released first.
                if (view.dynamic != null && view.textureSize == imageSize) {
                    view.dynamic.setPixels(image);
                    view.dynamic.upload();
                } else {
                    view.closeImage();
                    view.dynamic = new DynamicTexture(image);
                    view.textureSize = imageSize;
                    view.texture = Minecraft.getInstance().getTextureManager()
                            .register("sgmobs_terrain", view.dynamic);
                }
                view.imageHash = computedHash;
            }
            view.data = tag;
            if (tag.contains("terminal")) view.terminal.load(tag.getCompound("terminal"));
            view.received = true;
        } catch (IOException | RuntimeException exception) {
            SGJourneyMobs.LOGGER.debug("Invalid terrain frame", exception);
        }
    }

    private static void receiveWall(View view, CompoundTag tag) {
        int columns = tag.getInt("monitorWidth"), rows = tag.getInt("monitorHeight");
        long generation = tag.getLong("wallGeneration");
        // Walls are limited to 1..32 blocks each way, and generation 0 is reserved for no wall.
        if (columns < 1 || columns > 32 || rows < 1 || rows > 32 || generation <= 0) return;
        if (view.wallGeneration != generation) {
            // A new generation releases both the single image and the old tiles before any new
            // tile is built.
            view.close();
            view.wallGeneration = generation;
        }
        var tiles = tag.getList("wallTiles", Tag.TAG_COMPOUND);
        // Only tiles present in this frame change; the others keep their last content.
        for (int i = 0; i < tiles.size(); i++) {
            CompoundTag tile = tiles.getCompound(i);
            int index = tile.getInt("index");
            int[] pixels = tile.getIntArray("pixels");
            if (index < 0 || index >= columns * rows ||
                    pixels.length != 256 * 256) continue;
            WallTexture value = view.wallTextures.get(index);
            if (value == null) {
                DynamicTexture texture = new DynamicTexture(wallImage(pixels,
                        new NativeImage(256, 256, false)));
                ResourceLocation location = Minecraft.getInstance().getTextureManager()
                        .register("sgmobs_wall", texture);
                view.wallTextures.put(index, new WallTexture(location, texture));
            } else {
                wallImage(pixels, value.image().getPixels());
                value.image().upload();
            }
        }
        // The tile pixel arrays are removed before the tag is kept as view.data, so they are not
        // held alongside the textures.
        tag.remove("wallTiles");
        view.data = tag;
        view.received = true;
    }

    // Converts RGB pixels to the ABGR layout NativeImage expects
    private static NativeImage wallImage(int[] pixels, NativeImage image) {
        for (int i = 0; i < pixels.length; i++) {
            // Row-major, 256 per row; red and blue swap, green stays and alpha is forced opaque,
            // e.g. 0x112233 becomes 0xff332211.
            int value = pixels[i], red = (value >> 16) & 0xff, green = value & 0xff00, blue = value & 0xff;
            image.setPixelRGBA(i % 256, i / 256,
                    0xff000000 | (blue << 16) | green | red);
        }
        return image;
    }
}
