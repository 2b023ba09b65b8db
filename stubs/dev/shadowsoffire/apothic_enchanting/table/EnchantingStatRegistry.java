// Stand-in for Apothic Enchanting (not the real code): only what this mod uses.
package dev.shadowsoffire.apothic_enchanting.table;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The enchanting stats of shelf blocks, read from the data files enchanting_stats/*.json
 * ({"block", "eterna", "quanta", "arcana"}); a block with no file gives nothing.
 */
public final class EnchantingStatRegistry implements ResourceManagerReloadListener {
    public static final EnchantingStatRegistry INSTANCE = new EnchantingStatRegistry();
    private static final Map<Block, float[]> STATS = new HashMap<>();
    private static final float[] NONE = new float[3];

    private EnchantingStatRegistry() {
    }

    public static float getEterna(BlockState state, LevelReader level, BlockPos pos) {
        return STATS.getOrDefault(state.getBlock(), NONE)[0];
    }

    public static float getQuanta(BlockState state, LevelReader level, BlockPos pos) {
        return STATS.getOrDefault(state.getBlock(), NONE)[1];
    }

    public static float getArcana(BlockState state, LevelReader level, BlockPos pos) {
        return STATS.getOrDefault(state.getBlock(), NONE)[2];
    }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        STATS.clear();
        manager.listResources("enchanting_stats", id -> id.getPath().endsWith(".json")).forEach((id, resource) -> {
            try (Reader reader = resource.openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(json.get("block").getAsString()));
                // Only eterna, quanta and arcana are read; Apothic Enchanting's stat files can
                // also set maximum eterna and clues, which this stub drops.
                STATS.put(block, new float[]{stat(json, "eterna"), stat(json, "quanta"), stat(json, "arcana")});
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    private static float stat(JsonObject json, String name) {
        return json.has(name) ? json.get(name).getAsFloat() : 0F;
    }
}
