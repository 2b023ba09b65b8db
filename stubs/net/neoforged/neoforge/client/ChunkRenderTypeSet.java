// Stand-in for NeoForge (not the real code): only what this mod uses.
package net.neoforged.neoforge.client;

import java.util.Iterator;
import java.util.List;
import net.minecraft.client.renderer.RenderType;

public final class ChunkRenderTypeSet implements Iterable<RenderType> {
    private static final ChunkRenderTypeSet NONE = new ChunkRenderTypeSet(List.of());
    private final List<RenderType> types;

    private ChunkRenderTypeSet(List<RenderType> types) {
        this.types = types;
    }

    public static ChunkRenderTypeSet none() {
        return NONE;
    }

    public static ChunkRenderTypeSet of(RenderType... renderTypes) {
        // This keeps the given order and accepts any render type, whereas NeoForge orders the set
        // by chunk layer and rejects render types that are not chunk layers.
        return renderTypes.length == 0 ? NONE : new ChunkRenderTypeSet(List.of(renderTypes).stream().distinct().toList());
    }

    public boolean isEmpty() {
        return types.isEmpty();
    }

    public boolean contains(RenderType renderType) {
        return types.contains(renderType);
    }

    public List<RenderType> asList() {
        return types;
    }

    @Override
    public Iterator<RenderType> iterator() {
        return types.iterator();
    }
}
