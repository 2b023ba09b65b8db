// Stand-in for MineColonies (not the real code): only what this mod uses.
package com.minecolonies.api.colony.buildings;

public interface IBuilding {
}
