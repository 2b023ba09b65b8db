/*
 * Adds a "Leave Dungeon Run" button to the pause menu, but only while the player is in the
 * sgjourney_mobs:dungeon_instances dimension. Clicking it sends ServerboundAbandonDungeonRunPacket
 * and closes the pause screen; what leaving involves is up to the server's handling of that
 * packet.
 */
package com.welbelix.sgjourney_mobs.client;

import com.welbelix.sgjourney_mobs.network.ServerboundAbandonDungeonRunPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "sgjourney_mobs", value = Dist.CLIENT)
public final class DungeonPauseLeaveButtonEvents {
    private DungeonPauseLeaveButtonEvents() {
    }

    @SubscribeEvent
    public static void addLeaveButton(ScreenEvent.Init.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // This runs after every screen init, including re-inits on resize, so the button is added
        // again each time the pause screen is rebuilt.
        if (!(event.getScreen() instanceof PauseScreen) || minecraft.player == null) {
            return;
        }
        if (!minecraft.player.level().dimension().location()
                .equals(ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "dungeon_instances"))) {
            return;
        }
        event.addListener(Button.builder(Component.literal("Leave Dungeon Run"), button -> {
                    PacketDistributor.sendToServer(new ServerboundAbandonDungeonRunPacket());
                    // Closing the pause screen returns the player to the game while the server
                    // processes the packet.
                    event.getScreen().onClose();
                })
                .bounds(event.getScreen().width - 130, event.getScreen().height - 28, 120, 20)
                .build());
    }
}
