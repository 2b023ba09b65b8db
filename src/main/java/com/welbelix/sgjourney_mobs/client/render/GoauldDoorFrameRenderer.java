/*
 * Draws a borrowed block model in place of the door frame while its camouflage flag is set. It
 * takes the block entity's stored appearance and renders it at the frame's position with the
 * frame's light and overlay.
 */
package com.welbelix.sgjourney_mobs.client.render;

import com.welbelix.sgjourney_mobs.block_entities.door.GoauldDoorFrameBlockEntity;
import com.welbelix.sgjourney_mobs.blocks.door.GoauldDoorFrameBlock;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.state.BlockState;

public class GoauldDoorFrameRenderer implements BlockEntityRenderer<GoauldDoorFrameBlockEntity> {
    private final BlockRenderDispatcher blockRenderer;

    public GoauldDoorFrameRenderer(BlockEntityRendererProvider.Context context) {
        this.blockRenderer = context.getBlockRenderDispatcher();
    }

    @Override
    public void render(GoauldDoorFrameBlockEntity blockEntity, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight, int packedOverlay) {
        BlockState state = blockEntity.getBlockState();
        // hasProperty is checked first because getValue throws for a state that lacks the
        // property; when there is no camouflage, nothing extra is drawn.
        if (!state.hasProperty(GoauldDoorFrameBlock.CAMOUFLAGED) || !state.getValue(GoauldDoorFrameBlock.CAMOUFLAGED)) {
            return;
        }

        BlockState appearance = blockEntity.getAppearance();
        // With no stored appearance, there is nothing to draw.
        if (appearance == null) {
            return;
        }

        this.blockRenderer.renderSingleBlock(appearance, poseStack, buffer, packedLight, packedOverlay);
    }
}
