/*
 * Registers, on the client only, the factory that builds a GoauldCrusherScreen for the crusher's
 * menu type when menu screens are registered.
 */
package com.welbelix.sgjourney_mobs.crusher;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GoauldCrusherClient {
    private GoauldCrusherClient() {
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(GoauldCrusherRegistration.MENU, GoauldCrusherScreen::new);
    }
}
