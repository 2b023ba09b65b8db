// Stand-in for Minecraft's client (not the real code): only what this mod uses.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

// Builds a renderer for each BlockEntityType from BlockEntityRenderers' providers (createRenderers) and hands it out.
public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    public void createRenderers(BlockEntityRendererProvider.Context context) {
        renderers.clear();
        renderers.putAll(BlockEntityRenderers.createEntityRenderers(context));
    }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(BlockEntityType<?> type) {
        return (BlockEntityRenderer<E>) renderers.get(type);
    }
}
