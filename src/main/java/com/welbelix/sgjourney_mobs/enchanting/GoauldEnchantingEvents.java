/*
 * Sets the level cost of each enchanting row when the table is a GoauldEnchantingTableBlockEntity.
 * The cost comes from the table's own enchanting power instead of nearby bookshelves. Other tables
 * are left untouched.
 */
package com.welbelix.sgjourney_mobs.enchanting;

import com.welbelix.sgjourney_mobs.block_entities.enchanting.GoauldEnchantingTableBlockEntity;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.enchanting.EnchantmentLevelSetEvent;

@EventBusSubscriber(modid = "sgjourney_mobs")
public final class GoauldEnchantingEvents
{
    private GoauldEnchantingEvents()
    {
    }

    @SubscribeEvent
    public static void setInternalBookshelfPower(EnchantmentLevelSetEvent event)
    {
        // Events for any other block entity return early and keep the level already computed.
        if(!(event.getLevel().getBlockEntity(event.getPos()) instanceof GoauldEnchantingTableBlockEntity table))
        {
            return;
        }

        // Power is rounded and floored at 1, so a table with zero power still gives levels 1, 2
        // and 3.
        int power = Math.max(1, Math.round(table.getEnchantingPower()));
        // Rows scale by a third, two thirds and the full power, using integer division, and each
        // row has a floor. With power 15 the rows are 5, 10 and 15, and every row is capped at 30.
        // The default branch covers row 2 and any other index.
        int level = switch(event.getEnchantRow())
        {
            case 0 -> Math.max(1, power / 3);
            case 1 -> Math.max(2, power * 2 / 3);
            default -> Math.max(3, power);
        };

        event.setEnchantLevel(Math.min(30, level));
    }
}
