/*
 * Calls GateGpuCache.clear() whenever the client player logs out, so nothing cached there carries
 * over to the next session.
 */
package com.welbelix.wayfarer.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", value = Dist.CLIENT)
public final class GateRenderLifecycle {
    @SubscribeEvent
    public static void logout(final ClientPlayerNetworkEvent.LoggingOut event) {
        GateGpuCache.clear();
    }

    private GateRenderLifecycle() {}
}
