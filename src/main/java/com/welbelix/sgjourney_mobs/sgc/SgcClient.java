/*
 * Registers one client-side renderer per SGC personnel type when the mod-bus renderer-registration
 * event fires, looking each entity type up in SgcRegistration.ENTITIES.
 */
package com.welbelix.sgjourney_mobs.sgc;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid="sgjourney_mobs", bus=EventBusSubscriber.Bus.MOD, value=Dist.CLIENT)
public final class SgcClient {
    private SgcClient(){}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event){
        for(SgcPersonnelType member : SgcPersonnelType.values()){
            // The lambda captures member, so each factory builds an SgcRenderer with that type's
            // own texture and skin layout.
            event.registerEntityRenderer(SgcRegistration.ENTITIES.get(member).get(), context -> new SgcRenderer(context, member));
        }
    }
}
