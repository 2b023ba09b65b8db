// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.items.energy_cores;

import net.minecraft.world.item.ItemStack;

public interface IEnergyCore {
    long maxGeneratedEnergy(ItemStack core, ItemStack fuel);

    long generateEnergy(ItemStack core, ItemStack fuel);
}
