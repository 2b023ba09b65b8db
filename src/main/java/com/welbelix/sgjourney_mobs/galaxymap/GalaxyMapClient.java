/*
 * On the physical client, during renderer registration, binds GalaxyMapRenderer to the galaxy-map
 * block entity type and replaces the no-op GalaxyMapEntity.clientOpen hook, so opening a board
 * shows a GalaxyMapScreen for it.
 */
package com.welbelix.sgjourney_mobs.galaxymap;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(value = Dist.CLIENT, modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD)
public final class GalaxyMapClient {
   private GalaxyMapClient() {
   }

   @SubscribeEvent
   public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
      event.registerBlockEntityRenderer(GalaxyMapRegistration.ENTITY.get(), GalaxyMapRenderer::new);
      GalaxyMapEntity.clientOpen = board -> Minecraft.getInstance().setScreen(new GalaxyMapScreen(board));
   }
}
