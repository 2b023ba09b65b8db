/*
 * Drives the Galaxy Director on a fixed schedule. After every server tick it compares the
 * overworld game time with a next-evaluation time kept in the director's save data, runs the
 * director when that time has passed, and advances the stored time.
 */
package com.welbelix.sgjourney_mobs.galaxy;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "sgjourney_mobs")
public final class GalaxyClock {
    /** Server ticks between strategic Galaxy Director evaluations. */
    public static final long DIRECTOR_EVALUATION_INTERVAL = 36_000L;

    private GalaxyClock() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        ServerLevel overworld = event.getServer().overworld();
        GalaxyDirector director = GalaxyDirector.get(overworld);
        GalaxySaveData data = director.data();
        long currentGameTime = overworld.getGameTime();
        long nextEvaluation = data.nextDirectorEvaluation();
        // A non-positive value means nothing has been scheduled yet, so the first evaluation is
        // placed a full interval ahead and nothing runs on this tick.
        if (nextEvaluation <= 0L) {
            data.setNextDirectorEvaluation(currentGameTime + DIRECTOR_EVALUATION_INTERVAL);
            return;
        }
        if (currentGameTime < nextEvaluation) {
            return;
        }

        director.evaluate(overworld);
        // The director runs once however late the tick is, and the next time jumps by whole
        // intervals past now: with next 36000 and now 110000, (74000 / 36000) + 1 = 3, which gives
        // 144000.
        long intervalsBehind = ((currentGameTime - nextEvaluation) / DIRECTOR_EVALUATION_INTERVAL) + 1;
        data.setNextDirectorEvaluation(nextEvaluation + intervalsBehind * DIRECTOR_EVALUATION_INTERVAL);
    }
}
