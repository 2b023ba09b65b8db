/*
 * Client-only phasing hooks. A toggle key is registered, and each press becomes a Toggle packet
 * sent to the server. While PhaseRuntime reports the player as active, the in-block screen overlay
 * is suppressed. The nested Registration class listens on the mod bus for key registration, and
 * the outer handlers run on the game bus.
 */
package com.welbelix.sgjourney_mobs.phase;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderBlockScreenEffectEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(value = Dist.CLIENT, modid = "sgjourney_mobs")
public final class PhaseClient {
    public static final KeyMapping TOGGLE =
        new KeyMapping("key.sgjourney_mobs.phase_toggle", 80, "key.categories.sgjourney_mobs.phase");

    @EventBusSubscriber(value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD, modid = "sgjourney_mobs")
    public static final class Registration {
        @SubscribeEvent public static void keys(RegisterKeyMappingsEvent e) { e.register(TOGGLE); }
    }

    @SubscribeEvent public static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // The loop drains every queued click. Each click sends one packet when a player exists and
        // no screen is open; clicks made while a screen is open are consumed and dropped.
        while (TOGGLE.consumeClick()) if (mc.player != null && mc.screen == null)
            PacketDistributor.sendToServer(new PhaseNetwork.Toggle(), new CustomPacketPayload[0]);
    }
    @SubscribeEvent public static void overlay(RenderBlockScreenEffectEvent e) {
        // Only the BLOCK overlay is cancelled, so the other overlay types still render while
        // phased.
        if (e.getOverlayType() == RenderBlockScreenEffectEvent.OverlayType.BLOCK && PhaseRuntime.active(e.getPlayer()))
            e.setCanceled(true);
    }
}
