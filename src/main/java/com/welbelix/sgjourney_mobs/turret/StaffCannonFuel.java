/*
 * Treats the sgjourney vial item as turret fuel. It recognises the vial, reads or writes it in a
 * turret item's CONTAINER component, counts the shots left and spends one shot. Shot cost depends
 * on the fluid type. Spending loads a copy of the vial into a temporary staff weapon stack and
 * asks the weapon to deplete it, so the turret uses fuel the same way the staff item does.
 */
package com.welbelix.sgjourney_mobs.turret;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.fluids.FluidStack;
import net.povstalec.sgjourney.common.init.FluidInit;
import net.povstalec.sgjourney.common.init.ItemInit;
import net.povstalec.sgjourney.common.items.StaffWeaponItem;
import net.povstalec.sgjourney.common.items.VialItem;

final class StaffCannonFuel {
    private StaffCannonFuel() {
    }

    static boolean isVial(final ItemStack stack) {
        return stack.is(ItemInit.VIAL.get());
    }

    /**
     * Takes the first stack in the turret item's CONTAINER component and returns a one-count copy
     * if it is a vial, otherwise EMPTY.
     */
    static ItemStack installed(final ItemStack turret) {
        final ItemStack vial = turret.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY)
                .copyOne();
        return isVial(vial) ? vial.copyWithCount(1) : ItemStack.EMPTY;
    }

    static void install(final ItemStack turret, final ItemStack vial) {
        turret.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(
                isVial(vial) ? List.of(vial.copyWithCount(1)) : List.of()));
    }

    static FluidStack fluid(final ItemStack vial) {
        return isVial(vial) && vial.getItem() instanceof final VialItem item
                ? item.getFluidStack(vial)
                : FluidStack.EMPTY;
    }

    /**
     * Shot count is a ceiling division of the fluid amount by its cost: 7 mB of heavy naquadah at
     * cost 5 gives (7 + 4) / 5 = 2 shots. Any other fluid has cost 0 and yields 0 shots, and the
     * long arithmetic keeps large amounts from overflowing.
     */
    static int shots(final ItemStack vial) {
        final FluidStack fluid = fluid(vial);
        final int cost = fluid.getFluid() == FluidInit.LIQUID_NAQUADAH_SOURCE.get() ? 1
                : fluid.getFluid() == FluidInit.HEAVY_LIQUID_NAQUADAH_SOURCE.get() ? 5 : 0;
        return cost == 0 || fluid.isEmpty() ? 0 : (int)(((long)fluid.getAmount() + cost - 1L) / cost);
    }

    /**
     * Returns a copy of the vial after one shot, or EMPTY when it is not a vial, when the staff
     * item is not a StaffWeaponItem, or when depletion fails. The caller's stack is left untouched
     * because the staff receives a copy.
     */
    static ItemStack afterShot(final ItemStack vial) {
        if (!isVial(vial)) {
            return ItemStack.EMPTY;
        }

        final ItemStack staff = new ItemStack(ItemInit.MATOK.get());
        if (!(staff.getItem() instanceof final StaffWeaponItem weapon)) {
            return ItemStack.EMPTY;
        }

        weapon.swapHeldItem(staff, vial.copyWithCount(1));
        return weapon.tryDepleteLiquidNaquadah(staff) ? weapon.getHeldItem(staff).copy() : ItemStack.EMPTY;
    }
}
