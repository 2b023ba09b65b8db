// Stand-in for Minecraft's client (not the real code): only what this mod uses.
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.data.ModelData;

// No models are baked (no resource loading of block models): every model is the empty missing model.
public class ModelManager {
    private final BakedModel missingModel = new BakedModel() {
        private final TextureAtlasSprite sprite = new TextureAtlasSprite(new SpriteContents(ResourceLocation.withDefaultNamespace("missingno")));

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
            return List.of();
        }

        @Override
        public boolean useAmbientOcclusion() {
            return true;
        }

        @Override
        public TextureAtlasSprite getParticleIcon() {
            return sprite;
        }

        @Override
        public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
            return ChunkRenderTypeSet.none();
        }
    };

    public BakedModel getMissingModel() {
        return missingModel;
    }
}
