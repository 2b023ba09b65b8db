/*
 * Registers AntiPriorRenderer for the device's block entity type on the client-side mod bus, so
 * each placed device is drawn by that renderer.
 */
package com.welbelix.sgjourney_mobs.antiprior;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = AntiPriorRegistration.MODID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AntiPriorClient {
    private AntiPriorClient() {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(AntiPriorRegistration.ENTITY.get(), AntiPriorRenderer::new);
    }
}
