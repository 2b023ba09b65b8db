/*
 * Draws a tall falcon statue for a block entity, built entirely from textured boxes with no baked
 * model. render reads the block's FACING, moves the pose to the block's bottom centre and turns it
 * so local +Z points the way the block faces. It then hands the same pose stack to the part
 * methods, which lay boxes in that shared frame. Axis-aligned parts go through box; slanted ones
 * go through rotatedBeam, which turns the pose to follow a segment before calling box, and box
 * writes six four-vertex quads. The enlarged bounding box, off-screen flag and long view distance
 * keep the whole figure drawn though it spreads well beyond its block.
 */
package com.welbelix.sgjourney_mobs.client.render;

import com.welbelix.sgjourney_mobs.block_entities.decor.GoauldHorusStatueBlockEntity;
import com.welbelix.sgjourney_mobs.blocks.decor.GoauldHorusStatueBlock;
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
import net.minecraft.world.phys.AABB;

public final class GoauldHorusStatueRenderer implements BlockEntityRenderer<GoauldHorusStatueBlockEntity> {
    /**
     * These four textures are shared by every part, and each box face stretches the whole image
     * over itself, whatever the face's size.
     */
    private static final ResourceLocation BLACK = ResourceLocation.withDefaultNamespace("textures/block/polished_blackstone.png");
    private static final ResourceLocation PANEL = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/block/goauld_sarcophagus_panel.png");
    private static final ResourceLocation GOLD = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/block/goauld_sarcophagus_gold.png");
    private static final ResourceLocation TRIM = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/block/goauld_sarcophagus_trim.png");

    public GoauldHorusStatueRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(GoauldHorusStatueBlockEntity statue, float partialTick, PoseStack stack, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // This facing drives the only rotation of the whole figure. The translate comes before the
        // turn so the statue spins about the block's centre rather than its corner.
        Direction facing = statue.getBlockState().getValue(GoauldHorusStatueBlock.FACING);
        stack.pushPose();
        stack.translate(0.5F, 0.0F, 0.5F);
        rotateToFacing(stack, facing);
        // Stepped plinth, tapered pillar, falcon body and head, and both wings.
        renderBase(stack, buffers, packedLight);
        renderTaperedPillar(stack, buffers, packedLight);
        renderBody(stack, buffers, packedLight);
        renderHead(stack, buffers, packedLight);
        renderWing(stack, buffers, packedLight, -1);
        renderWing(stack, buffers, packedLight, 1);
        // Popping restores the caller's pose, so nothing rotated here leaks into later rendering.
        stack.popPose();
    }

    private static void renderBase(PoseStack stack, MultiBufferSource buffers, int light) {
        // The plinth has three tiers, each narrower than the one below: 1.56 by 1.24 at the floor,
        // then 1.32 by 1.08, then 1.14 by .94, ending at height .44 where the pillar starts.
        box(buffers, PANEL, stack, -.78F, 0F, -.62F, .78F, .18F, .62F, light);
        box(buffers, GOLD, stack, -.66F, .18F, -.54F, .66F, .30F, .54F, light);
        box(buffers, BLACK, stack, -.57F, .30F, -.47F, .57F, .44F, .47F, light);
    }

    private static void renderTaperedPillar(PoseStack stack, MultiBufferSource buffers, int light) {
        // Three tapering pillar sections with gold side strips, a front strip and alternating trim bands.
        box(buffers, PANEL, stack, -.47F, .44F, -.36F, .47F, 1.55F, .36F, light);
        // The sections meet exactly at heights 1.55 and 2.60, and each shrinks by .04 in
        // half-width, which gives the taper.
        box(buffers, PANEL, stack, -.43F, 1.55F, -.33F, .43F, 2.60F, .33F, light);
        box(buffers, PANEL, stack, -.39F, 2.60F, -.30F, .39F, 3.52F, .30F, light);
        box(buffers, GOLD, stack, -.50F, .50F, -.39F, -.43F, 3.48F, .39F, light);
        box(buffers, GOLD, stack, .43F, .50F, -.39F, .50F, 3.48F, .39F, light);
        // The front strip spans z .365 to .425, just ahead of the bottom section's front face at
        // .36, so it is not buried inside it.
        box(buffers, GOLD, stack, -.14F, .58F, .365F, .14F, 3.38F, .425F, light);
        for (int i = 0; i < 7; ++i) {
            // Bands start at .73 and climb .36 apiece, so the seventh (i = 6) sits at 2.89, well
            // below the pillar top at 3.52.
            float y = .73F + i * .36F;
            box(buffers, TRIM, stack, -.32F, y, .395F, .32F, y + .045F, .455F, light);
            // Even bands put the gold inlay on the left (x -.27 to -.12) and odd bands on the
            // right (x .09 to .24), each .08 above its band.
            float x = i % 2 == 0 ? -.27F : .09F;
            box(buffers, GOLD, stack, x, y + .08F, .425F, x + .15F, y + .18F, .485F, light);
        }
        // The three-layer capital widens upward from 3.44 to 3.84; the torso starts at 3.72, so
        // the figure sits into it instead of floating.
        box(buffers, GOLD, stack, -.55F, 3.44F, -.40F, .55F, 3.58F, .40F, light);
        box(buffers, PANEL, stack, -.62F, 3.58F, -.44F, .62F, 3.72F, .44F, light);
        box(buffers, GOLD, stack, -.68F, 3.72F, -.48F, .68F, 3.84F, .48F, light);
    }

    private static void renderBody(PoseStack stack, MultiBufferSource buffers, int light) {
        // Black torso, rotated shoulder beams with gold bands, and angled two-part legs.
        box(buffers, BLACK, stack, -.38F, 3.72F, -.28F, .38F, 4.42F, .28F, light);
        box(buffers, BLACK, stack, -.80F, 4.20F, -.32F, .80F, 4.72F, .32F, light);
        // The gold band's front reaches z .36, past the shoulder block's face at .32, so it stays
        // visible.
        box(buffers, GOLD, stack, -.58F, 4.38F, .285F, .58F, 4.53F, .36F, light);
        box(buffers, BLACK, stack, -1.12F, 4.25F, -.29F, -.72F, 4.64F, .29F, light);
        box(buffers, BLACK, stack, .72F, 4.25F, -.29F, 1.12F, 4.64F, .29F, light);
        // The arms run outward from x ±.82 to ±1.62 and angle toward +Z, ending where the wing
        // roots sit near x ±1.3 to ±1.4.
        rotatedBeam(stack, buffers, BLACK, -.82F, 4.45F, .02F, -1.62F, 4.57F, .34F, .28F, .26F, light);
        rotatedBeam(stack, buffers, BLACK, .82F, 4.45F, .02F, 1.62F, 4.57F, .34F, .28F, .26F, light);
        rotatedBeam(stack, buffers, GOLD, -1.26F, 4.49F, .22F, -1.44F, 4.52F, .30F, .32F, .30F, light);
        rotatedBeam(stack, buffers, GOLD, 1.26F, 4.49F, .22F, 1.44F, 4.52F, .30F, .32F, .30F, light);
        // Each leg is a thigh from hip to knee plus a shin that starts at the thigh's end point,
        // so the two beams meet at the knee. Both run down and toward local -Z, the back of the
        // figure.
        rotatedBeam(stack, buffers, BLACK, -.26F, 3.88F, -.20F, -.46F, 2.92F, -.45F, .22F, .22F, light);
        rotatedBeam(stack, buffers, BLACK, .26F, 3.88F, -.20F, .46F, 2.92F, -.45F, .22F, .22F, light);
        rotatedBeam(stack, buffers, BLACK, -.46F, 2.92F, -.45F, -.38F, 2.34F, -.70F, .18F, .18F, light);
        rotatedBeam(stack, buffers, BLACK, .46F, 2.92F, -.45F, .38F, 2.34F, -.70F, .18F, .18F, light);
    }

    private static void renderHead(PoseStack stack, MultiBufferSource buffers, int light) {
        // Solid head with a gold crown band, side plates, a gold and panel beak, and gold brows.
        box(buffers, PANEL, stack, -.26F, 4.55F, -.16F, .26F, 5.05F, .20F, light);
        box(buffers, BLACK, stack, -.29F, 4.92F, -.20F, .29F, 5.42F, .30F, light);
        // The crown band is wider than the head (.33 against .29 half-width), and the brows stick
        // out past the head's front at z .30, so neither coincides with a head face.
        box(buffers, GOLD, stack, -.33F, 5.20F, -.23F, .33F, 5.39F, .33F, light);
        box(buffers, PANEL, stack, -.41F, 4.78F, -.08F, -.27F, 5.30F, .24F, light);
        box(buffers, PANEL, stack, .27F, 4.78F, -.08F, .41F, 5.30F, .24F, light);
        // The gold beak reaches z .92, and the panel tip overlaps it from .73 to 1.05, the
        // furthest forward point of the figure.
        box(buffers, GOLD, stack, -.15F, 4.98F, .26F, .15F, 5.16F, .92F, light);
        box(buffers, PANEL, stack, -.10F, 4.92F, .73F, .10F, 5.06F, 1.05F, light);
        box(buffers, GOLD, stack, -.27F, 5.10F, .295F, -.06F, 5.17F, .345F, light);
        box(buffers, GOLD, stack, .06F, 5.10F, .295F, .27F, 5.17F, .345F, light);
    }

    private static void renderWing(PoseStack stack, MultiBufferSource buffers, int light, int side) {
        // render passes only -1 and 1; only the x coordinates are scaled by it, so both wings
        // share every height and depth.
        float s = side;
        // Wing spine from shoulder to wrist; side mirrors the wing across the X axis.
        float[][] segments = {
                {1.42F * s, 4.55F, .28F, 1.95F * s, 4.72F, .62F},
                {1.95F * s, 4.72F, .62F, 2.48F * s, 4.92F, 1.02F},
                {2.48F * s, 4.92F, 1.02F, 2.95F * s, 5.18F, 1.50F},
                {2.95F * s, 5.18F, 1.50F, 3.34F * s, 5.52F, 2.08F},
                {3.34F * s, 5.52F, 2.08F, 3.55F * s, 5.96F, 2.72F},
                {3.55F * s, 5.96F, 2.72F, 3.50F * s, 6.42F, 3.23F}
        };
        // Each spine segment starts where the previous one ends, so the beams join into one bent
        // spine. Here .30 is the height and .34 the width, because rotatedBeam takes thicknessY
        // before thicknessX.
        for (float[] seg : segments) rotatedBeam(stack, buffers, BLACK, seg[0], seg[1], seg[2], seg[3], seg[4], seg[5], .30F, .34F, light);
        // This beam continues from the last spine end point, (3.50, 6.42, 3.23), up to the wing
        // tip.
        rotatedBeam(stack, buffers, BLACK, 3.50F * s, 6.42F, 3.23F, 3.25F * s, 6.82F, 3.42F, .22F, .24F, light);

        // Feathers run from a root near the shoulder, shifted slightly per feather, out to their tips.
        float rootX = 1.28F * s, rootY = 4.52F, rootZ = .32F;
        float[][] tips = {
                {1.55F * s, 4.08F, .88F}, {1.82F * s, 3.98F, 1.12F}, {2.10F * s, 3.95F, 1.38F},
                {2.38F * s, 4.00F, 1.66F}, {2.66F * s, 4.10F, 1.94F}, {2.92F * s, 4.25F, 2.22F},
                {3.14F * s, 4.45F, 2.48F}, {3.31F * s, 4.68F, 2.72F}, {3.43F * s, 4.95F, 2.92F},
                {3.49F * s, 5.23F, 3.08F}, {3.50F * s, 5.52F, 3.20F}
        };
        for (int i = 0; i < tips.length; ++i) {
            float[] t = tips[i];
            // r runs from 0 for the first feather to 1 for the eleventh. For example, i = 5 gives
            // r = .5, which shifts that feather's root by .11 in x (times side), .04 in y and .06
            // in z.
            float r = (float) i / (tips.length - 1);
            float sx = rootX + .22F * r * s, sy = rootY + .08F * r, sz = rootZ + .12F * r;
            // Every third feather uses the panel texture; each feather gets a thin gold quill on top.
            rotatedBeam(stack, buffers, i % 3 == 0 ? PANEL : BLACK, sx, sy, sz, t[0], t[1], t[2], .12F, .13F, light);
            // The quill copies the feather's endpoints, raised .025 and pushed .035 toward +Z, so
            // it rides along the feather's upper side.
            rotatedBeam(stack, buffers, GOLD, sx, sy + .025F, sz + .035F, t[0], t[1] + .025F, t[2] + .035F, .032F, .04F, light);
        }
        // Trim strips along the leading edge of the wing.
        float[][] leadingEdges = {
                {1.38F * s, 4.66F, .35F, 2.10F * s, 4.92F, .82F},
                {2.10F * s, 4.92F, .82F, 2.82F * s, 5.30F, 1.46F},
                {2.82F * s, 5.30F, 1.46F, 3.34F * s, 5.80F, 2.24F},
                {3.34F * s, 5.80F, 2.24F, 3.50F * s, 6.38F, 3.15F}
        };
        // The four edge segments chain end to end from the shoulder to near the wing tip and are
        // thin (.09 by .10), so they read as a line.
        for (float[] seg : leadingEdges) rotatedBeam(stack, buffers, TRIM, seg[0], seg[1], seg[2], seg[3], seg[4], seg[5], .09F, .10F, light);
    }

    /** Draws a box between two points, rotated by yaw and pitch to follow the segment.
     *  thicknessX and thicknessY set the cross-section; the length is the distance between the points. */
    private static void rotatedBeam(PoseStack stack, MultiBufferSource buffers, ResourceLocation texture,
            float x0, float y0, float z0, float x1, float y1, float z1,
            float thicknessY, float thicknessX, int light) {
        // yaw turns local +Z toward the segment's horizontal direction, and pitch tilts it by the
        // climb angle. Because the pose applies pitch to the box before yaw, the box's long Z axis
        // ends up lying along the segment. For example, (0,0,0) to (0,1,1) gives horizontal 1,
        // length 1.414, yaw 0, pitch -45 and centre (0,.5,.5).
        float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        float horizontal = (float) Math.sqrt(dx * dx + dz * dz);
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length segment gives atan2(0, 0) = 0 for both angles and a box of length 0; a
        // vertical segment gives yaw 0 and pitch ±90.
        float yaw = (float) Math.toDegrees(Math.atan2(dx, dz));
        float pitch = -(float) Math.toDegrees(Math.atan2(dy, horizontal));
        float cx = (x0 + x1) * .5F, cy = (y0 + y1) * .5F, cz = (z0 + z1) * .5F;
        stack.pushPose();
        stack.translate(cx, cy, cz);
        stack.mulPose(Axis.YP.rotationDegrees(yaw));
        stack.mulPose(Axis.XP.rotationDegrees(pitch));
        box(buffers, texture, stack, -thicknessX * .5F, -thicknessY * .5F, -length * .5F,
                thicknessX * .5F, thicknessY * .5F, length * .5F, light);
        stack.popPose();
    }

    private static void rotateToFacing(PoseStack stack, Direction facing) {
        // For example, EAST turns local +Z, the beak side, toward world +X. Any other value, such
        // as UP or DOWN, leaves the model unturned.
        float degrees = switch (facing) {
            case SOUTH -> 0F;
            case WEST -> -90F;
            case NORTH -> 180F;
            case EAST -> 90F;
            default -> 0F;
        };
        stack.mulPose(Axis.YP.rotationDegrees(degrees));
    }

    private static void box(MultiBufferSource buffers, ResourceLocation texture, PoseStack stack,
            float minX, float minY, float minZ, float maxX, float maxY, float maxZ, int light) {
        // The buffer is fetched for each box because the texture can change from box to box. This
        // render type draws both sides of a face, so quad winding never hides one.
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(texture));
        renderBox(consumer, stack, minX, minY, minZ, maxX, maxY, maxZ, light);
    }

    private static void renderBox(VertexConsumer consumer, PoseStack stack, float minX, float minY, float minZ,
            float maxX, float maxY, float maxZ, int light) {
        // Coordinates are passed untransformed; the top pose's matrix is applied to each vertex as
        // it is added. Faces go -Z, +Z, -X, +X, +Y, -Y, each with its matching outward normal.
        PoseStack.Pose pose = stack.last();
        quad(consumer, pose, minX, minY, minZ, maxX, minY, minZ, maxX, maxY, minZ, minX, maxY, minZ, 0F, 0F, -1F, light);
        quad(consumer, pose, maxX, minY, maxZ, minX, minY, maxZ, minX, maxY, maxZ, maxX, maxY, maxZ, 0F, 0F, 1F, light);
        quad(consumer, pose, minX, minY, maxZ, minX, minY, minZ, minX, maxY, minZ, minX, maxY, maxZ, -1F, 0F, 0F, light);
        quad(consumer, pose, maxX, minY, minZ, maxX, minY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, 1F, 0F, 0F, light);
        quad(consumer, pose, minX, maxY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, minX, maxY, maxZ, 0F, 1F, 0F, light);
        quad(consumer, pose, minX, minY, maxZ, maxX, minY, maxZ, maxX, minY, minZ, minX, minY, minZ, 0F, -1F, 0F, light);
    }

    private static void quad(VertexConsumer consumer, PoseStack.Pose pose,
            float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3,
            float x4, float y4, float z4, float nx, float ny, float nz, int light) {
        // The first two corners get v = 1 and the last two v = 0, so on side faces the minY edge
        // takes the bottom of the texture.
        vertex(consumer, pose, x1, y1, z1, 0F, 1F, nx, ny, nz, light);
        vertex(consumer, pose, x2, y2, z2, 1F, 1F, nx, ny, nz, light);
        vertex(consumer, pose, x3, y3, z3, 1F, 0F, nx, ny, nz, light);
        vertex(consumer, pose, x4, y4, z4, 0F, 0F, nx, ny, nz, light);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z,
            float u, float v, float nx, float ny, float nz, int light) {
        // Opaque white leaves the texture colours unchanged. The normal is transformed by the same
        // pose as the position, so shading follows each rotated beam.
        consumer.addVertex(pose, x, y, z).setColor(255, 255, 255, 255).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
    }

    @Override
    public boolean shouldRenderOffScreen(GoauldHorusStatueBlockEntity blockEntity) {
        // The figure spreads far past its block, so it must still be drawn when the block's own
        // cell is out of view.
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(GoauldHorusStatueBlockEntity be) {
        BlockPos p = be.getBlockPos();
        // Relative to the block, the box spans -8 to +9 in x, -1 to +9 in y and -6 to +9 in z. The
        // model reaches about 3.6 blocks sideways from the centre and under 7 up, so it fits in
        // every facing.
        return new AABB(p.getX() - 8, p.getY() - 1, p.getZ() - 6, p.getX() + 9, p.getY() + 9, p.getZ() + 9);
    }

    @Override
    public int getViewDistance() {
        // This is the distance in blocks within which the statue is drawn, kept large so the tall
        // figure stays visible from afar.
        return 160;
    }
}
