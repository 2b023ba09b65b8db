/*
 * Registers an entity renderer on the client for each SG30Member during renderer registration on
 * the mod event bus. Each renderer is built with its member, so it loads that member's texture and
 * skin layout.
 */
package com.welbelix.sgjourney_mobs.sg30;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SG30Client {
    private SG30Client() {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        for (SG30Member member : SG30Member.values()) {
            // The factory lambda captures the member, so the renderer created for each entity type
            // knows which files to load.
            event.registerEntityRenderer(SG30Registration.ENTITIES.get(member).get(), context ->
                    new SG30Renderer(context, member));
        }
    }
}
