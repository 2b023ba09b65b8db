/*
 * Shows a timed in-world and on-screen highlight of the gate that a server reply marks as selected
 * for a puddle jumper DHD. receive is registered as the reply handler during client setup. It
 * stores the reply on the open menu and arms a 240-tick countdown kept in static fields. tick
 * counts that down and drops the selection when it expires or the dimension changes, and logout
 * clears everything. While the countdown runs, render draws two rings and a block outline around
 * the selected gate, and hud prints its name and coordinates in the top-left corner; nothing shows
 * until receive finds a matching entry.
 */
package com.welbelix.wayfarer.client;

import com.welbelix.wayfarer.DhdMenu;
import com.welbelix.wayfarer.GatePickerPayload;
import com.welbelix.wayfarer.core.DhdStyle;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", value = Dist.CLIENT)
public final class ClientGateHighlight
{
    /**
     * Gate entry being highlighted; null means render and hud draw nothing.
     */
    private static GatePickerPayload.Entry selected;
    /**
     * Dimension the selection belongs to; tick and render compare the current level against it, so
     * the highlight never appears in another dimension.
     */
    private static ResourceLocation dimension;
    /**
     * Ticks left to show the highlight; render also derives the fade-out alpha from it.
     */
    private static int remaining;

    @EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup
    {
        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event)
        {
            // enqueueWork defers the registration to the main thread instead of running it during
            // parallel setup.
            event.enqueueWork(() ->
            {
                GatePickerPayload.clientReply(ClientGateHighlight::receive);
            });
        }
    }

    private static void receive(GatePickerPayload.Reply reply)
    {
        Minecraft mc = Minecraft.getInstance();

        // Replies for another dimension, or arriving with no player or level, are dropped without
        // touching any state.
        if (mc.player == null || mc.level == null || !mc.level.dimension().location().equals(reply.dimension()))
            return;

        // The reply must belong to the menu the player still has open, matched by container id,
        // and only the puddle jumper style uses the picker; a reply for a closed or replaced menu
        // is ignored.
        if (!(mc.player.containerMenu instanceof DhdMenu menu)
                || menu.containerId != reply.menu()
                || menu.style != DhdStyle.PUDDLE_JUMPER)
            return;

        // The full gate list is kept on the menu even when none of its entries matches the
        // selected position.
        menu.gateChoices = reply;

        selected = null;

        // The first entry whose position equals the selected position wins; if none matches,
        // selected stays null.
        for (GatePickerPayload.Entry g : reply.gates())
        {
            if (g.position().equals(reply.selected()))
            {
                selected = g;
                break;
            }
        }

        dimension = reply.dimension();
        // 240 ticks is about twelve seconds at 20 ticks per second; with no match the timer is
        // zero, so nothing is drawn.
        remaining = selected == null ? 0 : 240;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event)
    {
        Minecraft mc = Minecraft.getInstance();

        // Counts down and stops at zero; reaching zero clears the selection below.
        if (remaining > 0) remaining--;

        // Also clears when the level unloads or the player changes dimension, so returning to the
        // original dimension later does not bring the highlight back.
        if (mc.level == null || !mc.level.dimension().location().equals(dimension) || remaining <= 0)
            selected = null;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event)
    {
        selected = null;
        dimension = null;
        remaining = 0;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event)
    {
        // Drawing happens only at the after-translucent-blocks stage, so the lines are emitted
        // once per frame rather than at every stage event.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || selected == null || remaining <= 0)
            return;

        Minecraft mc = Minecraft.getInstance();

        if (mc.level == null || !mc.level.dimension().location().equals(dimension))
            return;

        PoseStack stack = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();

        stack.pushPose();

        // Lines go into the shared buffer source; every position below is made camera-relative by
        // subtracting the camera position.
        VertexConsumer out = mc.renderBuffers().bufferSource().getBuffer(RenderType.lines());

        // Draw the ring in the gate's vertical plane, pushed slightly toward the camera's side.
        Direction side = selected.facing().getClockWise();
        double radius = selected.radius();
        Direction front = selected.facing();
        Vec3 facing = new Vec3(front.getStepX(), 0.0, front.getStepZ());
        // sign is +1 when the camera is on the side the gate faces and -1 behind it, so the ring
        // is pushed toward the viewer by at least 0.55 blocks: radius 5 gives max(0.55, 0.2) =
        // 0.55, and radius 20 gives 0.8.
        double sign = camera.subtract(selected.center()).dot(facing) >= 0.0 ? 1.0 : -1.0;
        Vec3 highlightCenter = selected.center().add(facing.scale(sign * Math.max(0.55, radius * 0.04)));

        // Opacity stays full until the last 30 ticks and then fades linearly; remaining 15 gives
        // alpha 0.5.
        float alpha = Math.min(1.0F, remaining / 30.0F);

        // Draws two concentric rings, the second 0.12 blocks wider, each built from 96 straight
        // segments of 3.75 degrees.
        for (double extra : new double[] { 0.0, 0.12 })
        {
            for (int i = 0; i < 96; i++)
            {
                double startAngle = Math.PI * 2.0 * i / 96.0;
                double endAngle = Math.PI * 2.0 * (i + 1) / 96.0;

                Vec3 from = point(highlightCenter, side, radius + extra, startAngle).subtract(camera);
                Vec3 to = point(highlightCenter, side, radius + extra, endAngle).subtract(camera);

                // The lines render type takes the segment direction as the vertex normal, so both
                // endpoints share it.
                Vec3 normal = to.subtract(from).normalize();

                out.addVertex(stack.last(), (float) from.x, (float) from.y, (float) from.z)
                        .setColor(0.15F, 1.0F, 1.0F, alpha)
                        .setNormal(stack.last(), (float) normal.x, (float) normal.y, (float) normal.z);

                out.addVertex(stack.last(), (float) to.x, (float) to.y, (float) to.z)
                        .setColor(0.15F, 1.0F, 1.0F, alpha)
                        .setNormal(stack.last(), (float) normal.x, (float) normal.y, (float) normal.z);
            }
        }

        // Outlines the selected block position, grown by 0.08 on each side and shifted into
        // camera-relative space like the ring.
        LevelRenderer.renderLineBox(
                stack,
                out,
                new AABB(selected.position())
                        .inflate(0.08)
                        .move(-camera.x, -camera.y, -camera.z),
                0.15F,
                1.0F,
                1.0F,
                alpha
        );

        stack.popPose();
    }

    /**
     * Maps an angle to a point on a vertical circle: angle 0 is straight above the center, PI/2
     * lies radius along side, and PI is straight below; for example, radius 4 at PI/2 gives the
     * center plus 4 times side's step.
     */
    private static Vec3 point(Vec3 center, Direction side, double radius, double angle)
    {
        double horizontal = Math.sin(angle) * radius;

        return center.add(
                side.getStepX() * horizontal,
                Math.cos(angle) * radius,
                side.getStepZ() * horizontal
        );
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event)
    {
        Minecraft mc = Minecraft.getInstance();

        // The text is hidden while any screen is open or while the player has hidden the GUI.
        if (selected == null || remaining <= 0 || mc.screen != null || mc.options.hideGui)
            return;

        BlockPos p = selected.position();

        // selected.name() is treated as a translation key.
        String text = "Selected: " + Component.translatable(selected.name()).getString()
                + "  [" + p.getX() + ", " + p.getY() + ", " + p.getZ() + "]";

        GuiGraphics g = event.getGuiGraphics();
        int x = 8;
        int y = 8;

        // Dark translucent backdrop sized to the text width plus 3 pixels of padding on each side;
        // both colors are ARGB.
        g.fill(x - 3, y - 3, x + mc.font.width(text) + 3, y + 12, 0xB0112028);
        g.drawString(mc.font, text, x, y, 0xFF73F4F4, false);
    }

    private ClientGateHighlight()
    {
    }
}
