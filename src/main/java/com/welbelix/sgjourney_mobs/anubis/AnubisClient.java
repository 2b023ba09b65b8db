/*
 * Registers the Anubis renderer on the client only, when the mod event bus fires renderer
 * registration.
 */
package com.welbelix.sgjourney_mobs.anubis;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class AnubisClient {
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        // The constructor reference is the factory the game calls later. ANUBIS must already have
        // been set by AnubisRegistration.register, or a null type is registered.
        e.registerEntityRenderer(AnubisRegistration.ANUBIS, AnubisRenderer::new);
    }
}
