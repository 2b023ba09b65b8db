// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.items.crystals;

import net.minecraft.world.item.ItemStack;
import net.povstalec.sgjourney.common.items.ItemData;

// Extends a device's range, or with a frequency set joins that network.
public class CommunicationCrystalItem extends AbstractCrystalItem {
    public CommunicationCrystalItem(Properties properties) {
        super(properties, false);
    }

    public int getRangeIncrease() {
        return 16;
    }

    public static boolean hasFrequency(ItemStack stack) {
        return ItemData.read(stack).contains("Frequency");
    }

    public static int getFrequency(ItemStack stack) {
        return ItemData.read(stack).getInt("Frequency");
    }

    public static void setFrequency(ItemStack stack, int frequency) {
        ItemData.edit(stack, tag -> tag.putInt("Frequency", frequency));
    }
}
