// Stand-in for MineColonies (not the real code): only what this mod uses.
package com.minecolonies.api.blocks;

import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A hut block: names its building and gives its building entry. */
public abstract class AbstractBlockHut<B extends AbstractBlockHut<B>> extends AbstractColonyBlock<B> {
    protected AbstractBlockHut() {
        super(BlockBehaviour.Properties.of().strength(2.0F, 1.0F).noOcclusion());
    }

    public abstract String getHutName();

    public abstract BuildingEntry getBuildingEntry();
}
