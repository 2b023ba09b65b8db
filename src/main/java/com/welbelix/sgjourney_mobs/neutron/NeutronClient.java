/*
 * Registers the activator's screen on the client, but only if the menu type was registered, which
 * does not happen when mekanism is absent.
 */
package com.welbelix.sgjourney_mobs.neutron;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NeutronClient {
    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        if (NeutronRegistration.MENU != null) {
            event.register(NeutronRegistration.MENU, NeutronScreen::new);
        }
    }
}
