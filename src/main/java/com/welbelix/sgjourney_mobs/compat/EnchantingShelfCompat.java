/*
 * Works out how much an item used as a shelf contributes to a Goa'uld enchanting table and, when
 * Apothic Enchanting is present, lets its selection logic pick enchantments. The three Apothic
 * stat methods are resolved once into static fields, and isApothicAvailable requires all three.
 * Stat lookups fall back to vanilla or zero values when a method is missing or a call fails. Shelf
 * items are judged by their block's default state evaluated at the given position.
 */
package com.welbelix.sgjourney_mobs.compat;

import com.welbelix.sgjourney_mobs.block_entities.enchanting.GoauldEnchantingTableBlockEntity;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps Apothic Enchanting an optional runtime integration, accessed through
 * reflection. Without Apothic Enchanting the vanilla shelf path is used.
 */
public final class EnchantingShelfCompat {
    private EnchantingShelfCompat() {
    }

    public static boolean isValidShelf(ItemStack stack, LevelReader level, BlockPos tablePos) {
        if (stack.isEmpty()) {
            return false;
        }
        // A filtering shelf is accepted without any power check.
        if (isFilteringShelf(stack)) {
            return true;
        }
        if (stack.is(Items.BOOKSHELF)) {
            return true;
        }
        if (stack.getItem() instanceof BlockItem blockItem) {
            // Other block items need a level to evaluate their power and count only when that
            // power is above zero.
            if (level == null) {
                return false;
            }
            BlockState state = blockItem.getBlock().defaultBlockState();
            return getShelfPower(state, level, tablePos) > 0F;
        }
        return false;
    }

    public static float getShelfPower(ItemStack stack, LevelReader level, BlockPos tablePos) {
        if (stack.isEmpty() || level == null) {
            return 0F;
        }
        // Bookshelves get a fixed power of 2 without asking the registry, but only once a level is
        // given.
        if (stack.is(Items.BOOKSHELF)) {
            return 2F;
        }
        if (stack.getItem() instanceof BlockItem blockItem) {
            return getShelfPower(blockItem.getBlock().defaultBlockState(), level, tablePos);
        }
        return 0F;
    }

    private static float getShelfPower(BlockState state, LevelReader level, BlockPos pos) {
        // Apothic's eterna is used only when it is a positive number; zero, a non-number or a
        // failed call falls through to the vanilla bonus.
        if (APOTHIC_GET_ETERNA != null) {
            try {
                Object value = APOTHIC_GET_ETERNA.invoke(null, state, level, pos);
                if (value instanceof Number number && number.floatValue() > 0F) {
                    return number.floatValue();
                }
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
        }
        // The vanilla power bonus is doubled and clamped at zero, so a bonus of 1.5 gives 3 and a
        // negative bonus gives 0.
        return Math.max(0F, state.getEnchantPowerBonus(level, pos) * 2F);
    }

    public static boolean isApothicAvailable() {
        return APOTHIC_GET_ETERNA != null && APOTHIC_GET_QUANTA != null && APOTHIC_GET_ARCANA != null;
    }

    /** Reads eterna, quanta and arcana from Apothic's stat registry when it is available. */
    public static ShelfStats getShelfStats(ItemStack stack, LevelReader level, BlockPos pos) {
        if (stack.isEmpty() || level == null) {
            return ShelfStats.ZERO;
        }
        if (stack.getItem() instanceof BlockItem blockItem) {
            BlockState state = blockItem.getBlock().defaultBlockState();
            float eterna = getShelfPower(state, level, pos);
            // Without all three Apothic methods, only eterna is reported and quanta and arcana
            // stay at zero.
            if (!isApothicAvailable()) {
                return new ShelfStats(eterna, 0F, 0F);
            }
            return new ShelfStats(eterna,
                    invokeStat(APOTHIC_GET_QUANTA, state, level, pos),
                    invokeStat(APOTHIC_GET_ARCANA, state, level, pos));
        }
        return stack.is(Items.BOOKSHELF) ? new ShelfStats(2F, 0F, 0F) : ShelfStats.ZERO;
    }

    private static float invokeStat(Method method, BlockState state, LevelReader level, BlockPos pos) {
        if (method == null) {
            return 0F;
        }
        try {
            Object value = method.invoke(null, state, level, pos);
            // Quanta and arcana have no vanilla fallback: a failure or non-number gives 0, and
            // negative values pass through unchanged.
            return value instanceof Number number ? number.floatValue() : 0F;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return 0F;
        }
    }

    /**
     * Resolved once when the class initialises; each field is null when the class or method cannot
     * be found.
     */
    private static final Method APOTHIC_GET_ETERNA = findApothicMethod("getEterna");
    private static final Method APOTHIC_GET_QUANTA = findApothicMethod("getQuanta");
    private static final Method APOTHIC_GET_ARCANA = findApothicMethod("getArcana");

    private static Method findApothicMethod(String name) {
        try {
            // The class is loaded without being initialised, and a missing class or method is
            // caught and gives null.
            Class<?> registry = Class.forName(
                    "dev.shadowsoffire.apothic_enchanting.table.EnchantingStatRegistry",
                    false, EnchantingShelfCompat.class.getClassLoader());
            return registry.getMethod(name, BlockState.class, LevelReader.class, BlockPos.class);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    public static boolean isFilteringShelf(ItemStack stack) {
        // Matches by registry id string, so no Apothic item class is referenced.
        return isApothicAvailable()
                && BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()
                        .equals("apothic_enchanting:filtering_shelf");
    }

    public static boolean isFilterBook(ItemStack stack) {
        // A filter book is an enchanted book with exactly one enchantment.
        return stack.is(Items.ENCHANTED_BOOK)
                && EnchantmentHelper.getEnchantmentsForCrafting(stack).size() == 1;
    }

    @SuppressWarnings("unchecked")
    public static List<EnchantmentInstance> select(GoauldEnchantingTableBlockEntity table,
                                                   RandomSource random, ItemStack stack, int cost) {
        // Null means Apothic selection is unavailable; once Apothic is present, reflective
        // failures below throw instead.
        if (!isApothicAvailable()) {
            return null;
        }
        try {
            ShelfStats values = table.getApothicStats();
            Class<?> stats = Class.forName(
                    "dev.shadowsoffire.apothic_enchanting.table.EnchantmentTableStats");
            // Apothic's table stats are built from the table's shelf stats and its filter set,
            // with the remaining constructor arguments fixed.
            Object data = stats.getConstructor(float.class, float.class, float.class,
                            int.class, Set.class, boolean.class, boolean.class)
                    .newInstance(values.eterna(), values.quanta(), values.arcana(), 1,
                            table.filterEnchantments(), false, false);
            Class<?> helper = Class.forName(
                    "dev.shadowsoffire.apothic_enchanting.table.ApothEnchantmentHelper");
            // selectEnchantment is found by its full parameter list, ending with the level's
            // enchantment registry lookup, and its result is cast unchecked.
            return (List<EnchantmentInstance>) helper.getMethod("selectEnchantment",
                            RandomSource.class, ItemStack.class, int.class, stats,
                            HolderLookup.RegistryLookup.class)
                    .invoke(null, random, stack, cost, data,
                            table.getLevel().registryAccess().lookupOrThrow(
                                    Registries.ENCHANTMENT));
        } catch (ReflectiveOperationException e) {
            // Reflective failures are rethrown unchecked rather than swallowed, since this method
            // has no fallback selection.
            throw new IllegalStateException("Unable to apply Goa'uld enchanting filters to Apothic", e);
        }
    }

    public record ShelfStats(float eterna, float quanta, float arcana) {
        /**
         * Shared all-zero stats, returned for empty stacks, a missing level and items with no
         * shelf value.
         */
        public static final ShelfStats ZERO = new ShelfStats(0F, 0F, 0F);
    }
}
