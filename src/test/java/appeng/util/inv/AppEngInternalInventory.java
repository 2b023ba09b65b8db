package appeng.util.inv;

import net.minecraft.world.item.ItemStack;

/** Test stand-in for the AE2 mod's machine inventory (AE2 is absent here): one slot. */
public class AppEngInternalInventory {
    public ItemStack slot = ItemStack.EMPTY;

    public ItemStack getStackInSlot(int index) {
        return slot;
    }
}
