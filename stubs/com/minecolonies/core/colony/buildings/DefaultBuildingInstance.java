// Stand-in for MineColonies (not the real code): only what this mod uses.
package com.minecolonies.core.colony.buildings;

public class DefaultBuildingInstance {
}
