/*
 * Draws a gate block entity: its iris or energy shield, the camouflage blocks set into its cells,
 * one of the mesh-based gate bodies chosen by the entity's type flags, and then the wormhole.
 * render first stores per-frame state in fields that every later drawing helper reads: the level
 * of detail and whether metal parts may go to the GPU cache. Before its vertices are emitted, each
 * mesh group is passed through the camouflage clipper with a bitmask of covered cells and the
 * part's current rotation or offset. Visibility comes from a distance check against the render
 * bounds, plus a frustum test that gates on ships skip.
 */
package com.welbelix.wayfarer.client;

import com.welbelix.sgjourney_mobs.compat.rings.SableRingSpace;
import com.welbelix.wayfarer.GateBlock;
import com.welbelix.wayfarer.GateBlockEntity;
import com.welbelix.wayfarer.GateStructure;
import com.welbelix.wayfarer.core.GateAddress;
import com.welbelix.wayfarer.core.GateTransitMath;
import com.welbelix.wayfarer.core.PegasusDialing;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.povstalec.sgjourney.client.models.block_entity.IrisModel;

public final class GateRenderer implements BlockEntityRenderer<GateBlockEntity> {

    /**
     * Last GateMesh revision this renderer has seen. When the revision changes, the clip cache is
     * cleared; the start value of -1 makes the first render call clear it unless the revision
     * itself is -1.
     */
    private int resourceRevision = -1;
    /**
     * Set on each render call and read by drawMetal and drawMetalTint. It is true only when the
     * gate is not on a ship, the buffers are a BufferSource, and no moving part sits beside
     * camouflage.
     */
    private boolean gpuGeometry;
    /**
     * Level of detail picked in render from the camera distance, then applied through select to
     * whichever mesh is drawn, including the lazily built Pegasus and Universe meshes.
     */
    private int lod;

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("wayfarer", "textures/gate/wayfarer.png");
    private static final ResourceLocation HAMMER_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("wayfarer", "textures/block/thors_hammer_white.png");
    private final GateMesh wayfarerMesh = new GateMesh();
    private final GateMesh milkyWayMesh = new GateMesh("milky_way");

    private static final ResourceLocation MILKY_WAY_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("wayfarer", "textures/gate/milky_way_gate.png");
    /**
     * Built on first use by renderPegasus, so a renderer that never meets a Pegasus gate never
     * loads this mesh.
     */
    private GateMesh pegasusMesh;
    /**
     * Built on first use by renderUniverse, like pegasusMesh.
     */
    private GateMesh universeMesh;
    /**
     * Universe groups drawn as plain metal inside the rotating ring pose, before any lens or
     * glyph.
     */
    private static final String[] UNIVERSE_BODY_GROUPS = {"ring", "front", "rear"};
    private static final ResourceLocation PEGASUS_GLYPHS =
            ResourceLocation.fromNamespaceAndPath("wayfarer", "textures/gate/pegasus_glyphs.png");
    private static final ResourceLocation PEGASUS_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("wayfarer", "textures/gate/pegasus_gate.png");
    private static final ResourceLocation UNIVERSE_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("wayfarer", "textures/gate/universe_gate.png");
    private static final ResourceLocation UNIVERSE_GLYPHS =
            ResourceLocation.fromNamespaceAndPath("wayfarer", "textures/gate/universe_glyphs.png");
    private final IrisModel irisModel = new IrisModel(false, 84.0f);
    private final CamouflageClip camouflageClip = new CamouflageClip();
    private final BlockRenderDispatcher blockRenderer;

    public GateRenderer(BlockEntityRendererProvider.Context context) {
        blockRenderer = context.getBlockRenderDispatcher();
    }

    @Override
    public void render(
            GateBlockEntity gate,
            float partial,
            PoseStack stack,
            MultiBufferSource buffers,
            int light,
            int overlay
    ) {
        // Clipped vertex arrays cached by camouflageClip come from the mesh data, so they are
        // dropped whenever the mesh revision moves on.
        if (resourceRevision != GateMesh.revision()) {
            camouflageClip.clear();
            resourceRevision = GateMesh.revision();
        }
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // ship is non-null when the gate sits in a ring space. In that case the camera distance is
        // measured to the point SableRingSpace.point maps the center to, and GPU caching is turned
        // off.
        Object ship = SableRingSpace.ship(gate.getLevel(), gate.getBlockPos());
        Vec3 center = new Vec3(
                gate.getBlockPos().getX() + 0.5,
                gate.getBlockPos().getY() + GateTransitMath.CENTER_Y,
                gate.getBlockPos().getZ() + 0.5
        );
        lod = GateLod.level(camera.distanceToSqr(SableRingSpace.point(ship, center)));
        // The GPU cache path is only tried when drawing straight into a BufferSource, outside a
        // ship.
        gpuGeometry = ship == null && buffers instanceof MultiBufferSource.BufferSource;
        // Moving parts next to camouflage blocks are drawn through the buffer instead of the GPU cache.
        if (!gate.appearances().isEmpty()
                && (Math.abs(gate.ringAngle(partial) - gate.ringAngle(partial + 0.01f)) > 1.0e-7
                || IntStream.range(0, 9).anyMatch(i ->
                Math.abs(gate.lockProgress(i, partial) - gate.lockProgress(i, partial + 0.01f)) > 1.0e-7))) {
            gpuGeometry = false;
        }
        // The iris is placed at the gate center, turned to face the block's FACING direction, and
        // pushed along z. A shield ends at z offset 0 and is flipped 180 degrees; a mechanical
        // iris ends at -0.0625. Both are scaled by 1.0625 in x and y only.
        if (gate.irisInfo().hasIris()) {
            boolean energyShield = gate.irisInfo().energyShield();
            stack.pushPose();
            stack.translate(0.5, GateTransitMath.CENTER_Y, 0.5);
            stack.mulPose(Axis.YP.rotationDegrees(180f -
                    gate.getBlockState().getValue(GateBlock.FACING).toYRot()));
            double apertureGap = 0.03125;
            stack.translate(0.0, 0.0, -0.03125 + (energyShield ? apertureGap : -apertureGap));
            if (energyShield) stack.mulPose(Axis.YP.rotationDegrees(180f));
            float irisScale = 1.0625f;
            stack.scale(irisScale, irisScale, 1f);
            if (energyShield) AtlantisShieldRenderer.render(gate, stack, buffers, light);
            else irisModel.renderIris(gate, stack, buffers, light, overlay, gate.irisInfo().getIrisProgress(partial));
            stack.popPose();
        }
        // Each camouflage cell is drawn as a whole block. The x and z offsets come from the cell's
        // world position relative to the gate block, the y offset is cell.v() directly, and the
        // light is sampled at that cell's position.
        if (gate.getLevel() != null) {
            for (var entry : gate.appearances().entrySet()) {
                GateStructure.Cell cell = entry.getKey();
                BlockPos pos = GateStructure.position(gate.getBlockPos(),
                        gate.getBlockState().getValue(GateBlock.FACING), cell.u(), cell.v());
                stack.pushPose();
                stack.translate(pos.getX() - gate.getBlockPos().getX(), cell.v(),
                        pos.getZ() - gate.getBlockPos().getZ());
                blockRenderer.renderSingleBlock(entry.getValue(), stack, buffers,
                        LevelRenderer.getLightColor(gate.getLevel(), pos), overlay);
                stack.popPose();
            }
        }
        // Pegasus and Universe gates have their own pose setup and wormhole call, so the Wayfarer
        // and Milky Way path below is skipped.
        if (gate.pegasus() || gate.universe()) {
            renderAncient(gate, partial, stack, buffers, light);
            return;
        }
        GateMesh mesh = gate.milkyWay() ? milkyWayMesh : wayfarerMesh;
        mesh.select(lod);
        // Each covered cell sets bit u + 4 + v * 9. For example, cell (-4, 0) sets bit 0 and cell
        // (0, 1) sets bit 13. Java masks int shift counts to five bits, so a sum above 31 would
        // wrap onto a low bit.
        int coverMask = gate.appearances().keySet().stream()
                .mapToInt(cell -> 1 << (cell.u() + 4 + cell.v() * 9)).reduce(0, (a, b) -> a | b);
        double ringAngle = gate.ringAngle(partial);
        stack.pushPose();
        stack.translate(0.5, 0.0, 0.5);
        stack.mulPose(Axis.YP.rotationDegrees(180f -
                gate.getBlockState().getValue(GateBlock.FACING).toYRot()));
        // Mesh coordinates are in sixteenths of a block, with the origin at the bottom center of
        // the gate block.
        stack.scale(0.0625f, 0.0625f, 0.0625f);

        VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(
                gate.milkyWay() ? MILKY_WAY_TEXTURE : TEXTURE));
        gate.elapsed(partial);
        int mask = gate.litMask(partial);
        double fade = gate.lightFade(partial);
        double lockTravel = gate.milkyWay() ? 1.70411486390 : 1.1;
        double lockDepth = gate.milkyWay() ? 0.37687155640 : 0.0;

        drawMetal(camouflageClip.clip(mesh.groups.get("static"), coverMask, 0, 0, 0),
                consumer, stack.last(), light, 255, gate.milkyWay() ? MILKY_WAY_TEXTURE : TEXTURE);
        stack.pushPose();
        // The ring turns about the point 58 mesh units up, which is 3.625 blocks. The same angle
        // is passed to clip so the covered-cell test can account for the rotation.
        stack.translate(0, 58.0f, 0);
        stack.mulPose(Axis.ZP.rotationDegrees((float) gate.ringAngle(partial)));
        stack.translate(0, -58.0f, 0);
        drawMetal(camouflageClip.clip(mesh.groups.get("ring"), coverMask, ringAngle, 0, 0),
                consumer, stack.last(), light, 255, gate.milkyWay() ? MILKY_WAY_TEXTURE : TEXTURE);
        stack.popPose();
        // Locks sit every 40 degrees, so nine of them cover the full circle. Each is moved along
        // (-sin a, -cos a) by lockTravel * lock, and forward by lockDepth * lock. With progress 0,
        // lockPose gives -1, so lock 0 at a = 0 moves up 1.1 units on a Wayfarer gate. The same x
        // and y offsets go to clip.
        for (int i = 0; i < 9; i++) {
            boolean locked = (mask & (1 << i)) != 0;
            stack.pushPose();
            double lock = lockPose(gate.lockProgress(i, partial));
            if (lock != 0) {
                double a = Math.toRadians(i * 40);
                stack.translate(-Math.sin(a) * lockTravel * lock,
                        -Math.cos(a) * lockTravel * lock, lockDepth * lock);
            }
            drawMetal(camouflageClip.clip(mesh.groups.get("lock_" + i), coverMask,
                    0, -Math.sin(Math.toRadians(i * 40)) * lockTravel * lock,
                    -Math.cos(Math.toRadians(i * 40)) * lockTravel * lock),
                    consumer, stack.last(), light, 255, gate.milkyWay() ? MILKY_WAY_TEXTURE : TEXTURE);
            stack.popPose();
        }
        VertexConsumer glass = buffers.getBuffer(RenderType.entityTranslucent(
                gate.milkyWay() ? MILKY_WAY_TEXTURE : TEXTURE));
        // Lit lenses take the fixed light value 15_728_880 while fade is positive, and their grey
        // level rises from 65 to 255 with fade. For example, fade 0.5 gives 65 + 95 = 160. Unlit
        // lenses stay at 65 with the block light.
        for (int i = 0; i < 9; i++) {
            boolean locked = (mask & (1 << i)) != 0;
            int glassLight = locked && fade > 0.0 ? 15_728_880 : light;
            int glassColor = locked ? 65 + (int) (190 * fade) : 65;
            draw(camouflageClip.clip(mesh.groups.get("lens_" + i), coverMask, 0, 0, 0),
                    glass, stack.last(), glassLight, glassColor);
            stack.pushPose();
            double lock = lockPose(gate.lockProgress(i, partial));
            double a = Math.toRadians(i * 40);
            // Unlike the metal loop, this translate runs even when lock is 0; a zero offset leaves
            // the pose unchanged.
            stack.translate(-Math.sin(a) * lockTravel * lock,
                    -Math.cos(a) * lockTravel * lock, lockDepth * lock);
            draw(camouflageClip.clip(mesh.groups.get("lock_lens_" + i), coverMask,
                    0, -Math.sin(a) * lockTravel * lock, -Math.cos(a) * lockTravel * lock),
                    glass, stack.last(), glassLight, glassColor);
            stack.popPose();
        }
        // Only Wayfarer gates carry hammer inlays. Each lock's three tint layers share the lock's
        // offset and use colors set per vertex rather than texture colors.
        if (!gate.milkyWay()) {
            VertexConsumer hammer = buffers.getBuffer(RenderType.entityCutoutNoCull(HAMMER_TEXTURE));
            for (int i = 0; i < 9; i++) {
                stack.pushPose();
                double lock = lockPose(gate.lockProgress(i, partial));
                if (lock != 0) {
                    double a = Math.toRadians(i * 40);
                    stack.translate(-Math.sin(a) * lockTravel * lock,
                            -Math.cos(a) * lockTravel * lock, lockDepth * lock);
                }
                drawMetalTint(camouflageClip.clip(mesh.groups.get("hammer_gold_" + i), coverMask,
                        0, -Math.sin(Math.toRadians(i * 40)) * lockTravel * lock,
                        -Math.cos(Math.toRadians(i * 40)) * lockTravel * lock),
                        hammer, stack.last(), light, 166, 126, 57);
                drawMetalTint(camouflageClip.clip(mesh.groups.get("hammer_gold_edge_" + i), coverMask,
                        0, -Math.sin(Math.toRadians(i * 40)) * lockTravel * lock,
                        -Math.cos(Math.toRadians(i * 40)) * lockTravel * lock),
                        hammer, stack.last(), light, 207, 167, 86);
                drawMetalTint(camouflageClip.clip(mesh.groups.get("hammer_gold_inset_" + i), coverMask,
                        0, -Math.sin(Math.toRadians(i * 40)) * lockTravel * lock,
                        -Math.cos(Math.toRadians(i * 40)) * lockTravel * lock),
                        hammer, stack.last(), light, 107, 79, 35);
                stack.popPose();
            }
        }
        // Drawn inside the scaled and rotated gate pose, after every gate part.
        WormholeRenderer.render(gate, partial, stack, buffers);
        stack.popPose();
    }

    /**
     * Maps a lock progress to the offset scale used for lock travel. Progress p gives -1 - p, so
     * progress 0 gives -1 and progress -1 gives 0, which skips the translation.
     */
    private static double lockPose(double pulse) {
        return -1.0 - pulse;
    }

    /**
     * Chooses between the two ancient gate styles. Pegasus wins if both flags are set.
     */
    private void renderAncient(GateBlockEntity gate, float partial, PoseStack stack,
                               MultiBufferSource buffers, int light) {
        if (gate.pegasus()) {
            renderPegasus(gate, partial, stack, buffers, light);
            return;
        }
        renderUniverse(gate, partial, stack, buffers, light);
    }

    private void renderUniverse(GateBlockEntity gate, float partial, PoseStack stack,
                                MultiBufferSource buffers, int light) {
        if (universeMesh == null) universeMesh = new GateMesh("universe");
        universeMesh.select(lod);
        // Same covered-cell bitmask as in render.
        int cover = gate.appearances().keySet().stream()
                .mapToInt(cell -> 1 << (cell.u() + 4 + cell.v() * 9))
                .reduce(0, (a, b) -> a | b);
        stack.pushPose();
        stack.translate(0.5, 0.0, 0.5);
        stack.mulPose(com.mojang.math.Axis.YP.rotationDegrees(180f -
                gate.getBlockState().getValue(GateBlock.FACING).toYRot()));
        stack.scale(0.0625f, 0.0625f, 0.0625f);

        double ring = gate.ringAngle(partial);
        stack.pushPose();
        stack.translate(0, 58.0f, 0);
        stack.mulPose(com.mojang.math.Axis.ZP.rotationDegrees((float) ring));
        stack.translate(0, -58.0f, 0);
        // Everything drawn below through pose turns with the ring. Every clip call therefore gets
        // the ring angle, lenses and glyphs included.
        PoseStack.Pose pose = stack.last();
        VertexConsumer metal = buffers.getBuffer(RenderType.entityCutoutNoCull(UNIVERSE_TEXTURE));
        for (String group : UNIVERSE_BODY_GROUPS) {
            drawMetal(camouflageClip.clip(universeMesh.groups.get(group), cover, ring, 0, 0),
                    metal, pose, light, 255, UNIVERSE_TEXTURE);
        }

        int mask = gate.litMask(partial);
        // Used as the number of symbols already encoded when asking PegasusDialing which glyphs to
        // light.
        int encoded = Integer.bitCount(mask);
        double fade = gate.lightFade(partial);
        // While a connection is up, every lens is drawn lit regardless of the mask.
        double closing = gate.closingAge(partial);
        // established needs a non-negative connection age and a closing age below 16; a negative
        // closing age also passes. While it holds, fixtureMask has all nine bits set.
        boolean established = gate.connectionAge(partial) >= 0
                && (closing < 0 || closing < 16);
        int fixtureMask = established ? 0b111111111 : mask;
        for (int i = 0; i < 9; i++) {
            if ((fixtureMask & (1 << i)) == 0) {
                // Unlit lenses go through the metal path at grey level 55, so they can use the GPU
                // cache. Lit lenses are drawn later as emissive geometry.
                drawMetal(camouflageClip.clip(universeMesh.groups.get("lens_" + i),
                                cover, ring, 0, 0), metal, pose, light, 55, UNIVERSE_TEXTURE);
            }
        }
        VertexConsumer idleGlyphs =
                buffers.getBuffer(RenderType.entityCutoutNoCull(UNIVERSE_GLYPHS));
        // Every one of the 39 glyphs is drawn by exactly one of the two loops, since they use
        // opposite results of the same encoded test: dim at grey 82 with block light, or emissive
        // and scaled by fade.
        for (int i = 0; i < 39; i++) {
            if (!PegasusDialing.encoded(gate.dialAddress(), i, encoded)) {
                draw(camouflageClip.clip(universeMesh.groups.get("glyph_" + i),
                        cover, ring, 0, 0), idleGlyphs, pose, light, 82);
            }
        }
        VertexConsumer fixtures =
                buffers.getBuffer(RenderType.entityTranslucentEmissive(UNIVERSE_TEXTURE));
        for (int i = 0; i < 9; i++) {
            if ((fixtureMask & (1 << i)) != 0) {
                draw(camouflageClip.clip(universeMesh.groups.get("lens_" + i),
                                cover, ring, 0, 0),
                        fixtures, pose, 15_728_880, (int) (255 * fade));
            }
        }
        VertexConsumer litGlyphs =
                buffers.getBuffer(RenderType.entityTranslucentEmissive(UNIVERSE_GLYPHS));
        for (int i = 0; i < 39; i++) {
            if (PegasusDialing.encoded(gate.dialAddress(), i, encoded)) {
                draw(camouflageClip.clip(universeMesh.groups.get("glyph_" + i),
                                cover, ring, 0, 0),
                        litGlyphs, pose, 15_728_880, (int) (255 * fade));
            }
        }
        // The ring pose is popped before the wormhole, so the wormhole does not rotate with the
        // ring.
        stack.popPose();
        WormholeRenderer.render(gate, partial, stack, buffers);
        stack.popPose();
    }

    private void renderPegasus(GateBlockEntity gate, float partial, PoseStack stack,
                               MultiBufferSource buffers, int light) {
        // Pegasus gates have no rotating ring. Static parts, chevrons, lenses and glass all share
        // the one pose taken below.
        if (pegasusMesh == null) pegasusMesh = new GateMesh("pegasus");
        pegasusMesh.select(lod);
        int cover = gate.appearances().keySet().stream()
                .mapToInt(cell -> 1 << (cell.u() + 4 + cell.v() * 9)).reduce(0, (a, b) -> a | b);
        stack.pushPose();
        stack.translate(0.5, 0.0, 0.5);
        stack.mulPose(com.mojang.math.Axis.YP.rotationDegrees(180f -
                gate.getBlockState().getValue(GateBlock.FACING).toYRot()));
        stack.scale(0.0625f, 0.0625f, 0.0625f);
        PoseStack.Pose pose = stack.last();
        VertexConsumer metal = buffers.getBuffer(RenderType.entityCutoutNoCull(PEGASUS_TEXTURE));
        drawMetal(camouflageClip.clip(pegasusMesh.groups.get("static"), cover, 0, 0, 0),
                metal, pose, light, 255, PEGASUS_TEXTURE);
        for (int i = 0; i < 9; i++) {
            drawMetal(camouflageClip.clip(pegasusMesh.groups.get("chevron_" + i), cover, 0, 0, 0),
                    metal, pose, light, 255, PEGASUS_TEXTURE);
        }
        int mask = gate.litMask(partial);
        int count = Integer.bitCount(mask);
        double fade = gate.lightFade(partial);
        VertexConsumer fixtures = buffers.getBuffer(RenderType.entityTranslucentEmissive(PEGASUS_TEXTURE));
        for (int i = 0; i < 9; i++) {
            // Every lens is emissive with the fixed light value. Lit lenses follow fade, and unlit
            // ones keep a faint grey of 22.
            draw(camouflageClip.clip(pegasusMesh.groups.get("lens_" + i), cover, 0, 0, 0), fixtures,
                    pose, 15_728_880, (mask & (1 << i)) != 0 ? (int) (255 * fade) : 22);
        }
        VertexConsumer stars = buffers.getBuffer(RenderType.eyes(PEGASUS_GLYPHS));
        GateAddress address = gate.dialAddress();
        double elapsed = gate.elapsed(partial);
        // The chase animation runs only while a mechanical dial is running, is not cancelling, and
        // the gate has no closing age. When it is off, brightSlots gets an elapsed time of -1.
        boolean chasing = gate.mechanicalDialing() && gate.running()
                && !gate.cancelling() && gate.closingAge(partial) < 0.0;
        // Slots are held in a long because there are 39 of them, more than an int's 32 bits.
        long brightSlots =
                PegasusDialing.brightSlots(address, count, chasing ? elapsed : -1.0);
        for (int slot = 0; slot < 39; slot++) {
            // Slots that are not bright show their own symbol (slot equals symbol, so the UVs are
            // unshifted) at intensity 0.14.
            if ((brightSlots & (1L << slot)) == 0) drawPegasusGlyph(cover, slot, slot, stars, pose, 0.14);
        }
        // Each encoded symbol is drawn at its target slot, turned by its locked rotation, at 0.82
        // of fade.
        for (int index = 0; index < count; index++) {
            drawPegasusLocked(cover, address.length(), index, address.symbol(index), stars, stack, 0.82 * fade);
        }
        int index = chasing ? PegasusDialing.currentIndex(address, elapsed) : -1;
        // For the symbol being dialed, each slot with positive chase intensity shows that symbol.
        // Once docked, the chase slot instead draws it in its locked place, with the same
        // intensity.
        if (index >= 0) for (int slot = 0; slot < 39; slot++) {
            double intensity = PegasusDialing.chaseIntensity(address, slot, elapsed);
            if (intensity > 0.0) {
                if (PegasusDialing.docked(address, elapsed) && slot == PegasusDialing.chaseSlot(address, elapsed)) {
                    drawPegasusLocked(cover, address.length(), index, address.symbol(index), stars, stack, intensity);
                } else {
                    drawPegasusGlyph(cover, slot, address.symbol(index), stars, pose, intensity);
                }
            }
        }
        VertexConsumer glass = buffers.getBuffer(RenderType.entityTranslucent(PEGASUS_TEXTURE));
        for (int i = 0; i < 9; i++) {
            drawAlpha(camouflageClip.clip(pegasusMesh.groups.get("glass_" + i), cover, 0, 0, 0),
                    glass, pose, light, 136);
        }
        WormholeRenderer.render(gate, partial, stack, buffers);
        stack.popPose();
    }

    /**
     * Turns a glyph about the gate center by the index's locked rotation, then draws it in the
     * index's target slot. It pushes its own pose, so callers pass the stack rather than a pose.
     */
    private void drawPegasusLocked(int cover, int length, int index, int symbol, VertexConsumer out,
                                   PoseStack stack, double intensity) {
        int slot = PegasusDialing.targetSlot(length, index);
        double rotation = PegasusDialing.lockedRotation(length, index);
        stack.pushPose();
        stack.translate(0, 58.0f, 0);
        stack.mulPose(com.mojang.math.Axis.ZP.rotationDegrees((float) rotation));
        stack.translate(0, -58.0f, 0);
        drawPegasusGlyph(cover, slot, symbol, out, stack.last(), intensity, rotation);
        stack.popPose();
    }

    private void drawPegasusGlyph(int cover, int slot, int symbol, VertexConsumer out,
                                  PoseStack.Pose pose, double intensity) {
        drawPegasusGlyph(cover, slot, symbol, out, pose, intensity, 0.0);
    }

    /**
     * The rotation is only handed to clip for the covered-cell test; the geometry itself is turned
     * by the pose.
     */
    private void drawPegasusGlyph(int cover, int slot, int symbol, VertexConsumer out,
                                  PoseStack.Pose pose, double intensity, double rotation) {
        float[] vertices = camouflageClip.clip(
                pegasusMesh.groups.get("glyph_" + slot), cover, rotation, 0, 0);
        if (vertices == null) return;
        // Shift the slot's UVs to the requested symbol's cell in the 8x5 glyph atlas.
        float du = (symbol % 8 - slot % 8) * 0.125f;
        // The atlas has 8 columns of width 0.125 and 5 rows of height 0.2. For example, slot 10
        // (column 2, row 1) showing symbol 3 (column 3, row 0) gives du = 0.125 and dv = -0.2.
        float dv = (symbol / 8 - slot / 8) * 0.2f;
        // Intensity is clamped to 0..1 and used as the grey level. Alpha stays at 255, and the
        // light is fixed, so glyphs ignore block light.
        int color = (int) (255 * Math.max(0.0, Math.min(1.0, intensity)));
        for (int i = 0; i < vertices.length; i += 8) {
            out.addVertex(pose, vertices[i], vertices[i + 1], vertices[i + 2])
                    .setColor(color, color, color, 255)
                    .setUv(vertices[i + 3] + du, vertices[i + 4] + dv).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(15_728_880)
                    .setNormal(pose, vertices[i + 5], vertices[i + 6], vertices[i + 7]);
        }
    }

    /**
     * Vertex arrays hold 8 floats per vertex: position xyz, UV, then normal xyz. A null array from
     * clip draws nothing. The color is white, and only alpha varies.
     */
    private static void drawAlpha(float[] vertices, VertexConsumer out,
                                  PoseStack.Pose pose, int light, int alpha) {
        if (vertices == null) return;
        for (int i = 0; i < vertices.length; i += 8) {
            out.addVertex(pose, vertices[i], vertices[i + 1], vertices[i + 2])
                    .setColor(255, 255, 255, alpha)
                    .setUv(vertices[i + 3], vertices[i + 4]).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light).setNormal(pose, vertices[i + 5], vertices[i + 6], vertices[i + 7]);
        }
    }

    /**
     * Same vertex layout as drawAlpha, with color used as an opaque grey level.
     */
    private static void draw(float[] vertices, VertexConsumer out, PoseStack.Pose pose,
                             int light, int color) {
        if (vertices == null) return;
        for (int i = 0; i < vertices.length; i += 8) {
            out.addVertex(pose, vertices[i], vertices[i + 1], vertices[i + 2])
                    .setColor(color, color, color, 255)
                    .setUv(vertices[i + 3], vertices[i + 4]).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light).setNormal(pose, vertices[i + 5], vertices[i + 6], vertices[i + 7]);
        }
    }

    /**
     * Tries the GPU cache first when gpuGeometry allows it. When the cache returns false, the same
     * vertices are written to the buffer instead.
     */
    private void drawMetal(float[] vertices, VertexConsumer out, PoseStack.Pose pose,
                           int light, int color, ResourceLocation texture) {
        if (!gpuGeometry || !GateGpuCache.draw(vertices, texture, pose, light, color, color, color)) {
            draw(vertices, out, pose, light, color);
        }
    }

    /**
     * Same fallback as drawMetal, always keyed to the hammer texture and using a per-channel tint.
     */
    private void drawMetalTint(float[] vertices, VertexConsumer out, PoseStack.Pose pose,
                               int light, int red, int green, int blue) {
        if (!gpuGeometry || !GateGpuCache.draw(vertices, HAMMER_TEXTURE, pose, light, red, green, blue)) {
            drawTint(vertices, out, pose, light, red, green, blue);
        }
    }

    private static void drawTint(float[] vertices, VertexConsumer out, PoseStack.Pose pose,
                                 int light, int red, int green, int blue) {
        if (vertices == null) return;
        for (int i = 0; i < vertices.length; i += 8) {
            out.addVertex(pose, vertices[i], vertices[i + 1], vertices[i + 2])
                    .setColor(red, green, blue, 255)
                    .setUv(vertices[i + 3], vertices[i + 4]).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light).setNormal(pose, vertices[i + 5], vertices[i + 6], vertices[i + 7]);
        }
    }

    /**
     * Lets the gate be considered even when its own block is off screen; the decision is left to
     * shouldRender.
     */
    @Override
    public boolean shouldRenderOffScreen(GateBlockEntity gate) {
        return true;
    }

    @Override
    public boolean shouldRender(GateBlockEntity gate, Vec3 camera) {
        AABB bounds = getRenderBoundingBox(gate);
        // Per-axis gap from the camera to the nearest face of the bounds, 0 when inside on that
        // axis. For example, bounds 0..5 and a camera at 10 give dx = 5.
        double dx = Math.max(bounds.minX - camera.x, Math.max(0, camera.x - bounds.maxX));
        double dy = Math.max(bounds.minY - camera.y, Math.max(0, camera.y - bounds.maxY));
        double dz = Math.max(bounds.minZ - camera.z, Math.max(0, camera.z - bounds.maxZ));
        // Compared as squares against getViewDistance squared, 128 * 128 = 16384, to avoid a
        // square root.
        if (dx * dx + dy * dy + dz * dz >= getViewDistance() * (double) getViewDistance()) return false;
        // Gates on a ship skip the frustum test, because the ship may move them away from their
        // block bounds.
        if (SableRingSpace.ship(gate.getLevel(), gate.getBlockPos()) != null) return true;
        Frustum frustum = Minecraft.getInstance().levelRenderer.getFrustum();
        return frustum == null || frustum.isVisible(bounds);
    }

    public int getViewDistance() {
        return 128;
    }

    @Override
    public AABB getRenderBoundingBox(GateBlockEntity gate) {
        // The age is sampled at partial 0. The bounds are built in their active form only while
        // the age is in the range 0 to below 82.
        double age = gate.connectionAge(0f);
        return GateVisibility.bounds(gate.getBlockPos(), gate.getBlockState().getValue(GateBlock.FACING),
                age >= 0 && age < 82);
    }
}
