/*
 * Registers TurretCrewScreen as the client screen for the turret crew menu type during menu-screen
 * registration.
 */
package com.welbelix.sgjourney_mobs.turret;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TurretCrewClient {
    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        event.register(TurretCrewRegistration.MENU, TurretCrewScreen::new);
    }
}
