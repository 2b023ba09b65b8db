/*
 * Registers the client-only renderers on the mod bus: the turret block entity gets
 * AncientTurretRenderer, the seat entity draws nothing, and bolts use the billboard renderer.
 */
package com.welbelix.sgjourney_mobs.turret;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AncientTurretClient {
    @SubscribeEvent public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerBlockEntityRenderer(AncientTurretRegistration.DEVICE, AncientTurretRenderer::new);
        // The seat stays invisible, but its entity type still needs a renderer registered.
        e.registerEntityRenderer(AncientTurretRegistration.SEAT, NoopRenderer::new);
        e.registerEntityRenderer(AncientTurretRegistration.BOLT, AncientTurretBoltRenderer::new);
    }
}
