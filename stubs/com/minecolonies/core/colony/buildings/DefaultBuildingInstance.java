// Stand-in for MineColonies (not the real code): only what this mod uses.
package com.minecolonies.core.colony.buildings;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import net.minecraft.core.BlockPos;

/** A colony building with no special work: its colony, position, schematic name and maximum level. */
public class DefaultBuildingInstance implements IBuilding {
    private final IColony colony;
    private final BlockPos position;
    private final String schematicName;
    private final int maxLevel;

    public DefaultBuildingInstance(IColony colony, BlockPos position, String schematicName, int maxLevel) {
        this.colony = colony;
        this.position = position;
        this.schematicName = schematicName;
        this.maxLevel = maxLevel;
    }
}
