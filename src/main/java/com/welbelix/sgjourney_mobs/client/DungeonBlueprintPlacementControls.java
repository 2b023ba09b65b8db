/*
 * Client handlers drive keyboard control of two previews: the dungeon blueprint placement and,
 * when no blueprint preview exists, the construction preview. On each tick, a preview whose
 * context is no longer valid is cancelled. With no screen open, CANCEL drops the preview, RETURN
 * reopens its placement screen, and holding left Alt opens its free-flow cursor screen.
 * Separately, while a valid construction preview exists and no screen is open, use-item presses
 * are swallowed.
 */
package com.welbelix.sgjourney_mobs.client;

import com.welbelix.sgjourney_mobs.client.screen.AsgardConstructionFreeFlowCursorScreen;
import com.welbelix.sgjourney_mobs.client.screen.AsgardConstructionPlacementScreen;
import com.welbelix.sgjourney_mobs.client.screen.DungeonBlueprintFreeFlowCursorScreen;
import com.welbelix.sgjourney_mobs.client.screen.DungeonBlueprintPlacementScreen;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;

import org.lwjgl.glfw.GLFW;

/**
 * These handlers listen on the GAME bus for runtime input and tick events, unlike the key
 * registration, which uses the MOD bus.
 */
@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class DungeonBlueprintPlacementControls {
    private DungeonBlueprintPlacementControls() {
    }

    @SubscribeEvent
    public static void onInteractionKeyMapping(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen != null) {
            return;
        }
        if (ConstructionPreviewClient.current() == null) {
            return;
        }
        if (!ConstructionPreviewClient.contextValid()) {
            return;
        }
        // This suppresses the arm swing and cancels the item use, so right-clicking does nothing
        // while the preview is up.
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // The blueprint preview takes priority; the construction preview is handled only when no
        // blueprint preview exists.
        if (DungeonBlueprintPlacementClient.current() == null) {
            handleConstructionStone(minecraft);
            return;
        }
        // Validity is checked before the screen test, so a stale preview is cancelled even while a
        // screen is open.
        if (!DungeonBlueprintPlacementClient.placementContextIsValid()) {
            DungeonBlueprintPlacementClient.cancel();
            return;
        }
        // While a screen is open, no clicks are consumed, so presses stay queued until it closes.
        if (minecraft.screen != null) {
            return;
        }
        // consumeClick takes one queued press per call. CANCEL is checked first, so a tick with
        // both keys queued cancels the preview and leaves RETURN queued.
        if (DungeonBlueprintPlacementKeys.CANCEL.consumeClick()) {
            DungeonBlueprintPlacementClient.cancel();
            return;
        }
        if (DungeonBlueprintPlacementKeys.RETURN.consumeClick()) {
            minecraft.setScreen(new DungeonBlueprintPlacementScreen());
            return;
        }
        long window = minecraft.getWindow().getWindow();
        // This polls the raw left Alt state rather than a key mapping, so Alt cannot be rebound.
        // Opening the screen makes minecraft.screen non-null, so the next tick does not reopen it.
        if (InputConstants.isKeyDown(window, GLFW.GLFW_KEY_LEFT_ALT)) {
            minecraft.setScreen(new DungeonBlueprintFreeFlowCursorScreen());
        }
    }

    /**
     * Follows the same order as the blueprint branch of onClientTick, but uses the construction
     * preview and its screens.
     */
    private static void handleConstructionStone(Minecraft minecraft) {
        if (ConstructionPreviewClient.current() == null) {
            // Draining happens only when neither preview is active.
            drainClicks();
            return;
        }
        if (!ConstructionPreviewClient.contextValid()) {
            ConstructionPreviewClient.cancel();
            return;
        }
        if (minecraft.screen != null) {
            return;
        }
        if (DungeonBlueprintPlacementKeys.CANCEL.consumeClick()) {
            ConstructionPreviewClient.cancel();
            return;
        }
        if (DungeonBlueprintPlacementKeys.RETURN.consumeClick()) {
            minecraft.setScreen(new AsgardConstructionPlacementScreen());
            return;
        }
        long window = minecraft.getWindow().getWindow();
        if (InputConstants.isKeyDown(window, GLFW.GLFW_KEY_LEFT_ALT)) {
            minecraft.setScreen(new AsgardConstructionFreeFlowCursorScreen());
        }
    }

    // Discards clicks queued while no preview is active so they don't fire later.
    private static void drainClicks() {
        while (DungeonBlueprintPlacementKeys.RETURN.consumeClick()) {
        }
        while (DungeonBlueprintPlacementKeys.CANCEL.consumeClick()) {
        }
    }
}
