// Stand-in for MineColonies (not the real code): only what this mod uses.
package com.minecolonies.api.util;

import net.minecraft.world.item.ItemStack;

/** MineColonies' stack helpers; a mixin hooks the comparison its requests and builders use. */
public final class ItemStackUtils {
    private ItemStackUtils() {
    }

    /**
     * Whether two stacks hold the same item, counts aside. Items have no metadata since the flattening, and
     * enchantments are components, so they are compared with the components (nbt).
     */
    public static boolean compareItemStacksIgnoreStackSize(ItemStack first, ItemStack second, boolean matchMeta, boolean matchNBT,
            boolean matchDamage, boolean matchEnchantments) {
        if (first.isEmpty() || second.isEmpty()) return first.isEmpty() && second.isEmpty();
        if (first.getItem() != second.getItem()) return false;
        if (matchDamage && first.getDamageValue() != second.getDamageValue()) return false;
        return !matchNBT || ItemStack.isSameItemSameComponents(first, second);
    }
}
