// Stand-in for MineColonies (not the real code): only what this mod uses.
package com.minecolonies.api.items;

import com.minecolonies.api.blocks.AbstractBlockHut;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;

public class ItemBlockHut extends BlockItem {
    public ItemBlockHut(AbstractBlockHut<?> block, Item.Properties properties) {
        super(block, properties);
    }
}
