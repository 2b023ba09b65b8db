/*
 * Registers AncientChairRenderer for the chair's block entity type on the client mod event bus.
 */
package com.welbelix.sgjourney_mobs.ancientchair;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = AncientChairRegistration.MODID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AncientChairClient {
    private AncientChairClient() {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(AncientChairRegistration.ENTITY.get(), AncientChairRenderer::new);
    }
}
