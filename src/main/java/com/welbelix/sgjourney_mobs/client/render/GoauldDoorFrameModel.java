/*
 * Lets camouflaged door frame and blast door blocks draw as another block state. On the client mod
 * bus, wrapModels replaces each matching non-inventory baked model with this wrapper, and
 * registerColors forwards block tinting to the appearance's color handler. When a chunk is built,
 * getModelData reads the appearance from the CAMOUFLAGE property, asks that appearance's own model
 * for its data, and nests the result under SOURCE_DATA. getQuads, getRenderTypes,
 * useAmbientOcclusion and getParticleIcon then delegate to the appearance model with that nested
 * data, or to the wrapped model when the state is not camouflaged.
 */
package com.welbelix.sgjourney_mobs.client.render;

import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.block_entities.door.GoauldDoorFrameBlockEntity;
import com.welbelix.sgjourney_mobs.blocks.door.GoauldDoorFrameBlock;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;
import net.neoforged.neoforge.common.util.TriState;

/**
 * Wraps the door frame and blast door block models so that camouflaged blocks
 * render the model of their appearance. The appearance and its own model data
 * are carried through ModelData.
 */
@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GoauldDoorFrameModel extends BakedModelWrapper<BakedModel> {
    /**
     * Holds the appearance model's own ModelData nested inside this block's data, so the two
     * models' properties never share one map.
     */
    private static final ModelProperty<ModelData> SOURCE_DATA = new ModelProperty<>();

    /**
     * The constructor is private, so instances are created only by wrapModels.
     */
    private GoauldDoorFrameModel(BakedModel original) { super(original); }

    @SubscribeEvent
    public static void wrapModels(ModelEvent.ModifyBakingResult event) {
        // Wrap the door frame and blast door block models; inventory variants
        // keep their original model.
        event.getModels().replaceAll((location, model) -> {
            // Because && binds tighter than ||, this matches the door frame id, or any
            // sgjourney_mobs id whose path starts with either blast door prefix.
            boolean owned = location.id().equals(ModBlocks.GOAULD_DOOR_FRAME.getId())
                    || location.id().getNamespace().equals("sgjourney_mobs")
                    && (location.id().getPath().startsWith("sgc_blast_door_drop_")
                    || location.id().getPath().startsWith("sgc_blast_door_side_"));
            // The instanceof check stops a model that is already wrapped from being wrapped a
            // second time.
            if (!owned || location.variant().equals("inventory") || model instanceof GoauldDoorFrameModel) return model;
            return new GoauldDoorFrameModel(model);
        });
    }

    @SubscribeEvent
    public static void registerColors(RegisterColorHandlersEvent.Block event) {
        event.register((state, world, pos, tintIndex) -> {
            // White 0xFFFFFFFF means no tint, which is used when the call has no world or
            // position.
            if (world == null || pos == null) return 0xFFFFFFFF;
            // A position without a frame block entity, or a frame with no appearance, also gets
            // white. Otherwise the appearance's color handler is asked at the same position, so
            // tinted blocks such as grass tint as they would if placed there.
            if (!(world.getBlockEntity(pos) instanceof GoauldDoorFrameBlockEntity frame)) return 0xFFFFFFFF;
            BlockState appearance = frame.getAppearance();
            return appearance == null ? 0xFFFFFFFF
                    : Minecraft.getInstance().getBlockColors().getColor(appearance, world, pos, tintIndex);
        }, ModBlocks.GOAULD_DOOR_FRAME.get(), ModBlocks.SGC_BLAST_DOOR_DROP_10X20.get(),
                ModBlocks.SGC_BLAST_DOOR_DROP_10X10.get(), ModBlocks.SGC_BLAST_DOOR_DROP_10X5.get(),
                ModBlocks.SGC_BLAST_DOOR_SIDE_10X20.get(), ModBlocks.SGC_BLAST_DOOR_SIDE_10X10.get(),
                ModBlocks.SGC_BLAST_DOOR_SIDE_10X5.get());
    }

    private static boolean camouflaged(BlockState state) {
        // The hasProperty guard makes states without the property count as not camouflaged instead
        // of failing in getValue.
        return state != null && state.hasProperty(GoauldDoorFrameBlock.CAMOUFLAGED)
                && state.getValue(GoauldDoorFrameBlock.CAMOUFLAGED);
    }

    private static BakedModel source(BlockState appearance) {
        // The appearance model is looked up fresh on every call, with no caching.
        return Minecraft.getInstance().getBlockRenderer().getBlockModel(appearance);
    }

    private static ModelData sourceData(ModelData data) {
        ModelData inner = data.get(SOURCE_DATA);
        // Falls back to EMPTY when getModelData attached no nested data.
        return inner == null ? ModelData.EMPTY : inner;
    }

    @Override
    public ModelData getModelData(BlockAndTintGetter world, BlockPos pos, BlockState state, ModelData data) {
        BlockState appearance = data.get(GoauldDoorFrameBlockEntity.CAMOUFLAGE);
        // Without camouflage or an appearance, the incoming data passes through unchanged.
        if (!camouflaged(state) || appearance == null) return data;
        // The appearance model computes its data at this same position, starting from EMPTY rather
        // than from this block's data.
        ModelData inner = source(appearance).getModelData(world, pos, appearance, ModelData.EMPTY);
        return data.derive().with(SOURCE_DATA, inner).build();
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random,
                                    ModelData data, RenderType renderType) {
        if (!camouflaged(state)) return originalModel.getQuads(state, side, random, data, renderType);
        BlockState appearance = data.get(GoauldDoorFrameBlockEntity.CAMOUFLAGE);
        // A camouflaged block with no appearance yields no quads, so it draws as nothing.
        return appearance == null ? List.of()
                : source(appearance).getQuads(appearance, side, random, sourceData(data), renderType);
    }

    @Override
    public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
        if (!camouflaged(state)) return originalModel.getRenderTypes(state, random, data);
        BlockState appearance = data.get(GoauldDoorFrameBlockEntity.CAMOUFLAGE);
        // The same case returns no render types, which matches the empty quad list above.
        return appearance == null ? ChunkRenderTypeSet.none()
                : source(appearance).getRenderTypes(appearance, random, sourceData(data));
    }

    @Override
    public TriState useAmbientOcclusion(BlockState state, ModelData data, RenderType renderType) {
        BlockState appearance = data.get(GoauldDoorFrameBlockEntity.CAMOUFLAGE);
        // Ambient occlusion follows the appearance model only when both the camouflage flag and an
        // appearance are present.
        return camouflaged(state) && appearance != null
                ? source(appearance).useAmbientOcclusion(appearance, sourceData(data), renderType)
                : originalModel.useAmbientOcclusion(state, data, renderType);
    }

    @Override
    public TextureAtlasSprite getParticleIcon(ModelData data) {
        BlockState appearance = data.get(GoauldDoorFrameBlockEntity.CAMOUFLAGE);
        // No block state is passed here, so only the presence of an appearance decides between the
        // appearance's particle sprite and the original one.
        return appearance == null ? originalModel.getParticleIcon(data)
                : source(appearance).getParticleIcon(sourceData(data));
    }
}
