package com.welbelix.sgjourney_mobs.galaxymap;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * The item of the galaxy status board and window. GalaxyMapBlock refuses the placement when the
 * structure does not fit.
 */
public final class GalaxyMapItem extends BlockItem {
    public GalaxyMapItem(Block block, Item.Properties properties) {
        super(block, properties);
    }
}
