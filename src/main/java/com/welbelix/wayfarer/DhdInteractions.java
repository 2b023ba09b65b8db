/*
 * Runs at the lowest priority, after other right-click handlers, and forces block use for a
 * sneaking player on a DhdBlock unless an earlier handler set block use to FALSE.
 */
package com.welbelix.wayfarer;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "sgjourney_mobs")
public final class DhdInteractions {
    private DhdInteractions() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void interact(PlayerInteractEvent.RightClickBlock event) {
        // Sneaking players still use the DHD block instead of only their held item
        if (event.getUseBlock() != TriState.FALSE && event.getEntity().isShiftKeyDown()
                && event.getLevel().getBlockState(event.getPos()).getBlock() instanceof DhdBlock) {
            event.setUseBlock(TriState.TRUE);
        }
    }

}
