/*
 * Draws a blast door's slab as one textured box from its controller block, the one whose INDEX is
 * 0. The box is built in block-local units from the door's visibleExtension and the block's
 * sideways, travel and housingLength values, then rotated about the block centre by FACING. It is
 * emitted as six quads through quad and horizontal, which both write through vertex. Sideways
 * doors grow along x away from the controller while drop doors grow downward. The texture's u or v
 * start shifts with the extension, so the slab's texture is uncovered gradually. The render bounds
 * span the whole travel path so culling keeps the slab visible.
 */
package com.welbelix.sgjourney_mobs.client.render;

import com.welbelix.sgjourney_mobs.block_entities.door.SgcBlastDoorBlockEntity;
import com.welbelix.sgjourney_mobs.blocks.door.SgcBlastDoorBlock;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Draws the travelling blast-door slab as one textured box from the controller
 * block.
 */
public final class SgcBlastDoorRenderer implements BlockEntityRenderer<SgcBlastDoorBlockEntity> {
    public SgcBlastDoorRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(SgcBlastDoorBlockEntity door, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        BlockState state = door.getBlockState();
        // Only the index 0 block draws, so a door made of many blocks emits its slab exactly once.
        if (state.getValue(SgcBlastDoorBlock.INDEX) != 0) return;
        float travel = door.visibleExtension(partialTick);
        // A fully retracted door, with travel of 0 or less, draws nothing.
        if (travel <= 0F) return;

        SgcBlastDoorBlock block = (SgcBlastDoorBlock) state.getBlock();
        Direction facing = state.getValue(SgcBlastDoorBlock.FACING);
        boolean side = block.sideways();
        // Only the sideways branch uses this value, as the box's top. A drop door's top is fixed
        // at 0.
        int housingLength = side ? block.housingLength() : block.travel();
        float half = side ? 0.5F : -0.5F;
        // A drop door spans x from -0.5 to 9.5 and grows down from 0 to -travel. A sideways door
        // spans y from 0 to housingLength and grows along x from 0.5 to 0.5 + travel.
        float bottom = side ? 0F : -travel;
        float top = side ? housingLength : 0F;
        float front = half + (side ? travel : 10F);
        // For a sideways door extended 3 of 10 blocks, u0 = 1 - 0.3 = 0.7, so the faces sample the
        // last 30% of the texture's width.
        float u0 = side ? 1F - travel / block.travel() : 0F;
        // For a drop door extended 4 of 10, v0 = 0.6, so only the lower 40% of the texture's
        // height is shown.
        float v0 = side ? 0F : 1F - travel / block.travel();

        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs",
                side ? "textures/block/sgc_blast_door_side.png" : "textures/block/sgc_blast_door_drop.png");
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutout(texture));
        pose.pushPose();
        pose.translate(0.5D, 0.0D, 0.5D);
        // The rotation is about the block centre because of the translate above. SOUTH, and any
        // facing not listed, keeps 0 degrees.
        pose.mulPose(Axis.YP.rotationDegrees(switch (facing) {
            case NORTH -> 180F;
            case EAST -> 90F;
            case WEST -> -90F;
            default -> 0F;
        }));
        PoseStack.Pose item = pose.last();
        // This is a half-thickness, so the slab is 0.5 blocks thick, centred on z = 0.
        float depth = 0.25F;
        // Front, back, both ends, then the bottom and top faces.
        quad(consumer, item, half, bottom, depth, front, top, depth, u0, 1F, v0, 0, 0, 1, light);
        quad(consumer, item, front, bottom, -depth, half, top, -depth, 1F, u0, v0, 0, 0, -1, light);
        // Both end faces sample only the narrow u strip from 0.96 to 1 of the texture.
        quad(consumer, item, front, bottom, depth, front, top, -depth, 0.96F, 1F, v0, 1, 0, 0, light);
        quad(consumer, item, half, bottom, -depth, half, top, depth, 0.96F, 1F, v0, -1, 0, 0, light);
        // The bottom and top faces use the v strip from 0.97 to 1. Their u runs from u0, so they
        // stay in step with the front face.
        horizontal(consumer, item, half, front, bottom, -depth, depth, u0, -1, light);
        horizontal(consumer, item, half, front, top, depth, -depth, u0, 1, light);
        pose.popPose();
    }

    private static void quad(VertexConsumer consumer, PoseStack.Pose pose, float x1, float bottom,
                             float z1, float x2, float top, float z2, float u1, float u2, float v1,
                             int nx, int ny, int nz, int light) {
        // The corners go bottom-left, bottom-right, top-right, top-left. Each bottom corner takes
        // v = 1 and each top corner takes v1.
        vertex(consumer, pose, x1, bottom, z1, u1, 1F, nx, ny, nz, light);
        vertex(consumer, pose, x2, bottom, z2, u2, 1F, nx, ny, nz, light);
        vertex(consumer, pose, x2, top, z2, u2, v1, nx, ny, nz, light);
        vertex(consumer, pose, x1, top, z1, u1, v1, nx, ny, nz, light);
    }

    private static void horizontal(VertexConsumer consumer, PoseStack.Pose pose, float x1, float x2,
                                   float y, float z1, float z2, float uStart, int ny, int light) {
        // The four corners trace a horizontal rectangle at height y, with the normal pointing
        // straight up or down as ny gives.
        vertex(consumer, pose, x1, y, z1, uStart, 0.97F, 0, ny, 0, light);
        vertex(consumer, pose, x2, y, z1, 1F, 0.97F, 0, ny, 0, light);
        vertex(consumer, pose, x2, y, z2, 1F, 1F, 0, ny, 0, light);
        vertex(consumer, pose, x1, y, z2, uStart, 1F, 0, ny, 0, light);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y,
                               float z, float u, float v, int nx, int ny, int nz, int light) {
        // The vertex color is opaque white with no overlay. The normal is transformed by the same
        // pose as the position.
        consumer.addVertex(pose, x, y, z).setColor(255, 255, 255, 255).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
    }

    @Override
    public AABB getRenderBoundingBox(SgcBlastDoorBlockEntity door) {
        BlockPos controller = door.getBlockPos();
        BlockState state = door.getBlockState();
        // Non-controller blocks draw nothing, so they cull to their own block.
        if (state.getValue(SgcBlastDoorBlock.INDEX) != 0) return new AABB(controller);
        SgcBlastDoorBlock block = (SgcBlastDoorBlock) state.getBlock();
        // Takes the last housing block and moves it travel blocks along the closing direction,
        // which reaches the far end of the slab's path.
        BlockPos last = block.housingPos(controller, state, block.housingLength() - 1)
                .relative(block.closingDirection(state), block.travel());
        // Cover the slab's full travel so frustum culling keeps it visible.
        return new AABB(controller).minmax(new AABB(last));
    }

    @Override
    public int getViewDistance() { return 96; }
}
