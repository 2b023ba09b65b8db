/*
 * Attaches CronusRenderer to the CRONUS entity type when the client registers entity renderers.
 * This relies on CronusRegistration having assigned CRONUS during registry setup beforehand.
 */
package com.welbelix.sgjourney_mobs.cronus;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CronusClient {
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerEntityRenderer(CronusRegistration.CRONUS, CronusRenderer::new);
    }
}
