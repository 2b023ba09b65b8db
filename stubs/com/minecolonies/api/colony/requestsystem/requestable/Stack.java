// Stand-in for MineColonies (not the real code): only what this mod uses.
package com.minecolonies.api.colony.requestsystem.requestable;

import com.minecolonies.api.util.ItemStackUtils;
import java.util.List;
import net.minecraft.world.item.ItemStack;

/** A colony's request for one kind of stack, which a delivered stack satisfies when it matches. */
public class Stack {
    private final ItemStack theStack;
    private final boolean matchNBT;

    public Stack(ItemStack stack, boolean matchNBT) {
        this.theStack = stack.copy();
        this.matchNBT = matchNBT;
    }

    public boolean matches(ItemStack stack) {
        return ItemStackUtils.compareItemStacksIgnoreStackSize(theStack, stack, false, matchNBT(), false, matchNBT());
    }

    public boolean matchNBT() {
        return matchNBT;
    }

    public List<ItemStack> getRequestedItems() {
        return List.of(theStack);
    }
}
