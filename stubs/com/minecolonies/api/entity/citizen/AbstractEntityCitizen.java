// Stand-in for MineColonies (not the real code): only what this mod uses.
package com.minecolonies.api.entity.citizen;

import com.minecolonies.api.inventory.InventoryCitizen;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/** A colonist, carrying its own inventory. */
public abstract class AbstractEntityCitizen extends PathfinderMob {
    private final InventoryCitizen inventory = new InventoryCitizen();

    protected AbstractEntityCitizen(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public InventoryCitizen getInventoryCitizen() {
        return inventory;
    }
}
