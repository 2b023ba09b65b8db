// Stand-in for Apothic Enchanting (not the real code): only what this mod uses.
package dev.shadowsoffire.apothic_enchanting.table;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.world.item.enchantment.Enchantment;

/** What an enchanting table brings to a selection: its shelves' stats, and the enchantments its filters keep out. */
public record EnchantmentTableStats(float eterna, float quanta, float arcana, int clues, Set<Holder<Enchantment>> blacklist,
        boolean treasure, boolean stable) {
}
