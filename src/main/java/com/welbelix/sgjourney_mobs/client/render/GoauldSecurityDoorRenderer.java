package com.welbelix.sgjourney_mobs.client.render;

import com.welbelix.sgjourney_mobs.block_entities.door.GoauldSecurityDoorBlockEntity;
import com.welbelix.sgjourney_mobs.blocks.door.GoauldDoorMultiblock;
import com.welbelix.sgjourney_mobs.blocks.door.GoauldDoorSize;
import com.welbelix.sgjourney_mobs.blocks.door.GoauldSecurityDoorBlock;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Draws the two leaves of a security door across its whole opening from the controller cell. The
 * leaves part sideways into the frame as the door opens. A forcefield door draws a glowing field
 * that fades out instead. A side appearance dresses the leaves as that block.
 */
public class GoauldSecurityDoorRenderer implements BlockEntityRenderer<GoauldSecurityDoorBlockEntity> {
    private static final ResourceLocation METAL_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/block/goauld_container_metal.png");
    private static final ResourceLocation TRIM_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/block/goauld_container_trim.png");
    private static final ResourceLocation FIELD_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/block/goauld_crafting_hologram.png");
    /**
     * Block and sky light both packed at 15, so the forcefield glows whatever the world light.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    /**
     * Half the leaf thickness. The leaves sit inside the 0.25..0.75 band the panels occupy.
     */
    private static final float HALF_DEPTH = 0.19F;
    /**
     * A closed pair of leaves still shows this much seam between them.
     */
    private static final float SEAM = 0.01F;

    private final BlockRenderDispatcher blockRenderer;

    public GoauldSecurityDoorRenderer(BlockEntityRendererProvider.Context context) {
        this.blockRenderer = context.getBlockRenderDispatcher();
    }

    @Override
    public void render(GoauldSecurityDoorBlockEntity door, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight, int packedOverlay) {
        BlockState state = door.getBlockState();
        // hasProperty first, because getValue throws on a state without the property.
        if (!state.hasProperty(GoauldSecurityDoorBlock.FACING)) {
            return;
        }
        Direction facing = state.getValue(GoauldSecurityDoorBlock.FACING);
        GoauldDoorSize size = door.getDoorSize();
        float open = door.getRenderProgress(partialTicks);

        // The opening in local cell units: cell h covers h-0.5..h+0.5 around the controller's
        // centre, and cell v covers v..v+1. For LARGE_5X5 that is x -2.5..2.5 and y 0..5.
        float minX = size.openingMinHorizontal() - 0.5F;
        float maxX = size.openingMaxHorizontal() + 0.5F;
        float minY = size.openingMinVertical();
        float maxY = size.openingMaxVertical() + 1.0F;

        poseStack.pushPose();
        poseStack.translate(0.5F, 0.0F, 0.5F);
        // Local +x becomes the facing's clockwise side, the direction GoauldDoorMultiblock counts
        // horizontal cells in.
        GoauldContainerRenderer.rotateToFacing(poseStack, facing);

        if (size == GoauldDoorSize.FORCEFIELD_3X3) {
            renderForcefield(poseStack, buffer, minX, maxX, minY, maxY, open);
        } else {
            // Each leaf keeps the part of its half that is still in the opening; the rest has slid
            // into the frame. Fully open leaves have nothing left to draw.
            float halfWidth = (maxX - minX) / 2.0F;
            float visible = halfWidth * (1.0F - open);
            if (visible > 0.001F) {
                float middle = (minX + maxX) / 2.0F;
                BlockState appearance = door.getSideAppearance();
                if (appearance != null) {
                    renderDressedLeaf(appearance, poseStack, buffer, minX, middle - SEAM - (halfWidth - visible), minY, maxY,
                            packedLight, packedOverlay, true);
                    renderDressedLeaf(appearance, poseStack, buffer, middle + SEAM + (halfWidth - visible), maxX, minY, maxY,
                            packedLight, packedOverlay, false);
                } else {
                    // The texture slides with the leaf: the left leaf shows the inner end of its
                    // texture, the right leaf the outer end.
                    float hidden = 1.0F - visible / halfWidth;
                    renderLeaf(poseStack, buffer, minX, middle - SEAM - (halfWidth - visible), minY, maxY, hidden, 1.0F,
                            packedLight);
                    renderLeaf(poseStack, buffer, middle + SEAM + (halfWidth - visible), maxX, minY, maxY, 0.0F,
                            1.0F - hidden, packedLight);
                }
            }
        }
        poseStack.popPose();
    }

    private static void renderLeaf(PoseStack poseStack, MultiBufferSource buffer, float left, float right, float bottom,
                                   float top, float u0, float u1, int packedLight) {
        PoseStack.Pose pose = poseStack.last();
        VertexConsumer metal = buffer.getBuffer(RenderType.entityCutoutNoCull(METAL_TEXTURE));
        // Front and back faces carry the metal texture across the visible part only.
        face(metal, pose, left, bottom, -HALF_DEPTH, right, top, -HALF_DEPTH, u0, u1, 0, 0, -1, packedLight, 0xD8, 0xC4, 0xA0);
        face(metal, pose, right, bottom, HALF_DEPTH, left, top, HALF_DEPTH, u1, u0, 0, 0, 1, packedLight, 0xC4, 0xB0, 0x8E);

        // Trim bands along the top and bottom edges and on the meeting edge stand slightly proud.
        VertexConsumer trim = buffer.getBuffer(RenderType.entityCutoutNoCull(TRIM_TEXTURE));
        GoauldContainerRenderer.cuboid(poseStack, trim, left, bottom, -HALF_DEPTH - 0.01F, right, bottom + 0.12F, HALF_DEPTH + 0.01F,
                packedLight, 0xE2, 0xD2, 0xB1);
        GoauldContainerRenderer.cuboid(poseStack, trim, left, top - 0.12F, -HALF_DEPTH - 0.01F, right, top, HALF_DEPTH + 0.01F,
                packedLight, 0xE2, 0xD2, 0xB1);
        float bandY = bottom + (top - bottom) * 0.5F;
        GoauldContainerRenderer.cuboid(poseStack, trim, left, bandY - 0.05F, -HALF_DEPTH - 0.01F, right, bandY + 0.05F, HALF_DEPTH + 0.01F,
                packedLight, 0xCC, 0xB9, 0xA5);
        // The leaf edges, drawn as thin end caps so the slab reads as solid from the side.
        GoauldContainerRenderer.cuboid(poseStack, trim, left, bottom, -HALF_DEPTH, left + 0.02F, top, HALF_DEPTH, packedLight, 0xB8, 0xA9, 0x93);
        GoauldContainerRenderer.cuboid(poseStack, trim, right - 0.02F, bottom, -HALF_DEPTH, right, top, HALF_DEPTH, packedLight, 0xB8, 0xA9, 0x93);
    }

    /**
     * Draws the appearance block once per cell row and column of the leaf, squeezed to the leaf's
     * depth. The cell at the moving edge is squeezed to the part still showing.
     */
    private void renderDressedLeaf(BlockState appearance, PoseStack poseStack, MultiBufferSource buffer, float left,
                                   float right, float bottom, float top, int packedLight, int packedOverlay,
                                   boolean fromLeft) {
        float width = right - left;
        int columns = (int) Math.ceil(width - 0.001F);
        for (int row = 0; row < (int) (top - bottom); row++) {
            for (int column = 0; column < columns; column++) {
                // Columns are laid from the frame side, so the partial cell lands at the seam.
                float cellWidth = Math.min(1.0F, width - column);
                float cellLeft = fromLeft ? left + column : right - column - cellWidth;
                poseStack.pushPose();
                poseStack.translate(cellLeft, bottom + row, -HALF_DEPTH);
                poseStack.scale(cellWidth, 1.0F, HALF_DEPTH * 2.0F);
                this.blockRenderer.renderSingleBlock(appearance, poseStack, buffer, packedLight, packedOverlay);
                poseStack.popPose();
            }
        }
    }

    /**
     * A translucent sheet over the whole field, fading from about 70% to nothing as it opens, with
     * a gentle flicker along its height.
     */
    private static void renderForcefield(PoseStack poseStack, MultiBufferSource buffer, float left, float right,
                                         float bottom, float top, float open) {
        int alpha = Math.round(180.0F * (1.0F - open));
        if (alpha <= 0) {
            return;
        }
        PoseStack.Pose pose = poseStack.last();
        VertexConsumer field = buffer.getBuffer(RenderType.entityTranslucentEmissive(FIELD_TEXTURE));
        fieldFace(field, pose, left, bottom, right, top, 0.0F, alpha, 1);
        fieldFace(field, pose, right, bottom, left, top, 0.0F, alpha, -1);
    }

    private static void fieldFace(VertexConsumer vertices, PoseStack.Pose pose, float x1, float bottom, float x2,
                                  float top, float z, int alpha, int nz) {
        fieldVertex(vertices, pose, x1, bottom, z, 0.0F, top - bottom, alpha, nz);
        fieldVertex(vertices, pose, x2, bottom, z, Math.abs(x2 - x1), top - bottom, alpha, nz);
        fieldVertex(vertices, pose, x2, top, z, Math.abs(x2 - x1), 0.0F, alpha, nz);
        fieldVertex(vertices, pose, x1, top, z, 0.0F, 0.0F, alpha, nz);
    }

    private static void fieldVertex(VertexConsumer vertices, PoseStack.Pose pose, float x, float y, float z, float u,
                                    float v, int alpha, int nz) {
        vertices.addVertex(pose, x, y, z).setColor(255, 170, 60, alpha).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT).setNormal(pose, 0.0F, 0.0F, nz);
    }

    /**
     * A vertical face from (x1, bottom) to (x2, top) at depth z, with u running u1..u2 across it.
     */
    private static void face(VertexConsumer vertices, PoseStack.Pose pose, float x1, float bottom, float z1, float x2,
                             float top, float z2, float u1, float u2, float nx, float ny, float nz, int packedLight,
                             int r, int g, int b) {
        GoauldContainerRenderer.vertex(vertices, pose, x1, bottom, z1, u1, 1, nx, ny, nz, packedLight, r, g, b);
        GoauldContainerRenderer.vertex(vertices, pose, x2, bottom, z2, u2, 1, nx, ny, nz, packedLight, r, g, b);
        GoauldContainerRenderer.vertex(vertices, pose, x2, top, z2, u2, 0, nx, ny, nz, packedLight, r, g, b);
        GoauldContainerRenderer.vertex(vertices, pose, x1, top, z1, u1, 0, nx, ny, nz, packedLight, r, g, b);
    }

    /**
     * The leaves span the whole opening, far outside the controller cell.
     */
    @Override
    public boolean shouldRenderOffScreen(GoauldSecurityDoorBlockEntity door) {
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(GoauldSecurityDoorBlockEntity door) {
        BlockState state = door.getBlockState();
        if (!state.hasProperty(GoauldSecurityDoorBlock.FACING)) {
            return new AABB(door.getBlockPos());
        }
        Direction facing = state.getValue(GoauldSecurityDoorBlock.FACING);
        GoauldDoorSize size = door.getDoorSize();
        // Corner cells of the whole structure, frame included.
        BlockPos first = GoauldDoorMultiblock.localPos(door.getBlockPos(), facing, size.minHorizontal(), size.minVertical());
        BlockPos last = GoauldDoorMultiblock.localPos(door.getBlockPos(), facing, size.maxHorizontal(), size.maxVertical());
        return new AABB(first).minmax(new AABB(last));
    }
}
