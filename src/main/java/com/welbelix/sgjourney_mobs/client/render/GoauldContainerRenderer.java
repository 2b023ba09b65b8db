/*
 * Draws a two-block-wide ornamental container built entirely from hand-made cuboids. render
 * chooses the scale and placement from the chest type and turns the model to the block's facing.
 * It then emits the body, trim, panels, bands and an animated lid through the shared cuboid,
 * slopedCuboid, quad and vertex helpers. A single container is the same model drawn at half size,
 * while a double one is drawn only by its LEFT half and reaches across into the neighbouring
 * block. The enlarged bounding box and the off-screen flag keep that overhanging geometry from
 * being culled.
 */
package com.welbelix.sgjourney_mobs.client.render;

import com.welbelix.sgjourney_mobs.block_entities.container.GoauldContainerBlockEntity;
import com.welbelix.sgjourney_mobs.blocks.container.GoauldContainerBlock;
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
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.AABB;

public class GoauldContainerRenderer implements BlockEntityRenderer<GoauldContainerBlockEntity> {
    /**
     * There is one texture per material, and each is bound through its own no-cull cutout render
     * type, so faces show from both sides whatever their vertex order.
     */
    private static final ResourceLocation METAL_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/block/goauld_container_metal.png");
    private static final ResourceLocation TRIM_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/block/goauld_container_trim.png");
    private static final ResourceLocation PANEL_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/block/goauld_container_panel.png");
    private static final ResourceLocation BAND_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/block/goauld_container_band.png");

    /**
     * Nothing is needed from the context, because all geometry is built in code.
     */
    public GoauldContainerRenderer(BlockEntityRendererProvider.Context ignored) {
    }

    @Override
    public void render(GoauldContainerBlockEntity blockEntity, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight, int packedOverlay) {
        ChestType type = blockEntity.getBlockState().getValue(GoauldContainerBlock.TYPE);
        // The RIGHT half of a double container draws nothing, since the LEFT half's model already
        // spans both blocks; without this return the pair would be drawn twice.
        if (type == ChestType.RIGHT) {
            return;
        }

        Direction facing = blockEntity.getBlockState().getValue(GoauldContainerBlock.FACING);
        float open = blockEntity.getRenderProgress(partialTicks);

        poseStack.pushPose();
        // Model x runs from -0.54 to 1.54, about two blocks, so a single container is halved. The
        // 0.25 shift plus the later 0.5 shift at half scale lands the origin at block centre (0.25
        // + 0.5 × 0.5 = 0.5).
        if (type == ChestType.SINGLE) {
            poseStack.translate(0.25F, 0.0F, 0.25F);
            poseStack.scale(0.5F, 0.5F, 0.5F);
        }
        poseStack.translate(0.5F, 0.0F, 0.5F);
        // The rotation is applied after moving to block centre, so the model turns about the
        // middle of the block.
        rotateToFacing(poseStack, facing);
        // This recentres the halved model on the block: x from -0.54..1.54 becomes -1.04..1.04,
        // and the 0.5 scale gives about ±0.52 around centre. A LEFT half skips the shift, so its
        // model extends about one block along the rotated +x into its partner.
        if (type == ChestType.SINGLE) poseStack.translate(-0.5F, 0.0F, 0.0F);

        VertexConsumer metal = buffer.getBuffer(RenderType.entityCutoutNoCull(METAL_TEXTURE));
        // The body is built bottom-up in model units: a base slab to 0.14, a section narrowing
        // inward up to 0.34, then a flared upper section widening again up to 1.08, where the lid
        // sits.
        cuboid(poseStack, metal, -0.50F, 0.02F, -0.47F, 1.50F, 0.14F, 0.47F, packedLight, 0xBE, 0xAC, 0x99);
        slopedCuboid(poseStack, metal, -0.46F, -0.43F, 1.46F, 0.43F, -0.35F, -0.34F, 1.35F, 0.34F,
                0.14F, 0.34F, packedLight, 0xB2, 0xA0, 0x8F);
        slopedCuboid(poseStack, metal, -0.35F, -0.34F, 1.35F, 0.34F, -0.44F, -0.40F, 1.44F, 0.40F,
                0.34F, 1.08F, packedLight, 0xCC, 0xB9, 0xA5);

        VertexConsumer trim = buffer.getBuffer(RenderType.entityCutoutNoCull(TRIM_TEXTURE));
        // Trim rings sit over the top of the base slab and around the narrow waist.
        cuboid(poseStack, trim, -0.49F, 0.11F, -0.46F, 1.49F, 0.16F, 0.46F, packedLight, 0xE2, 0xD2, 0xB1);
        cuboid(poseStack, trim, -0.39F, 0.31F, -0.37F, 1.39F, 0.36F, 0.37F, packedLight, 0xDA, 0xC7, 0xA4);

        VertexConsumer panel = buffer.getBuffer(RenderType.entityCutoutNoCull(PANEL_TEXTURE));
        // Thin panels, 0.017 deep, go on the two long faces at z between ±0.397 and ±0.414.
        cuboid(poseStack, panel, -0.34F, 0.37F, -0.414F, 1.34F, 0.94F, -0.397F, packedLight, 0xBE, 0xB1, 0xA1);
        cuboid(poseStack, panel, -0.34F, 0.37F, 0.397F, 1.34F, 0.94F, 0.414F, packedLight, 0xA6, 0x99, 0x8B);
        // In these end-panel calls, true marks the -x end, so that slab is built inward toward +x.
        renderEndPanelFace(poseStack, panel, -0.447F, packedLight, true);
        renderEndPanelFace(poseStack, panel, 1.447F, packedLight, false);

        // The consumer is fetched again after other render types were requested, rather than
        // reusing the one obtained earlier, and the same is done for each later texture switch.
        trim = buffer.getBuffer(RenderType.entityCutoutNoCull(TRIM_TEXTURE));
        renderEndPanelFrame(poseStack, trim, -0.447F, packedLight, true);
        renderEndPanelFrame(poseStack, trim, 1.447F, packedLight, false);

        VertexConsumer band = buffer.getBuffer(RenderType.entityCutoutNoCull(BAND_TEXTURE));
        // One band sits just below the lid line (0.94 to 1.09) and one sits low on the body (0.18
        // to 0.33); the lower one is narrower in x to follow the slimmer waist.
        renderPatternBand(poseStack, band, -0.43F, 1.43F, 0.94F, 1.09F, packedLight);
        renderPatternBand(poseStack, band, -0.38F, 1.38F, 0.18F, 0.33F, packedLight);

        // Lid motion scales with render progress: at 0.5 the lid rises 0.08 and shifts 0.15 toward
        // model +z, the side opposite the facing, and at 1.0 it moves 0.16 and 0.30. All three lid
        // pieces take the same offsets, so they move as one.
        float lift = open * 0.16F;
        float swing = open * 0.30F;
        metal = buffer.getBuffer(RenderType.entityCutoutNoCull(METAL_TEXTURE));
        cuboid(poseStack, metal, -0.53F, 1.09F + lift, -0.49F + swing, 1.53F, 1.25F + lift,
                0.49F + swing, packedLight, 0xE1, 0xCE, 0xB6);
        trim = buffer.getBuffer(RenderType.entityCutoutNoCull(TRIM_TEXTURE));
        cuboid(poseStack, trim, -0.54F, 1.08F + lift, -0.50F + swing, 1.54F, 1.13F + lift,
                0.50F + swing, packedLight, 0xFF, 0xFF, 0xFF);
        cuboid(poseStack, trim, -0.49F, 1.24F + lift, -0.44F + swing, 1.49F, 1.28F + lift,
                0.44F + swing, packedLight, 0xEC, 0xDB, 0xB4);
        // This pop balances the single push, so the caller's pose stack is left as it was.
        poseStack.popPose();
    }

    /**
     * The inner face of an end panel is a 0.018-thick slab running from x toward the body: west
     * builds toward +x, otherwise toward -x. min/max order the two x values so cuboid gets min
     * before max; for example, x = 1.447 with west false gives 1.429 to 1.447.
     */
    private static void renderEndPanelFace(PoseStack poseStack, VertexConsumer vertices, float x, int packedLight,
                                           boolean west) {
        float insetX = x + (west ? 0.018F : -0.018F);
        cuboid(poseStack, vertices, Math.min(x, insetX), 0.48F, -0.27F, Math.max(x, insetX), 0.88F, 0.27F,
                packedLight, 0x7E, 0x6E, 0x60);
    }

    /**
     * The frame is a top rail, a bottom rail and two side stiles, each spanning from 0.006 outside
     * x to frameDepth inside, so it stands proud of the face slab; for x = -0.447 west that is
     * -0.453 to -0.429. The rails are shifted down by yOffset (0.46 to 0.50 and 0.86 to 0.90),
     * while the stiles cover 0.48 to 0.88 just inside z ±0.30.
     */
    private static void renderEndPanelFrame(PoseStack poseStack, VertexConsumer vertices, float x, int packedLight,
                                            boolean west) {
        float frameDepth = 0.018F;
        float zOffset = 0.30F;
        float yOffset = 0.02F;
        float deepX = x + (west ? frameDepth : -frameDepth);
        cuboid(poseStack, vertices, Math.min(x - 0.006F, deepX), 0.48F - yOffset, -zOffset,
                Math.max(x + 0.006F, deepX), 0.52F - yOffset, zOffset, packedLight, 0xC9, 0xB5, 0x91);
        cuboid(poseStack, vertices, Math.min(x - 0.006F, deepX), 0.88F - yOffset, -zOffset,
                Math.max(x + 0.006F, deepX), 0.92F - yOffset, zOffset, packedLight, 0xC9, 0xB5, 0x91);
        cuboid(poseStack, vertices, Math.min(x - 0.006F, deepX), 0.48F, -zOffset,
                Math.max(x + 0.006F, deepX), 0.88F, -zOffset + 0.04F, packedLight, 0xBE, 0xAA, 0x88);
        cuboid(poseStack, vertices, Math.min(x - 0.006F, deepX), 0.48F, zOffset - 0.04F,
                Math.max(x + 0.006F, deepX), 0.88F, zOffset, packedLight, 0xBE, 0xAA, 0x88);
    }

    /**
     * The band wraps the body between minY and maxY. Two 0.019-thick strips stand out from the
     * long faces at z ±0.397, and two 0.018-thick end caps sit beyond minX and maxX, with their z
     * span pulled in by rimInset to about ±0.38.
     */
    private static void renderPatternBand(PoseStack poseStack, VertexConsumer vertices, float minX, float maxX,
                                          float minY, float maxY, int packedLight) {
        float onCarve = 0.019F;
        float rimDepth = 0.018F;
        float rimInset = 0.017F;
        cuboid(poseStack, vertices, minX, minY, -0.397F - onCarve, maxX, maxY, -0.397F,
                packedLight, 0xD2, 0xC2, 0xAA);
        cuboid(poseStack, vertices, minX, minY, 0.397F, maxX, maxY, 0.397F + onCarve,
                packedLight, 0xAF, 0xA0, 0x8C);
        cuboid(poseStack, vertices, minX - rimDepth, minY, -0.397F + rimInset, minX, maxY, 0.397F - rimInset,
                packedLight, 0xB8, 0xA9, 0x93);
        cuboid(poseStack, vertices, maxX, minY, -0.397F + rimInset, maxX + rimDepth, maxY, 0.397F - rimInset,
                packedLight, 0xB8, 0xA9, 0x93);
    }

    /**
     * The model is turned about the vertical axis so its -z side points toward the given
     * direction; NORTH and any vertical direction leave it unrotated.
     */
    static void rotateToFacing(PoseStack poseStack, Direction facing) {
        float rotation = switch (facing) {
            case SOUTH -> 180.0F;
            case WEST -> 90.0F;
            case EAST -> -90.0F;
            default -> 0.0F;
        };
        poseStack.mulPose(Axis.YP.rotationDegrees(rotation));
    }

    /**
     * This six-faced solid can have a bottom rectangle at minY and a top rectangle at maxY of
     * different sizes, which gives tapered sides. Its y bounds come last in the argument list,
     * unlike cuboid. Side normals stay axis-aligned, so lighting treats the slanted sides as
     * vertical.
     */
    private static void slopedCuboid(PoseStack poseStack, VertexConsumer vertices, float minX, float minZ,
                                     float maxX, float maxZ, float topMinX, float topMinZ, float topMaxX,
                                     float topMaxZ, float minY, float maxY, int packedLight, int r, int g, int b) {
        PoseStack.Pose pose = poseStack.last();
        quad(vertices, pose, minX, minY, minZ, maxX, minY, minZ, topMaxX, maxY, topMinZ, topMinX, maxY, topMinZ,
                0, 0, -1, packedLight, r, g, b);
        quad(vertices, pose, maxX, minY, maxZ, minX, minY, maxZ, topMinX, maxY, topMaxZ, topMaxX, maxY, topMaxZ,
                0, 0, 1, packedLight, r, g, b);
        quad(vertices, pose, minX, minY, maxZ, minX, minY, minZ, topMinX, maxY, topMinZ, topMinX, maxY, topMaxZ,
                -1, 0, 0, packedLight, r, g, b);
        quad(vertices, pose, maxX, minY, minZ, maxX, minY, maxZ, topMaxX, maxY, topMaxZ, topMaxX, maxY, topMinZ,
                1, 0, 0, packedLight, r, g, b);
        quad(vertices, pose, topMinX, maxY, topMinZ, topMaxX, maxY, topMinZ, topMaxX, maxY, topMaxZ, topMinX, maxY,
                topMaxZ, 0, 1, 0, packedLight, r, g, b);
        quad(vertices, pose, minX, minY, maxZ, maxX, minY, maxZ, maxX, minY, minZ, minX, minY, minZ,
                0, -1, 0, packedLight, r, g, b);
    }

    /**
     * This draws an axis-aligned box from six quads, one per face, each with an outward unit
     * normal. It expects each min to be no greater than its max, which the callers arrange with
     * Math.min and Math.max.
     */
    static void cuboid(PoseStack poseStack, VertexConsumer vertices, float minX, float minY, float minZ,
                               float maxX, float maxY, float maxZ, int packedLight, int r, int g, int b) {
        PoseStack.Pose pose = poseStack.last();
        quad(vertices, pose, minX, minY, minZ, maxX, minY, minZ, maxX, maxY, minZ, minX, maxY, minZ,
                0, 0, -1, packedLight, r, g, b);
        quad(vertices, pose, maxX, minY, maxZ, minX, minY, maxZ, minX, maxY, maxZ, maxX, maxY, maxZ,
                0, 0, 1, packedLight, r, g, b);
        quad(vertices, pose, minX, minY, maxZ, minX, minY, minZ, minX, maxY, minZ, minX, maxY, maxZ,
                -1, 0, 0, packedLight, r, g, b);
        quad(vertices, pose, maxX, minY, minZ, maxX, minY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ,
                1, 0, 0, packedLight, r, g, b);
        quad(vertices, pose, minX, maxY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, minX, maxY, maxZ,
                0, 1, 0, packedLight, r, g, b);
        quad(vertices, pose, minX, minY, maxZ, maxX, minY, maxZ, maxX, minY, minZ, minX, minY, minZ,
                0, -1, 0, packedLight, r, g, b);
    }

    /**
     * Each face maps the whole texture (UV corners 0 to 1) stretched to its size, whatever its
     * dimensions, and all four vertices share one normal.
     */
    private static void quad(VertexConsumer vertices, PoseStack.Pose pose, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3,
                             float x4, float y4, float z4, float nx, float ny, float nz,
                             int packedLight, int r, int g, int b) {
        vertex(vertices, pose, x1, y1, z1, 0, 1, nx, ny, nz, packedLight, r, g, b);
        vertex(vertices, pose, x2, y2, z2, 1, 1, nx, ny, nz, packedLight, r, g, b);
        vertex(vertices, pose, x3, y3, z3, 1, 0, nx, ny, nz, packedLight, r, g, b);
        vertex(vertices, pose, x4, y4, z4, 0, 0, nx, ny, nz, packedLight, r, g, b);
    }

    /**
     * Each vertex is written opaque (alpha 255) with no overlay tint, and both position and normal
     * go through the pose so they follow the current translate, scale and rotation.
     */
    static void vertex(VertexConsumer vertices, PoseStack.Pose pose, float x, float y, float z, float u, float v,
                               float nx, float ny, float nz, int packedLight, int r, int g, int b) {
        vertices.addVertex(pose, x, y, z).setColor(r, g, b, 255).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight).setNormal(pose, nx, ny, nz);
    }

    /**
     * Rendering continues when the block itself is out of view, because a double container's model
     * reaches into its neighbouring block.
     */
    @Override
    public boolean shouldRenderOffScreen(GoauldContainerBlockEntity blockEntity) {
        return true;
    }

    /**
     * The box runs from 2 blocks before to 3 after the position in x and z and is 2 tall, covering
     * the model in every facing, including the double case that reaches a block over.
     */
    @Override
    public AABB getRenderBoundingBox(GoauldContainerBlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        return new AABB(pos.getX() - 2.0, pos.getY(), pos.getZ() - 2.0, pos.getX() + 3.0, pos.getY() + 2.0,
                pos.getZ() + 3.0);
    }
}
