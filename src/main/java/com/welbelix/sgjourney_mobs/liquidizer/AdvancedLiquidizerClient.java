/*
 * Client-only mod-bus subscriber that binds the registered menu type to AdvancedLiquidizerScreen,
 * so that opening the menu on the client shows that screen.
 */
package com.welbelix.sgjourney_mobs.liquidizer;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AdvancedLiquidizerClient {
    private AdvancedLiquidizerClient() { }

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        event.register(AdvancedLiquidizerRegistration.MENU, AdvancedLiquidizerScreen::new);
    }
}
