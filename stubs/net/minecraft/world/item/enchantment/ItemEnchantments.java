// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.item.enchantment;

import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());
    private final Map<Holder<Enchantment>, Integer> enchantments;

    /**
     * Any level is accepted here, whereas Minecraft rejects levels outside 0 to 255.
     */
    public ItemEnchantments(Map<Holder<Enchantment>, Integer> enchantments) {
        this.enchantments = Map.copyOf(enchantments);
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        return enchantments.getOrDefault(enchantment, 0);
    }

    public Set<Holder<Enchantment>> keySet() {
        return enchantments.keySet();
    }

    public int size() {
        return enchantments.size();
    }

    public boolean isEmpty() {
        return enchantments.isEmpty();
    }
}
