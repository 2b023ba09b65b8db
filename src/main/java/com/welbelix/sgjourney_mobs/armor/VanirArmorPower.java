/*
 * Treats the energy in each worn Vanir armor piece as one shared pool and decides how much of a
 * hit that pool can pay for. Absorption scales with which pieces are worn, using per-slot weights
 * that add up to 1.0, and it is capped by stored energy at ENERGY_PER_DAMAGE per point of damage.
 * Callers use calculateAbsorbableDamage, then energyCostForDamage, then drainSharedEnergy, which
 * pulls energy from the pieces in a fixed slot order and reports how much it actually got. Fire,
 * freezing and lightning damage that bypasses armor is still absorbed, but only with a full set.
 */
package com.welbelix.sgjourney_mobs.armor;

import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.items.VanirArmorItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.energy.IEnergyStorage;

public final class VanirArmorPower {
    // Energy drained per point of absorbed damage.
    public static final long ENERGY_PER_DAMAGE = 100_000L;

    private VanirArmorPower() {
    }

    /**
     * Each slot must hold the specific registered piece for that slot, not just any Vanir item.
     */
    public static boolean isFullSet(Player player) {
        return player.getItemBySlot(EquipmentSlot.HEAD).is(ModItems.VANIR_HELMET.get())
                && player.getItemBySlot(EquipmentSlot.CHEST).is(ModItems.VANIR_CHESTPLATE.get())
                && player.getItemBySlot(EquipmentSlot.LEGS).is(ModItems.VANIR_LEGGINGS.get())
                && player.getItemBySlot(EquipmentSlot.FEET).is(ModItems.VANIR_BOOTS.get());
    }

    /**
     * The weights are 0.15, 0.40, 0.30 and 0.15, which sum to 1.0; chest and leggings alone give
     * 0.70. The min keeps float rounding from pushing the ratio past 1.0.
     */
    public static float equippedAbsorptionRatio(Player player) {
        float ratio = 0.0F;
        if (player.getItemBySlot(EquipmentSlot.HEAD).is(ModItems.VANIR_HELMET.get())) {
            ratio += 0.15F;
        }
        if (player.getItemBySlot(EquipmentSlot.CHEST).is(ModItems.VANIR_CHESTPLATE.get())) {
            ratio += 0.40F;
        }
        if (player.getItemBySlot(EquipmentSlot.LEGS).is(ModItems.VANIR_LEGGINGS.get())) {
            ratio += 0.30F;
        }
        if (player.getItemBySlot(EquipmentSlot.FEET).is(ModItems.VANIR_BOOTS.get())) {
            ratio += 0.15F;
        }
        return Math.min(1.0F, ratio);
    }

    /**
     * Counts any VanirArmorItem found in the four armor slots, without isFullSet's per-slot match.
     * Pieces with no energy capability add nothing, and the long total cannot overflow from
     * summing the int amounts.
     */
    public static long getSharedEnergy(Player player) {
        long total = 0L;
        for (ItemStack stack : equippedVanirStacks(player)) {
            IEnergyStorage storage = stack.getCapability(Capabilities.EnergyStorage.ITEM);
            if (storage != null) {
                total += storage.getEnergyStored();
            }
        }
        return total;
    }

    public static boolean hasSharedEnergy(Player player) {
        return getSharedEnergy(player) > 0L;
    }

    public static float calculateAbsorbableDamage(Player player, DamageSource source, float incomingDamage) {
        if (incomingDamage <= 0.0F) {
            return 0.0F;
        }

        // Technical damage types are never absorbed, whatever armor is worn.
        if (source.is(Tags.DamageTypes.IS_TECHNICAL)) {
            return 0.0F;
        }

        boolean nativeEnvironmentalProtection = isFullSet(player) && (
                source.is(DamageTypeTags.IS_FIRE)
                        || source.is(DamageTypeTags.IS_FREEZING)
                        || source.is(DamageTypeTags.IS_LIGHTNING)
        );
        // Armor-bypassing damage gives nothing unless it is the full-set fire, freezing or
        // lightning case above.
        if (source.is(DamageTypeTags.BYPASSES_ARMOR) && !nativeEnvironmentalProtection) {
            return 0.0F;
        }

        float coverage = equippedAbsorptionRatio(player);
        if (coverage <= 0.0F) {
            return 0.0F;
        }

        float requestedAbsorption = incomingDamage * coverage;
        long availableEnergy = getSharedEnergy(player);
        if (availableEnergy <= 0L) {
            return 0.0F;
        }

        // Example: 10 damage at full coverage asks for 10, but 400,000 stored energy covers only
        // 4.0, so 4 is returned.
        float energyLimitedAbsorption = availableEnergy / (float) ENERGY_PER_DAMAGE;
        return Math.min(requestedAbsorption, energyLimitedAbsorption);
    }

    public static long energyCostForDamage(float absorbedDamage) {
        if (absorbedDamage <= 0.0F) {
            return 0L;
        }
        // Rounding up means a fractional point of damage is never charged below its cost; 2.5
        // damage costs 250,000, and even a tiny amount costs at least 1.
        return (long) Math.ceil(absorbedDamage * ENERGY_PER_DAMAGE);
    }

    public static long drainSharedEnergy(Player player, long requested) {
        if (requested <= 0L) {
            return 0L;
        }

        long remaining = requested;
        long drained = 0L;
        // The chestplate is drained first and the boots last, so the chestplate runs empty before
        // the other pieces.
        EquipmentSlot[] order = {
                EquipmentSlot.CHEST,
                EquipmentSlot.LEGS,
                EquipmentSlot.HEAD,
                EquipmentSlot.FEET
        };

        for (EquipmentSlot slot : order) {
            if (remaining <= 0L) {
                break;
            }

            ItemStack stack = player.getItemBySlot(slot);
            // Uses the same instanceof test as getSharedEnergy, so the pieces drained are the same
            // pieces that were counted.
            if (!(stack.getItem() instanceof VanirArmorItem)) {
                continue;
            }

            IEnergyStorage storage = stack.getCapability(Capabilities.EnergyStorage.ITEM);
            if (storage == null || storage.getEnergyStored() <= 0) {
                continue;
            }

            // extractEnergy takes an int, so the request is clamped. A piece may give back less
            // than asked, and the loop then moves on to the next slot for the rest.
            int requestNow = (int) Math.min(Integer.MAX_VALUE, remaining);
            int extracted = storage.extractEnergy(requestNow, false);
            drained += extracted;
            remaining -= extracted;
        }

        return drained;
    }

    /**
     * The list order only matters for summing, so it differs harmlessly from the drain order.
     */
    private static List<ItemStack> equippedVanirStacks(Player player) {
        List<ItemStack> stacks = new ArrayList<>(4);
        addIfVanir(stacks, player.getItemBySlot(EquipmentSlot.HEAD));
        addIfVanir(stacks, player.getItemBySlot(EquipmentSlot.CHEST));
        addIfVanir(stacks, player.getItemBySlot(EquipmentSlot.LEGS));
        addIfVanir(stacks, player.getItemBySlot(EquipmentSlot.FEET));
        return stacks;
    }

    private static void addIfVanir(List<ItemStack> stacks, ItemStack stack) {
        if (stack.getItem() instanceof VanirArmorItem) {
            stacks.add(stack);
        }
    }
}
