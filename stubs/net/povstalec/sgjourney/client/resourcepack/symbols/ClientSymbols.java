// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.client.resourcepack.symbols;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.povstalec.sgjourney.common.sgjourney.Symbols;

// A symbol set known to the client: textures sgjourney:textures/symbols/<set>/<n>.png for symbols 1..size.
public class ClientSymbols {
    public static final int DEFAULT_SIZE = 38;
    private static final Map<ResourceKey<Symbols>, ClientSymbols> SYMBOLS = new HashMap<>();

    static {
        register(net.povstalec.sgjourney.common.data.Universe.MILKY_WAY_SYMBOLS,
                new ClientSymbols(ResourceLocation.fromNamespaceAndPath("sgjourney", "milky_way"), DEFAULT_SIZE));
    }

    private final ResourceLocation id;
    private final int size;

    public ClientSymbols(ResourceLocation id, int size) {
        this.id = id;
        this.size = size;
    }

    public static void register(ResourceKey<Symbols> key, ClientSymbols symbols) {
        SYMBOLS.put(key, symbols);
    }

    public static ClientSymbols getSymbols(ResourceKey<Symbols> key) {
        return key == null ? null : SYMBOLS.get(key);
    }

    public int size() {
        return size;
    }

    public ResourceLocation getExtendedSymbolTexture(int symbol) {
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/symbols/" + id.getPath() + "/" + symbol + ".png");
    }
}
