/*
 * Projects a floating amber hologram of a 3×3 crafting grid and its result cell above the table.
 * render derives a bob and a spin from level game time, stands the board upright and centres it,
 * then draws the translucent board quads and the block entity's hologram items on the same pose.
 * All board geometry comes from the grid constants, so lines, cell centres and item positions stay
 * aligned when those constants change.
 */
package com.welbelix.sgjourney_mobs.client.render;

import com.welbelix.sgjourney_mobs.block_entities.crafting.GoauldCraftingTableBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

public class GoauldCraftingTableRenderer implements BlockEntityRenderer<GoauldCraftingTableBlockEntity> {
    private static final ResourceLocation HOLOGRAM_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/block/goauld_crafting_hologram.png");
    /**
     * This packed light value has block and sky light at their maximum, so the hologram ignores
     * surrounding darkness.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    /**
     * Grid minimum in board units: with square cells of CELL_SIZE, the 3×3 grid runs x -0.47 to
     * 0.25 and z -0.36 to 0.36.
     */
    private static final float GRID_MIN_X = -0.47F;
    private static final float GRID_MIN_Z = -0.36F;
    private static final float CELL_SIZE = 0.24F;
    private static final float LINE_WIDTH = 0.008F;
    /**
     * This is the midpoint of the board's full x extent, from the grid backing's -0.495 to the
     * result cell's 0.645: (-0.495 + 0.645) / 2 = 0.075. Shifting by it puts the spin axis through
     * the board's centre.
     */
    private static final float VISUAL_CENTER_X = 0.075F;
    private static final float ROTATION_DEGREES_PER_TICK = 1.0F;

    private final ItemRenderer itemRenderer;

    public GoauldCraftingTableRenderer(BlockEntityRendererProvider.Context context) {
        this.itemRenderer = context.getItemRenderer();
    }

    @Override
    public void render(GoauldCraftingTableBlockEntity blockEntity, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight, int packedOverlay) {
        // The animation is driven by level game time, so nothing is drawn without a level.
        if (blockEntity.getLevel() == null) {
            return;
        }

        double age = blockEntity.getLevel().getGameTime() + (double) partialTicks;
        // The board bobs ±0.025 blocks with one cycle about every 78.5 ticks (2π / 0.08), and the
        // spin below turns one degree per tick, a full turn every 360 ticks.
        float hover = (float) Math.sin(age * 0.08F) * 0.025F;
        poseStack.pushPose();
        poseStack.translate(0.5F, 1.54F + hover, 0.5F);
        poseStack.mulPose(Axis.YP.rotationDegrees((float) ((age * ROTATION_DEGREES_PER_TICK) % 360.0F)));
        // The board is built flat in the XZ plane, and this tips it up to stand vertically, so
        // item offsets along y then push items out from the board face.
        poseStack.mulPose(Axis.XP.rotationDegrees(90.0F));
        poseStack.translate(-VISUAL_CENTER_X, 0.0F, 0.0F);

        VertexConsumer vertices = buffer.getBuffer(RenderType.entityTranslucent(HOLOGRAM_TEXTURE));
        renderBoard(poseStack, vertices);
        renderItems(blockEntity, poseStack, buffer);
        poseStack.popPose();
    }

    private static void renderBoard(PoseStack poseStack, VertexConsumer vertices) {
        PoseStack.Pose pose = poseStack.last();

        // Both grid extents run three cells from the minimum, giving x up to 0.25 and z up to
        // 0.36.
        float maxX = GRID_MIN_X + CELL_SIZE * 3.0F;
        float maxZ = GRID_MIN_Z + CELL_SIZE * 3.0F;
        // The faint backing plate extends 0.025 past the grid on every side.
        horizontalQuad(vertices, pose, GRID_MIN_X - 0.025F, maxX + 0.025F,
                GRID_MIN_Z - 0.025F, maxZ + 0.025F, 0.0F, 54);

        // This is the backing for the result cell, centred at x 0.5 to match where renderItems
        // places slot 0.
        horizontalQuad(vertices, pose, 0.355F, 0.645F, -0.145F, 0.145F, 0.0F, 70);

        // Four lines per axis (0 to 3 inclusive) bound three cells, and they are lifted 0.006
        // above the backing so they draw over it.
        for (int line = 0; line <= 3; line++) {
            float x = GRID_MIN_X + CELL_SIZE * line;
            horizontalQuad(vertices, pose, x - LINE_WIDTH, x + LINE_WIDTH, GRID_MIN_Z, maxZ, 0.006F, 185);

            float z = GRID_MIN_Z + CELL_SIZE * line;
            horizontalQuad(vertices, pose, GRID_MIN_X, maxX, z - LINE_WIDTH, z + LINE_WIDTH, 0.006F, 185);
        }

        renderCellBorder(vertices, pose, 0.37F, 0.63F, -0.13F, 0.13F, LINE_WIDTH, 210);

        // This arrow sits between the grid and the result cell, with its tip at x 0.345 pointing
        // toward the result.
        triangle(vertices, pose, 0.275F, 0.01F, -0.065F, 0.345F, 0.01F, 0.0F, 0.275F, 0.01F, 0.065F, 205);
    }

    private static void renderCellBorder(VertexConsumer vertices, PoseStack.Pose pose, float minX, float maxX,
                                         float minZ, float maxZ, float y, int alpha) {
        horizontalQuad(vertices, pose, minX - LINE_WIDTH, maxX + LINE_WIDTH, minZ - LINE_WIDTH, minZ + LINE_WIDTH, y, alpha);
        horizontalQuad(vertices, pose, minX - LINE_WIDTH, maxX + LINE_WIDTH, maxZ - LINE_WIDTH, maxZ + LINE_WIDTH, y, alpha);
        horizontalQuad(vertices, pose, minX - LINE_WIDTH, minX + LINE_WIDTH, minZ, maxZ, y, alpha);
        horizontalQuad(vertices, pose, maxX - LINE_WIDTH, maxX + LINE_WIDTH, minZ, maxZ, y, alpha);
    }

    private void renderItems(GoauldCraftingTableBlockEntity blockEntity, PoseStack poseStack, MultiBufferSource buffer) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                // Slots 1 to 9 map row by row to cells, and slot 0 is the result; for example, row
                // 1, column 2 is slot 6 at x = -0.47 + 0.24 × 2.5 = 0.13 and z = -0.36 + 0.24 ×
                // 1.5 = 0.0.
                int slot = 1 + row * 3 + column;
                ItemStack stack = blockEntity.getHologramItem(slot);
                float x = GRID_MIN_X + CELL_SIZE * (column + 0.5F);
                float z = GRID_MIN_Z + CELL_SIZE * (row + 0.5F);
                renderItem(blockEntity, stack, poseStack, buffer, x, z, 0.25F, slot);
            }
        }

        // The result item sits at the centre of its cell and is drawn slightly larger than the
        // grid items.
        renderItem(blockEntity, blockEntity.getHologramItem(0), poseStack, buffer, 0.5F, 0.0F, 0.30F, 0);
    }

    private void renderItem(GoauldCraftingTableBlockEntity blockEntity, ItemStack stack, PoseStack poseStack,
                            MultiBufferSource buffer, float x, float z, float scale, int seed) {
        if (stack.isEmpty()) {
            return;
        }

        poseStack.pushPose();
        poseStack.translate(x, 0.045F, z);
        poseStack.scale(scale, scale, scale);
        // Items are drawn full-bright with the GROUND display transform, and the slot number is
        // passed as the seed.
        itemRenderer.renderStatic(stack, ItemDisplayContext.GROUND, FULL_BRIGHT, OverlayTexture.NO_OVERLAY, poseStack,
                buffer, blockEntity.getLevel(), seed);
        poseStack.popPose();
    }

    /**
     * The render type takes four-vertex quads, so the third vertex is repeated to make a
     * degenerate quad that shows as a triangle.
     */
    private static void triangle(VertexConsumer vertices, PoseStack.Pose pose, float x1, float y1, float z1,
                                 float x2, float y2, float z2, float x3, float y3, float z3, int alpha) {
        vertex(vertices, pose, x1, y1, z1, 0.0F, 1.0F, alpha);
        vertex(vertices, pose, x2, y2, z2, 1.0F, 0.5F, alpha);
        vertex(vertices, pose, x3, y3, z3, 0.0F, 0.0F, alpha);
        vertex(vertices, pose, x3, y3, z3, 0.0F, 0.0F, alpha);
    }

    private static void horizontalQuad(VertexConsumer vertices, PoseStack.Pose pose, float minX, float maxX,
                                       float minZ, float maxZ, float y, int alpha) {
        vertex(vertices, pose, minX, y, maxZ, 0.0F, 1.0F, alpha);
        vertex(vertices, pose, maxX, y, maxZ, 1.0F, 1.0F, alpha);
        vertex(vertices, pose, maxX, y, minZ, 1.0F, 0.0F, alpha);
        vertex(vertices, pose, minX, y, minZ, 0.0F, 0.0F, alpha);
    }

    /**
     * Every hologram vertex shares the amber colour, full-bright light and an upward normal; only
     * alpha varies between pieces.
     */
    private static void vertex(VertexConsumer vertices, PoseStack.Pose pose, float x, float y, float z, float u,
                               float v, int alpha) {
        vertices.addVertex(pose, x, y, z)
                .setColor(255, 196, 74, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT)
                .setNormal(pose, 0.0F, 1.0F, 0.0F);
    }

    /**
     * The box is three blocks wide and three tall around the table, which covers the board as it
     * spins while hovering about 1.54 above the block.
     */
    @Override
    public AABB getRenderBoundingBox(GoauldCraftingTableBlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        return new AABB(pos.getX() - 1.0, pos.getY(), pos.getZ() - 1.0, pos.getX() + 2.0, pos.getY() + 3.0,
                pos.getZ() + 2.0);
    }
}
