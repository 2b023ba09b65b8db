package com.welbelix.sgjourney_mobs.compat.ae2;

import com.welbelix.sgjourney_mobs.compat.OptionalApiMethods;
import com.welbelix.sgjourney_mobs.items.VanirArmorItem;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Lets an AE2 charger fill Vanir armour: the charger's stored AE power is moved into the piece's
 * energy store. AE2 is reached by name only, so every call into it goes through reflection.
 */
public final class Ae2VanirCharging {
    /**
     * One AE unit is two FE.
     */
    private static final double FE_PER_AE = 2.0D;
    /**
     * The most FE moved into one piece per charger work cycle.
     */
    private static final int FE_PER_CYCLE = 16_000;

    private Ae2VanirCharging() {
    }

    public static boolean isArmor(ItemStack stack) {
        return stack.getItem() instanceof VanirArmorItem;
    }

    public static boolean fullyCharged(ItemStack stack) {
        IEnergyStorage energy = stack.getCapability(Capabilities.EnergyStorage.ITEM);
        return energy == null || energy.getEnergyStored() >= energy.getMaxEnergyStored();
    }

    /**
     * Returns true when some energy moved. A charger without readable power charges nothing.
     */
    public static boolean charge(Object charger, ItemStack stack) {
        IEnergyStorage energy = stack.getCapability(Capabilities.EnergyStorage.ITEM);
        if (energy == null) return false;
        int wanted = energy.receiveEnergy(FE_PER_CYCLE, true);
        if (wanted <= 0) return false;
        try {
            Object simulate = constant("appeng.api.config.Actionable", "SIMULATE");
            Object modulate = constant("appeng.api.config.Actionable", "MODULATE");
            Object multiplier = constant("appeng.api.config.PowerMultiplier", "ONE");
            double available = (double) OptionalApiMethods.call(charger, "extractAEPower", wanted / FE_PER_AE, simulate, multiplier);
            int accepted = energy.receiveEnergy((int) Math.floor(available * FE_PER_AE), false);
            if (accepted <= 0) return false;
            OptionalApiMethods.call(charger, "extractAEPower", accepted / FE_PER_AE, modulate, multiplier);
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private static Object constant(String enumClass, String name) throws ReflectiveOperationException {
        return Class.forName(enumClass).getField(name).get(null);
    }
}
