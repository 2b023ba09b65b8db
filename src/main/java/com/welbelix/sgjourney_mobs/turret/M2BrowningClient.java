/*
 * Registers the renderer for the M2BrowningRegistration.DEVICE block entity on the client side
 * only, through the mod event bus.
 */
package com.welbelix.sgjourney_mobs.turret;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class M2BrowningClient {
	@SubscribeEvent
	public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
		event.registerBlockEntityRenderer(M2BrowningRegistration.DEVICE, M2BrowningRenderer::new);
	}
}
