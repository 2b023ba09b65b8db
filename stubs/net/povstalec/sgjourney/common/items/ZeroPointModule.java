// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.items;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.povstalec.sgjourney.common.capabilities.ZeroPointEnergy;
import net.povstalec.sgjourney.common.config.CommonZPMConfig;

// A ZPM: a large energy store in the stack's custom data, offered as a ZeroPointEnergy capability.
public class ZeroPointModule extends Item {
    public static final int ENTROPY_LEVELS = 5;

    public ZeroPointModule(Properties properties) {
        super(properties);
    }

    public static long capacity() {
        return CommonZPMConfig.zpm_energy_per_entropy_level.get() * ENTROPY_LEVELS;
    }

    public static long getEnergy(ItemStack stack) {
        var tag = ItemData.read(stack);
        return tag.contains("Energy") ? tag.getLong("Energy") : capacity();
    }

    public static boolean hasEnergy(ItemStack stack) {
        return stack.getItem() instanceof ZeroPointModule && getEnergy(stack) > 0;
    }

    public static ZeroPointEnergy energyStorage(ItemStack stack) {
        ZeroPointEnergy energy = new ZeroPointEnergy(capacity(), CommonZPMConfig.zpm_hub_max_transfer.get()) {
            @Override
            public void onEnergyChanged(long difference, boolean simulate) {
                if (!simulate && difference != 0)
                    ItemData.edit(stack, tag -> tag.putLong("Energy", getTrueEnergyStored()));
            }
        };
        energy.setEnergyNoUpdate(getEnergy(stack));
        return energy;
    }
}
