/*
 * Registers StaffCannonRenderer on the client mod event bus as the block entity renderer for the
 * entity type held in StaffCannonRegistration.DEVICE.
 */
package com.welbelix.sgjourney_mobs.turret;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class StaffCannonClient {
    @SubscribeEvent
    public static void renderers(final EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(StaffCannonRegistration.DEVICE, StaffCannonRenderer::new);
    }
}
