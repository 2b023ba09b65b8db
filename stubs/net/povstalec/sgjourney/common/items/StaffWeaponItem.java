// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.items;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.neoforge.fluids.FluidStack;
import net.povstalec.sgjourney.common.init.FluidInit;

// A staff holding one vial; each shot takes 1 mB of liquid naquadah or 5 mB of heavy liquid naquadah.
public class StaffWeaponItem extends Item {
    public StaffWeaponItem(Properties properties) {
        super(properties);
    }

    public ItemStack getHeldItem(ItemStack staff) {
        ItemContainerContents contents = staff.get(DataComponents.CONTAINER);
        return contents == null ? ItemStack.EMPTY : contents.copyOne();
    }

    public void swapHeldItem(ItemStack staff, ItemStack vial) {
        staff.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(vial.isEmpty() ? List.of() : List.of(vial)));
    }

    private FluidStack fluid(ItemStack staff) {
        ItemStack vial = getHeldItem(staff);
        return vial.getItem() instanceof VialItem item ? item.getFluidStack(vial) : FluidStack.EMPTY;
    }

    private static int shotCost(FluidStack fluid) {
        return fluid.getFluid() == FluidInit.LIQUID_NAQUADAH_SOURCE.get() ? 1
                : fluid.getFluid() == FluidInit.HEAVY_LIQUID_NAQUADAH_SOURCE.get() ? 5 : 0;
    }

    public int getFluidAmount(ItemStack staff) {
        return fluid(staff).getAmount();
    }

    public float getExplosionPower(ItemStack staff) {
        FluidStack fluid = fluid(staff);
        return fluid.getFluid() == FluidInit.HEAVY_LIQUID_NAQUADAH_SOURCE.get() ? 2.0F : 1.0F;
    }

    public boolean tryDepleteLiquidNaquadah(ItemStack staff) {
        ItemStack vial = getHeldItem(staff);
        if (!(vial.getItem() instanceof VialItem item))
            return false;
        FluidStack fluid = item.getFluidStack(vial);
        int cost = shotCost(fluid);
        if (cost == 0 || fluid.isEmpty())
            return false;
        int left = Math.max(0, fluid.getAmount() - cost);
        item.setFluidStack(vial, left == 0 ? FluidStack.EMPTY : new FluidStack(fluid.getFluid(), left));
        swapHeldItem(staff, vial);
        return true;
    }
}
