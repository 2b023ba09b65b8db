/*
 * Block item for a marker block whose name is built at runtime from its category and index instead
 * of a translation key.
 */
package com.welbelix.sgjourney_mobs.dungeon.markers;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class DungeonMarkerBlockItem extends BlockItem {
    private final DungeonMarkerCategory category;
    private final int markerIndex;

    public DungeonMarkerBlockItem(DungeonMarkerBlock block, DungeonMarkerCategory category, int markerIndex) {
        super(block, new Item.Properties());
        this.category = category;
        this.markerIndex = markerIndex;
    }

    @Override
    public Component getName(ItemStack stack) {
        // E.g. MOB index 3 shows as "Mob Marker 03 [M03]"; a single-slot category such as
        // LOOT_TRAP_MODIFIER shows as "Loot Trap Modifier [LT]".
        return Component.literal(category.itemName(markerIndex) + " [" + category.markerCode(markerIndex) + "]");
    }
}
