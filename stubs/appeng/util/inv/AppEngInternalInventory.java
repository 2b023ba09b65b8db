// Stand-in for AE2 (not the real code): only what this mod uses.
package appeng.util.inv;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

/** A machine's own inventory; a filter decides what goes in and comes out. */
public class AppEngInternalInventory extends ItemStackHandler {
    private final Filter filter;
    private final Runnable changed;

    public AppEngInternalInventory(int size, Filter filter, Runnable changed) {
        super(size);
        this.filter = filter;
        this.changed = changed;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return filter.allowInsert(this, slot, stack);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        return filter.allowExtract(this, slot, amount) ? super.extractItem(slot, amount, simulate) : ItemStack.EMPTY;
    }

    @Override
    protected void onContentsChanged(int slot) {
        changed.run();
    }

    public interface Filter {
        boolean allowInsert(AppEngInternalInventory inventory, int slot, ItemStack stack);

        boolean allowExtract(AppEngInternalInventory inventory, int slot, int amount);
    }
}
