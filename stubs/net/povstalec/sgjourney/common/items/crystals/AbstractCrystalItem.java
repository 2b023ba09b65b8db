// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.items.crystals;

import net.minecraft.world.item.Item;

public abstract class AbstractCrystalItem extends Item {
    private final boolean large;

    public AbstractCrystalItem(Properties properties, boolean large) {
        super(properties);
        this.large = large;
    }

    public boolean isLarge() {
        return large;
    }
}
