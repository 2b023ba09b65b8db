/*
 * Hooks the MineColonies compatibility into the mod event bus. `register` adds a common-setup
 * listener that installs the stargate placement handler, attaches the deferred registers for
 * blocks, items, block entities and buildings, and adds a creative-tab listener. The deferred
 * registers only take effect when they are attached to the mod bus passed in here.
 */
package com.welbelix.sgjourney_mobs.compat.minecolonies;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.compat.minecolonies.registry.MineColoniesCompatBlockEntities;
import com.welbelix.sgjourney_mobs.compat.minecolonies.registry.MineColoniesCompatBlocks;
import com.welbelix.sgjourney_mobs.compat.minecolonies.registry.MineColoniesCompatBuildings;
import com.welbelix.sgjourney_mobs.compat.minecolonies.registry.MineColoniesCompatItems;

import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

public final class MineColoniesCompat {
    private MineColoniesCompat() {
    }

    public static void register(IEventBus modBus) {
        modBus.addListener(StargatePlacementHandler::setup);
        MineColoniesCompatBlocks.BLOCKS.register(modBus);
        MineColoniesCompatItems.ITEMS.register(modBus);
        MineColoniesCompatBlockEntities.BLOCK_ENTITIES.register(modBus);
        MineColoniesCompatBuildings.BUILDINGS.register(modBus);
        modBus.addListener(MineColoniesCompat::addCreativeTabContents);
        SGJourneyMobs.LOGGER.info("Registered Ring of the Gods MineColonies building.");
    }

    /**
     * This is called once for every creative tab being built. Only the functional blocks tab gets
     * the hut item, and every other tab is left unchanged.
     */
    private static void addCreativeTabContents(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) {
            event.accept(MineColoniesCompatItems.RING_OF_THE_GODS_HUT.get());
        }
    }
}
