/*
 * Plays a short client-side apparition. trigger starts a 0.75-second effect and plays a sound, the
 * tick handler clears the effect once it expires or the player or level changes, and the GUI
 * render handler draws four fading figures along the bottom edges of the screen while the effect
 * is live. The three handlers share the static started timestamp and effectLevel. effectLevel is
 * reset to null when the tick handler ends an effect, and tying the effect to a level stops it
 * carrying into another world.
 */
package com.welbelix.sgjourney_mobs.gamekeeper;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class GamekeeperApparitionOverlay {
    private static final ResourceLocation FIGURE = ResourceLocation.fromNamespaceAndPath(
            "sgjourney_mobs",
            "textures/gui/gamekeeper_apparition.png"
    );
    /**
     * 0.75 seconds in nanoseconds; render repeats this as the 0.75F seconds literal, so both must
     * change together.
     */
    private static final long DURATION_NS = 750_000_000L;

    /**
     * System.nanoTime of the last accepted trigger; only meaningful while effectLevel is non-null.
     */
    private static long started;
    private static ClientLevel effectLevel;

    private GamekeeperApparitionOverlay() {
    }

    public static void trigger() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            return;
        }

        long now = System.nanoTime();
        // A repeat trigger in the same level while an effect is running is ignored, so the sound
        // neither restarts nor stacks; a different level always restarts it.
        if (effectLevel == minecraft.level && now - started < DURATION_NS) {
            return;
        }

        effectLevel = minecraft.level;
        started = now;
        minecraft.player.playSound(SoundEvents.ILLUSIONER_MIRROR_MOVE, 0.25F, 0.65F);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Runs after each client tick and clears the state once the player is gone, the level
        // changed or the duration elapsed, so render sees null and skips.
        if (minecraft.player == null || minecraft.level != effectLevel || System.nanoTime() - started >= DURATION_NS) {
            effectLevel = null;
            started = 0L;
        }
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (effectLevel == null || minecraft.level != effectLevel || minecraft.player == null) {
            return;
        }

        float age = (System.nanoTime() - started) / 1_000_000_000F;
        // Skips drawing while a screen is open or the HUD is hidden, without ending the effect; a
        // negative age guards against a timestamp ahead of now.
        if (age < 0 || age >= 0.75F || minecraft.screen != null || minecraft.options.hideGui) {
            return;
        }

        // Fades in over 0.08 s, holds full opacity until 0.30 s, then fades linearly to zero at
        // 0.75 s; age 0.04 gives 0.5, and age 0.525 gives (0.75 - 0.525) / 0.45 = 0.5.
        float opacity = age < 0.08F ? age / 0.08F : age < 0.30F ? 1F : (0.75F - age) / 0.45F;
        GuiGraphics graphics = event.getGuiGraphics();
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        // Near figures are half the GUI height wide, capped at a quarter of its width; a 480x270
        // GUI gives min(135, 120) = 120. Far figures use 35% and a fifth: min(round(94.5) = 95,
        // 96) = 95.
        int nearWidth = Math.max(1, Math.min(Math.round(height * 0.50F), width / 4));
        int farWidth = Math.max(1, Math.min(Math.round(height * 0.35F), width / 5));

        graphics.pose().pushPose();
        // The z offset of 400 keeps the figures in front of GUI content drawn at lower depth.
        graphics.pose().translate(0F, 0F, 400F);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The finally block resets the tint, disables blending and pops the pose even if a draw
        // throws, so later GUI rendering is not left translucent or offset.
        try {
            // Far figures sit inset 10% of the width from each side at 58% of the opacity; near
            // ones hang an eighth of their width off each edge at 88%.
            draw(graphics, Math.round(width * 0.10F), height, farWidth, opacity * 0.58F);
            draw(graphics, width - Math.round(width * 0.10F) - farWidth, height, farWidth, opacity * 0.58F);
            draw(graphics, -nearWidth / 8, height, nearWidth, opacity * 0.88F);
            draw(graphics, width - nearWidth + nearWidth / 8, height, nearWidth, opacity * 0.88F);
        } finally {
            graphics.setColor(1F, 1F, 1F, 1F);
            RenderSystem.disableBlend();
            graphics.pose().popPose();
        }
    }

    private static void draw(GuiGraphics graphics, int x, int bottom, int width, float alpha) {
        // Height is 1.5 times width, the 1024x1536 texture's aspect ratio, and the figure stands
        // on the bottom coordinate.
        int height = Math.max(1, width * 3 / 2);
        graphics.setColor(1F, 1F, 1F, alpha);
        graphics.blit(FIGURE, x, bottom - height, width, height, 0.0F, 0.0F, 1024, 1536, 1024, 1536);
    }
}
