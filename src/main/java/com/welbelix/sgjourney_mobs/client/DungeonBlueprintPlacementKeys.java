/*
 * Declares the blueprint tablet's return and cancel key mappings and registers them with the game.
 * The controls code reads these fields directly.
 */
package com.welbelix.sgjourney_mobs.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DungeonBlueprintPlacementKeys {
    private static final String CATEGORY = "key.categories.sgjourney_mobs.blueprint_tablet";

    /**
     * Default keys are P and X; players can rebind them.
     */
    public static final KeyMapping RETURN = key("return_to_controls", GLFW.GLFW_KEY_P);
    public static final KeyMapping CANCEL = key("cancel", GLFW.GLFW_KEY_X);

    private DungeonBlueprintPlacementKeys() {
    }

    /**
     * For example, "cancel" becomes the translation key
     * "key.sgjourney_mobs.blueprint_tablet.cancel".
     */
    private static KeyMapping key(String name, int key) {
        return new KeyMapping(
                "key.sgjourney_mobs.blueprint_tablet." + name,
                InputConstants.Type.KEYSYM,
                key,
                CATEGORY);
    }

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(RETURN);
        event.register(CANCEL);
    }
}
