// Stand-in for MineColonies (not the real code): only what this mod uses.
package com.minecolonies.api.inventory;

import net.neoforged.neoforge.items.ItemStackHandler;

/** A colonist's inventory: the main 27 slots. */
public class InventoryCitizen extends ItemStackHandler {
    public InventoryCitizen() {
        super(27);
    }
}
