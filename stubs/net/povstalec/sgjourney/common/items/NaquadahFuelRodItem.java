// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.items;

import net.minecraft.world.item.Item;

public class NaquadahFuelRodItem extends Item {
    public NaquadahFuelRodItem(Properties properties) {
        super(properties);
    }
}
