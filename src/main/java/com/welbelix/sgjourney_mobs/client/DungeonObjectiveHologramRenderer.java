/*
 * Draws pulsing red wireframe holograms at positions listed in the current objectives packet,
 * outlining a block that is required there but not yet present. A hologram is skipped unless it is
 * in the player's current dimension, within 128 blocks of the camera, names a registered block,
 * and that block is absent at its position. Game time plus the partial tick drives one pulse and
 * one bob value per frame, so all holograms animate in step. Each hologram gets three things: the
 * default shape of its block, a slightly larger enclosing cube, and a thin scan slab that climbs
 * through the block and wraps.
 */
package com.welbelix.sgjourney_mobs.client;

import com.welbelix.sgjourney_mobs.network.ClientboundDungeonObjectivesPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class DungeonObjectiveHologramRenderer {
    /**
     * The limit is kept squared so it can be compared with distanceToSqr without a square root; it
     * equals 128 blocks.
     */
    private static final double MAX_RENDER_DISTANCE_SQUARED = 128.0D * 128.0D;

    private DungeonObjectiveHologramRenderer() {
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null || minecraft.options.hideGui) {
            return;
        }
        ClientboundDungeonObjectivesPacket packet = DungeonObjectiveClientState.current();
        if (!packet.visible() || packet.holograms().isEmpty()) {
            return;
        }
        Camera camera = event.getCamera();
        Vec3 cameraPos = camera.getPosition();
        PoseStack stack = event.getPoseStack();
        VertexConsumer lines = minecraft.renderBuffers().bufferSource().getBuffer(RenderType.lines());
        // Adding the partial tick keeps the animation smooth between the 20 game ticks per second.
        double time = (double) minecraft.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // The sine is shifted and halved so pulse runs from 0 to 1, with a period of about 39
        // ticks (2π / 0.16).
        float pulse = (float) ((Math.sin(time * 0.16D) + 1.0D) * 0.5D);
        // The bob moves every hologram up and down by at most 0.035 blocks.
        double bob = Math.sin(time * 0.10D) * 0.035D;
        stack.pushPose();
        stack.translate(-cameraPos.x, -cameraPos.y, -cameraPos.z);
        for (ClientboundDungeonObjectivesPacket.Hologram hologram : packet.holograms()) {
            // The hologram's dimension is compared as the string form of the level's dimension id,
            // so an entry whose text differs from that form is never drawn.
            if (!minecraft.level.dimension().location().toString().equals(hologram.dimension())) {
                continue;
            }
            BlockPos pos = BlockPos.of(hologram.packedPos());
            if (cameraPos.distanceToSqr(Vec3.atCenterOf(pos)) > MAX_RENDER_DISTANCE_SQUARED) {
                continue;
            }
            // tryParse gives null for a malformed id, and an unregistered id gives an empty
            // optional; both cases skip the hologram.
            ResourceLocation id = ResourceLocation.tryParse(hologram.blockId());
            Block block = id == null ? null : BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
            if (block == null) {
                continue;
            }
            BlockState required = block.defaultBlockState();
            // The hologram disappears as soon as the level holds any state of the required block,
            // not only its default state.
            if (minecraft.level.getBlockState(pos).is(block)) {
                continue;
            }
            VoxelShape shape = required.getShape(minecraft.level, pos, CollisionContext.empty());
            // Blocks with an empty shape fall back to a cube inset 1 pixel on every side
            // (Block.box uses 0 to 16 pixel units), so something is still visible.
            if (shape.isEmpty()) {
                shape = Block.box(1.0D, 1.0D, 1.0D, 15.0D, 15.0D, 15.0D);
            }
            float red = 1.0F;
            // With the pulse, green ranges from 0.22 to 0.60 and alpha from 0.58 to 0.90.
            float green = 0.22F + pulse * 0.38F;
            float alpha = 0.58F + pulse * 0.32F;
            for (AABB part : shape.toAabbs()) {
                // Shape boxes are block-local (0 to 1), so each is moved to the block's world
                // corner plus the bob.
                AABB worldPart = part.move(pos.getX(), pos.getY() + bob, pos.getZ());
                LevelRenderer.renderLineBox(stack, lines, worldPart, red, green, 0.03F, alpha);
            }
            // The cube is inflated by 0.008 so its lines sit just outside a full-cube shape
            // outline instead of overlapping it.
            LevelRenderer.renderLineBox(stack,
                    lines,
                    new AABB(pos).inflate(0.008D).move(0.0D, bob, 0.0D),
                    1.0F,
                    0.18F + pulse * 0.22F,
                    0.02F,
                    0.22F + pulse * 0.14F);
            // The offset (time * 0.025) % 0.82 climbs from 0 to 0.82 every 32.8 ticks; adding 0.09
            // sweeps the slab from 0.09 to 0.91 above the base. At time 40 it is 1.0 % 0.82 + 0.09
            // = 0.27, plus the bob.
            double scanY = pos.getY() + bob + ((time * 0.025D) % 0.82D) + 0.09D;
            LevelRenderer.renderLineBox(stack,
                    lines,
                    new AABB(pos.getX() + 0.06D, scanY, pos.getZ() + 0.06D, pos.getX() + 0.94D, scanY + 0.018D,
                            pos.getZ() + 0.94D),
                    1.0F,
                    0.62F,
                    0.08F,
                    0.52F);
        }
        stack.popPose();
    }
}
