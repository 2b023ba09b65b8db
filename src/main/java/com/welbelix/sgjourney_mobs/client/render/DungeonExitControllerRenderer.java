/*
 * Draws a dungeon exit controller in one of two ways, chosen by its block. A
 * ThorsHammerPillarBlock is handed to the static ThorsHammerPillarRenderer.render. Any other
 * controller draws its stored appearance state as a single block, but only while CAMOUFLAGED is
 * true. The off-screen flag and render bounding box use the same block check, so a pillar is kept
 * visible over a 3x3x5 volume while other controllers cull to their own block.
 */
package com.welbelix.sgjourney_mobs.client.render;

import com.welbelix.sgjourney_mobs.block_entities.dungeon.DungeonExitControllerBlockEntity;
import com.welbelix.sgjourney_mobs.blocks.decor.ThorsHammerPillarBlock;
import com.welbelix.sgjourney_mobs.blocks.dungeon.DungeonExitControllerBlock;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Renders the Thor's Hammer pillar or the controller's camouflage appearance. */
public final class DungeonExitControllerRenderer
        implements BlockEntityRenderer<DungeonExitControllerBlockEntity> {
    private final BlockRenderDispatcher renderer;

    public DungeonExitControllerRenderer(BlockEntityRendererProvider.Context context) {
        // The block dispatcher is taken once from the context and reused on every frame.
        renderer = context.getBlockRenderDispatcher();
    }

    @Override
    public void render(DungeonExitControllerBlockEntity controller, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) {
        BlockState state = controller.getBlockState();
        // The pillar check runs first, so the CAMOUFLAGED property is read only for non-pillar
        // blocks.
        if (state.getBlock() instanceof ThorsHammerPillarBlock) {
            ThorsHammerPillarRenderer.render(state, poseStack, buffers, light);
            return;
        }
        // An uncamouflaged controller draws nothing here.
        if (!state.getValue(DungeonExitControllerBlock.CAMOUFLAGED)) return;
        BlockState appearance = controller.getAppearance();
        // A null appearance draws nothing even while camouflaged.
        if (appearance != null) renderer.renderSingleBlock(appearance, poseStack, buffers, light, overlay);
    }

    // The pillar model extends beyond its origin block.
    @Override
    public boolean shouldRenderOffScreen(DungeonExitControllerBlockEntity controller) {
        return controller.getBlockState().getBlock() instanceof ThorsHammerPillarBlock;
    }

    @Override
    public AABB getRenderBoundingBox(DungeonExitControllerBlockEntity controller) {
        BlockPos pos = controller.getBlockPos();
        if (controller.getBlockState().getBlock() instanceof ThorsHammerPillarBlock) {
            // The pillar spans a 3x3x5 footprint; include all of it so frustum
            // culling keeps it visible.
            return new AABB(pos.getX() - 1, pos.getY(), pos.getZ() - 1,
                    pos.getX() + 2, pos.getY() + 5, pos.getZ() + 2);
        }
        // A non-pillar controller only ever draws within its own block, so that block is its
        // bounds.
        return new AABB(pos);
    }
}
