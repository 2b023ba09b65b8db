// Stand-in for MineColonies (not the real code): only what this mod uses.
package com.minecolonies.core.colony.buildings.views;

import com.minecolonies.api.colony.IColonyView;
import com.minecolonies.api.colony.buildings.views.IBuildingView;
import net.minecraft.core.BlockPos;

public class EmptyView implements IBuildingView {
    public EmptyView(IColonyView colony, BlockPos position) {
    }
}
