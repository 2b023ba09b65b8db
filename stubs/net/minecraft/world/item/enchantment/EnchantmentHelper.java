// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    // Stacks carry no enchantments in this stand-in (no enchantment data is loaded).
    public static ItemEnchantments getEnchantmentsForCrafting(ItemStack stack) {
        return ItemEnchantments.EMPTY;
    }
}
