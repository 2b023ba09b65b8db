/*
 * Guards positions that the level's DungeonObjectiveData protects, on server levels only. Player
 * breaks and mob block destruction there are canceled outright, while explosions still go off but
 * lose the protected positions from their affected-block list.
 */
package com.welbelix.sgjourney_mobs.dungeon;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

@EventBusSubscriber(modid = "sgjourney_mobs")
public final class DungeonBlockProtection {
    private DungeonBlockProtection() {
    }

    @SubscribeEvent
    public static void onPlayerBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level &&
                DungeonObjectiveData.get(level).protects(event.getPos())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onMobBreak(LivingDestroyBlockEvent event) {
        if (event.getEntity().level() instanceof ServerLevel level &&
                DungeonObjectiveData.get(level).protects(event.getPos())) {
            event.setCanceled(true);
        }
    }

    /**
     * Lowest priority lets this run after other listeners have edited the list, so protected
     * blocks are removed from the final set; the empty check skips loading the saved data for
     * blasts that hit nothing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (event.getLevel() instanceof ServerLevel level && !event.getAffectedBlocks().isEmpty()) {
            DungeonObjectiveData data = DungeonObjectiveData.get(level);
            event.getAffectedBlocks().removeIf(data::protects);
        }
    }
}
