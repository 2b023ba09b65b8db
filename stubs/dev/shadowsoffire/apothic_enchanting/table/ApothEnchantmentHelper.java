// Stand-in for Apothic Enchanting (not the real code): only what this mod uses.
package dev.shadowsoffire.apothic_enchanting.table;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentInstance;

public final class ApothEnchantmentHelper {
    private ApothEnchantmentHelper() {
    }

    /**
     * Picks the offers for an enchanting level: quanta spreads the power around the level (a stable table only
     * raises it), the first pick is sure and arcana makes each further one likelier; filtered enchantments are
     * never picked. An offer's level grows with the power, up to the enchantment's maximum.
     */
    public static List<EnchantmentInstance> selectEnchantment(RandomSource random, ItemStack stack, int level, EnchantmentTableStats stats,
            HolderLookup.RegistryLookup<Enchantment> enchantments) {
        List<EnchantmentInstance> chosen = new ArrayList<>();
        if (stack.isEmpty() || level <= 0) return chosen;
        float spread = (random.nextFloat() * 2F - 1F) * stats.quanta() / 100F;
        int power = Math.max(1, Math.round(level * (1F + (stats.stable() ? Math.abs(spread) : spread))));
        List<Holder<Enchantment>> pool = new ArrayList<>(enchantments.listElements().filter(e -> !stats.blacklist().contains(e)).toList());
        while (!pool.isEmpty() && (chosen.isEmpty() || random.nextInt(50) < power + stats.arcana())) {
            Holder<Enchantment> pick = pool.remove(random.nextInt(pool.size()));
            int max = pick.value().getMaxLevel();
            chosen.add(new EnchantmentInstance(pick, Math.clamp(Math.round(power * max / 30F), 1, max)));
            power /= 2;
        }
        return chosen;
    }
}
