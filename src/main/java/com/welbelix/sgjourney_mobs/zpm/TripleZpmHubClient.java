/*
 * Client-only mod-bus listeners that bind the hub's menu type to its screen and its block entity
 * type to its renderer, reading the static fields that the registration listener fills.
 */
package com.welbelix.sgjourney_mobs.zpm;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Limited to the physical client, so the screen and renderer classes are never loaded on a
 * dedicated server.
 */
@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TripleZpmHubClient
{
	@SubscribeEvent
	public static void screens(RegisterMenuScreensEvent event)
	{
		event.register(TripleZpmHubRegistration.MENU, TripleZpmHubScreen::new);
	}

	@SubscribeEvent
	public static void renderers(EntityRenderersEvent.RegisterRenderers event)
	{
		event.registerBlockEntityRenderer(TripleZpmHubRegistration.BLOCK_ENTITY, TripleZpmHubRenderer::new);
	}
}
