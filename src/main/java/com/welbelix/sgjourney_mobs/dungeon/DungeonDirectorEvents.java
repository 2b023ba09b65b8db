package com.welbelix.sgjourney_mobs.dungeon;

import com.welbelix.sgjourney_mobs.dungeon.data.DungeonDefinitionManager;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

@EventBusSubscriber(modid = "sgjourney_mobs")
public final class DungeonDirectorEvents {
    private DungeonDirectorEvents() {}

    /**
     * Registers the definition manager as a datapack reload listener, so definitions load with
     * server data and again on every reload.
     */
    @SubscribeEvent
    public static void addReloadListeners(AddReloadListenerEvent event) {
        event.addListener(DungeonDefinitionManager.INSTANCE);
    }
}
