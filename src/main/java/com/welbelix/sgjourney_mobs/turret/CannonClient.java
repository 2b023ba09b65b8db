/*
 * Client-side wiring for cannons. The outer class registers renderers on the mod bus, giving the
 * seat a renderer that draws nothing. Input listens on the game bus and, while the player rides a
 * CannonSeat, turns a held attack key into fire requests and cancels the normal attack, use and
 * pick actions.
 */
package com.welbelix.sgjourney_mobs.turret;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CannonClient {
    @SubscribeEvent public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(TurretRegistration.DEVICE, HeavyStaffCannonRenderer::new);
        event.registerEntityRenderer(TurretRegistration.SEAT, NoopRenderer::new);
        event.registerEntityRenderer(TurretRegistration.BOLT, CannonBoltRenderer::new);
    }

    @EventBusSubscriber(modid = "sgjourney_mobs", value = Dist.CLIENT)
    public static final class Input {
        /**
         * Counts every client tick, seated or not, so the first shot's timing depends on the
         * current parity; at 20 ticks per second this asks for about ten shots a second. After
         * overflow to negative values, Java's remainder is 0 or −1, so only even counts still
         * fire.
         */
        private static int ticks;
        @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
            Minecraft mc = Minecraft.getInstance(); ticks++;
            if (mc.player == null || mc.screen != null
                || !(mc.player.getVehicle() instanceof CannonSeat seat)) return;
            // Request a shot every other client tick while attack is held.
            if (mc.options.keyAttack.isDown() && ticks % 2 == 0)
                PacketDistributor.sendToServer(new CannonNetwork.Fire(seat.getId()));
        }

        /** Suppresses attack, use and pick interactions while seated in a cannon. */
        @SubscribeEvent public static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null && mc.player.getVehicle() instanceof CannonSeat) {
                event.setCanceled(true);
                // Also stops the hand swing animation that would otherwise play.
                event.setSwingHand(false);
            }
        }
    }
}
