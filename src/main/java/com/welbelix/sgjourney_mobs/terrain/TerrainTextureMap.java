/*
 * Turns a stored top-down terrain scan into a square image on the client. sample resolves a block
 * state's upward-facing texture through its model and the resource manager, averages it down to a
 * 4x4 colour grid and caches the result per state. render walks the 256 by 256 columns, painting
 * each from that grid scaled by a per-column tint and shade, or from a supplied fallback colour.
 * clear drops the cache, so textures are read again on the next render.
 */
package com.welbelix.sgjourney_mobs.terrain;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class TerrainTextureMap {
    /**
     * pixels holds 16 ARGB colours in row-major 4x4 order, with 0 marking a cell that had no
     * visible pixels; defaultTint is -1 when no block colour applies.
     */
    private record Sample(int[] pixels, boolean tinted, int defaultTint) {}

    private static final Map<BlockState, Sample> CACHE = new HashMap<>();
    /**
     * Its empty pixel array makes render use the fallback colour for that block.
     */
    private static final Sample MISSING = new Sample(new int[0], false, -1);

    private TerrainTextureMap() {}

    public static void clear() {
        CACHE.clear();
    }

    private static TerrainTextureMap.Sample sample(BlockState state) {
        // The cache is bounded by wiping it entirely once it passes 4096 states, not by evicting
        // single entries.
        if (CACHE.size() > 4096) CACHE.clear();
        return CACHE.computeIfAbsent(state, s -> {
            try {
                Minecraft mc = Minecraft.getInstance();
                BakedModel model = mc.getBlockRenderer().getBlockModel(s);
                // A fixed seed makes the same state yield the same quads on every call; quads
                // culled to UP come first, then unculled ones.
                List<BakedQuad> quads = new ArrayList<>(model.getQuads(s, Direction.UP, RandomSource.create(42L)));
                quads.addAll(model.getQuads(s, null, RandomSource.create(42L)));
                BakedQuad face = null;
                for (BakedQuad q : quads) if (q.getDirection() == Direction.UP) {
                    face = q;
                    break;
                }
                // An upward face is preferred, then any quad, and with no quads at all the
                // particle sprite is used.
                if (face == null && !quads.isEmpty()) face = quads.get(0);
                TextureAtlasSprite sprite = face == null ? model.getParticleIcon() : face.getSprite();
                ResourceLocation name = sprite.contents().name();
                boolean water = s.is(Blocks.WATER), lava = s.is(Blocks.LAVA);
                // Water and lava use their still textures whatever sprite the model reports.
                if (water) name = ResourceLocation.withDefaultNamespace("block/water_still");
                if (lava) name = ResourceLocation.withDefaultNamespace("block/lava_still");
                Optional<Resource> resource = mc.getResourceManager().getResource(
                        ResourceLocation.fromNamespaceAndPath(name.getNamespace(), "textures/" + name.getPath() + ".png"));
                // A texture that cannot be found is cached as MISSING and not retried until clear.
                if (resource.isEmpty()) return MISSING;
                try (InputStream stream = resource.get().open(); NativeImage image = NativeImage.read(stream)) {
                    // downsample the top square of the texture to a 4x4 alpha-weighted grid
                    int[] pixels = new int[16];
                    int width = image.getWidth();
                    // Capping the height at the width reads only the top square of a texture
                    // taller than it is wide.
                    int height = Math.min(image.getHeight(), width);
                    for (int y = 0; y < 4; y++) for (int x = 0; x < 4; x++) {
                        long red = 0, green = 0, blue = 0, alpha = 0;
                        // Each cell spans a quarter of each side, so a 16 pixel texture gives 4 by
                        // 4 source pixels per cell; Math.max keeps at least one pixel per cell for
                        // textures under 4 pixels wide, and Math.min keeps reads in bounds.
                        for (int py = y * height / 4; py < Math.max(y * height / 4 + 1, (y + 1) * height / 4); py++)
                            for (int px = x * width / 4; px < Math.max(x * width / 4 + 1, (x + 1) * width / 4); px++) {
                                int c = image.getPixelRGBA(Math.min(width - 1, px), Math.min(height - 1, py)),
                                    a = c >>> 24;
                                // getPixelRGBA puts red in the low byte and blue at bit 16;
                                // weighting by alpha lets transparent pixels add nothing, so an
                                // opaque red of 200 beside a fully transparent pixel averages to
                                // 200, not 100.
                                red += (c & 255) * a;
                                green += (c >> 8 & 255) * a;
                                blue += (c >> 16 & 255) * a;
                                alpha += a;
                            }
                        pixels[y * 4 + x] = alpha == 0 ? 0 : 0xFF000000 |
                                (int) (red / alpha) << 16 | (int) (green / alpha) << 8 | (int) (blue / alpha);
                    }
                    // Water counts as tinted even when its quad does not; it gets no default tint,
                    // so only the per-column tint applies to it.
                    boolean tinted = water || face != null && face.isTinted();
                    int defaultTint = -1;
                    if (tinted && !water) try {
                        // The colour is asked for without a level or position, and a runtime
                        // failure leaves defaultTint at -1.
                        defaultTint = mc.getBlockColors().getColor(s, null, null, face == null ? 0 : face.getTintIndex());
                    } catch (RuntimeException ignored) {}
                    return new TerrainTextureMap.Sample(pixels, tinted, defaultTint);
                }
            } catch (Exception unavailable) {
                return MISSING;
            }
        });
    }

    /**
     * Detailed mode needs mode 0 and 65536-entry surface, tint and shade arrays; fallback is read
     * for every column, so it must hold 65536 ARGB colours. zoom 1 in detailed mode gives 1024
     * pixels per side with 4 by 4 pixels per column, otherwise the image is 256 square.
     */
    public static NativeImage render(CompoundTag tag, int[] fallback) {
        int[] states = tag.getIntArray("surface"), tints = tag.getIntArray("tints");
        byte[] shades = tag.getByteArray("shade");
        ListTag palette = tag.getList("surfacePalette", Tag.TAG_COMPOUND);
        boolean detailed = tag.getInt("mode") == 0 && states.length == 256 * 256 &&
                tints.length == 256 * 256 && shades.length == 256 * 256;
        int factor = detailed && tag.getInt("zoom") == 1 ? 4 : 1;
        int size = 256 * factor;
        NativeImage image = new NativeImage(size, size, false);
        TerrainTextureMap.Sample[] samples = new TerrainTextureMap.Sample[palette.size()];
        // Entry 0 is left null, so surface index 0 and indices beyond the palette draw the
        // fallback colour.
        if (detailed) for (int i = 1; i < samples.length; i++)
            samples[i] = sample(NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), palette.getCompound(i)));
        int deviceX = tag.getInt("devicePixelX"), deviceZ = tag.getInt("devicePixelZ");
        for (int z = 0; z < 256; z++) for (int x = 0; x < 256; x++) {
            int index = z * 256 + x;
            TerrainTextureMap.Sample sample = detailed && states[index] > 0 && states[index] < samples.length ? samples[states[index]] : null;
            for (int sy = 0; sy < factor; sy++) for (int sx = 0; sx < factor; sx++) {
                int color = fallback[index];
                // Texture colours apply only at factor 4, so detailed mode without zoom 1 draws
                // fallback colours apart from the marker.
                if (factor == 4 && sample != null && sample.pixels.length == 16) {
                    int raw = sample.pixels[sy * 4 + sx];
                    if (factor == 1) {
                        int r = 0, g = 0, b = 0, n = 0;
                        for (int c : sample.pixels) if (c != 0) {
                            r += c >> 16 & 255;
                            g += c >> 8 & 255;
                            b += c & 255;
                            n++;
                        }
                        raw = n == 0 ? 0 : 0xFF000000 | r / n << 16 | g / n << 8 | b / n;
                    }
                    if (raw != 0) {
                        // With a shade byte of 90 (0.5), raw red 200 and tint red 128: 200 * 128 /
                        // 255 = 100.4, times 0.5 = 50.2, giving 50; a byte of 180 keeps full
                        // brightness, and larger ones brighten up to 255.
                        int tint = sample.tinted ? tints[index] : 0xFFFFFF;
                        // A pure white column tint on a tinted block is treated as unset and
                        // replaced by the block's default colour when it has one.
                        if (sample.tinted && tint == 0xFFFFFF && sample.defaultTint != -1) tint = sample.defaultTint & 0xFFFFFF;
                        float shade = (shades[index] & 255) / 180F;
                        int r = Math.min(255, Math.round((raw >> 16 & 255) * (tint >> 16 & 255) / 255F * shade));
                        int g = Math.min(255, Math.round((raw >> 8 & 255) * (tint >> 8 & 255) / 255F * shade));
                        int b = Math.min(255, Math.round((raw & 255) * (tint & 255) / 255F * shade));
                        color = 0xFF000000 | r << 16 | g << 8 | b;
                    }
                }
                if (detailed) {
                    // Paints a plus-shaped marker reaching 4 columns from the device column along
                    // each axis, over every sub-pixel of those columns.
                    int dx = Math.abs(x - deviceX), dz = Math.abs(z - deviceZ);
                    if (dx == 0 && dz <= 4 || dz == 0 && dx <= 4) color = 0xFFFFC44A;
                }
                // swap red and blue for the image's ABGR layout
                image.setPixelRGBA(x * factor + sx, z * factor + sy, 0xFF000000 | (color & 255) << 16 |
                        color & 0xFF00 | color >> 16 & 255);
            }
        }
        return image;
    }
}
