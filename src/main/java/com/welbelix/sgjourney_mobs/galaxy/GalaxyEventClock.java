/*
 * Calls GalaxyEventExecutor.executeDueEvents at most about once every 20 ticks, timed by the
 * overworld game time.
 */
package com.welbelix.sgjourney_mobs.galaxy;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "sgjourney_mobs")
public final class GalaxyEventClock {
    private static final long EVENT_CHECK_INTERVAL = 20L;

    /**
     * Held only in memory, so it starts at 0 whenever the class loads and is not saved with the
     * world.
     */
    private static long nextEventCheck = 0L;

    private GalaxyEventClock() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        ServerLevel overworld = event.getServer().overworld();
        long currentGameTime = overworld.getGameTime();

        // A wait is honoured only when it is 20 ticks or less; a stored time further ahead, such
        // as one left over from a world with a later clock, runs the check at once: next 5000 and
        // now 100 runs it and resets next to 120.
        if (currentGameTime < nextEventCheck && nextEventCheck - currentGameTime <= EVENT_CHECK_INTERVAL) {
            return;
        }

        nextEventCheck = currentGameTime + EVENT_CHECK_INTERVAL;
        GalaxyEventExecutor.executeDueEvents(overworld);
    }
}
