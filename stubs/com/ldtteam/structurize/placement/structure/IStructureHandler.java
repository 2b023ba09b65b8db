// Stand-in for Structurize (not the real code): only what this mod uses.
package com.ldtteam.structurize.placement.structure;

import net.neoforged.neoforge.items.IItemHandler;

public interface IStructureHandler {
    IItemHandler getInventory();

    boolean isCreative();
}
