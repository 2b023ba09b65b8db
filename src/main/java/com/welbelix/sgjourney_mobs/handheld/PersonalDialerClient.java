/*
 * Runs on the physical client only and, during mod-bus screen registration, binds the dialer menu
 * type to PersonalDialerScreen so that opening the menu shows it.
 */
package com.welbelix.sgjourney_mobs.handheld;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class PersonalDialerClient {

    @SubscribeEvent public static void screens(RegisterMenuScreensEvent e) {
        e.register(PersonalDialerRegistration.MENU, PersonalDialerScreen::new);
    }
}
