/*
 * Once client setup runs, installs the overlay's trigger as the handler the apparition payload
 * runs, queued through enqueueWork rather than run directly from the event.
 */
package com.welbelix.sgjourney_mobs.gamekeeper;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GamekeeperApparitionClientSetup {
    private GamekeeperApparitionClientSetup() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Until this runs, the payload's handler is the empty default, so a packet handled earlier
        // on this client does nothing.
        event.enqueueWork(() -> GamekeeperApparitionPayload.setClientHandler(GamekeeperApparitionOverlay::trigger));
    }
}
