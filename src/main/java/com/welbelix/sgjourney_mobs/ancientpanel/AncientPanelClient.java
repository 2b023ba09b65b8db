/*
 * Registers AncientPanelRenderer for the panel's block entity on the client's mod event bus, the
 * only drawing the panel gets, since its blocks use an invisible render shape.
 */
package com.welbelix.sgjourney_mobs.ancientpanel;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = AncientPanelRegistration.MODID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AncientPanelClient {
    private AncientPanelClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(AncientPanelRegistration.ENTITY.get(), AncientPanelRenderer::new);
    }
}
