/*
 * Shows the client which blocks are missing or blocked for a supergate formation, as outlined
 * boxes. During client setup, receive is registered as the payload handler. It stores a non-empty
 * preview for the current dimension; tick counts it down and drops it early when the level changes
 * or the controller block stops being an unformed core. render draws both position lists every
 * frame, and the three static fields are always set or cleared together.
 */
package com.welbelix.wayfarer.client;

import com.welbelix.wayfarer.OriSupergate;
import com.welbelix.wayfarer.OriSupergateBlock;
import com.welbelix.wayfarer.SupergateFormationPreviewPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", value = Dist.CLIENT)
public final class SupergateFormationPreviewRenderer {
    /**
     * 600 ticks is 30 seconds at the standard 20 ticks per second.
     */
    private static final int PREVIEW_TICKS = 600;

    private static SupergateFormationPreviewPayload preview;
    private static ClientLevel previewLevel;
    /**
     * Counts down each client tick and also drives the fade-out in render.
     */
    private static int ticksRemaining;

    private SupergateFormationPreviewRenderer() {}

    @EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            // enqueueWork defers the registration to the main client thread.
            event.enqueueWork(() -> SupergateFormationPreviewPayload.setClientHandler(SupergateFormationPreviewRenderer::receive));
        }
    }

    private static void receive(SupergateFormationPreviewPayload next) {
        ClientLevel level = Minecraft.getInstance().level;
        // Payloads for a dimension other than the one the player is in are ignored.
        if (level == null || !level.dimension().location().equals(next.dimension())) return;
        // A payload with both lists empty removes any preview still showing.
        if (next.missing().isEmpty() && next.blocked().isEmpty()) {
            clear();
            return;
        }
        // A new payload replaces the old one and restarts the full timer.
        preview = next;
        previewLevel = level;
        ticksRemaining = PREVIEW_TICKS;
    }

    private static void clear() {
        preview = null;
        previewLevel = null;
        ticksRemaining = 0;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (preview == null) return;
        // The identity comparison catches dimension changes and reconnects, since either yields a
        // different level object.
        if (Minecraft.getInstance().level != previewLevel || --ticksRemaining <= 0) {
            clear();
            return;
        }
        // The controller check is skipped while its chunk is unloaded, so the preview then just
        // runs out its timer.
        if (previewLevel.hasChunkAt(preview.controller())) {
            BlockState core = previewLevel.getBlockState(preview.controller());
            // Testing the block first keeps getValue from being asked for FORMED on a state that
            // may lack that property.
            if (!core.is(OriSupergate.CORE) || Boolean.TRUE.equals(core.getValue(OriSupergateBlock.FORMED))) clear();
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Drawing at this stage puts the outlines after translucent blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || preview == null) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != previewLevel) return;
        Vec3 camera = event.getCamera().getPosition();
        var buffers = minecraft.renderBuffers().bufferSource();
        RenderType type = RenderType.lines();
        VertexConsumer lines = buffers.getBuffer(type);
        // Alpha stays 1 until the last 20 ticks, then fades linearly; at 10 ticks left it is 0.5.
        float alpha = Math.min(1f, ticksRemaining / 20f);
        // Missing positions are drawn red (1, .15, .18), blocked ones orange (1, .64, .12).
        draw(event.getPoseStack(), lines, camera, preview.missing(), .15f, .18f, alpha);
        draw(event.getPoseStack(), lines, camera, preview.blocked(), .64f, .12f, alpha);
        // Flushing just this render type submits the lines drawn this frame.
        buffers.endBatch(type);
    }

    private static void draw(PoseStack poseStack, VertexConsumer lines, Vec3 camera,
                             List<BlockPos> positions, float green, float blue, float alpha) {
        for (BlockPos pos : positions) {
            // Inflating by .06 puts the outline slightly outside the block faces, and subtracting
            // the camera position makes the box camera-relative for the pose stack.
            AABB box = new AABB(pos).inflate(.06).move(-camera.x, -camera.y, -camera.z);
            LevelRenderer.renderLineBox(poseStack, lines, box, 1f, green, blue, alpha);
        }
    }
}
