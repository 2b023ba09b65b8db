/*
 * Client-only mod-bus hook that binds the furnace menu type to GoauldBlastFurnaceScreen, so that
 * opening that menu on the client shows this screen.
 */
package com.welbelix.sgjourney_mobs.blast_furnace;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GoauldBlastFurnaceClient {
    private GoauldBlastFurnaceClient() {
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // MENU is read here, so this depends on the menu registration in
        // GoauldBlastFurnaceRegistration having already assigned it.
        event.register(GoauldBlastFurnaceRegistration.MENU, GoauldBlastFurnaceScreen::new);
    }
}
