// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.items;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

// A small fluid container; its fluid and amount live in the stack's custom data.
public class VialItem extends Item {
    public static final int CAPACITY = 100;

    public VialItem(Properties properties) {
        super(properties);
    }

    public FluidStack getFluidStack(ItemStack stack) {
        CompoundTag tag = ItemData.read(stack);
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Fluid"));
        int amount = tag.getInt("Amount");
        if (id == null || amount <= 0)
            return FluidStack.EMPTY;
        Fluid fluid = BuiltInRegistries.FLUID.get(id);
        return new FluidStack(fluid, amount);
    }

    public void setFluidStack(ItemStack stack, FluidStack fluid) {
        ItemData.edit(stack, tag -> {
            if (fluid.isEmpty()) {
                tag.remove("Fluid");
                tag.remove("Amount");
            } else {
                tag.putString("Fluid", BuiltInRegistries.FLUID.getKey(fluid.getFluid()).toString());
                tag.putInt("Amount", fluid.getAmount());
            }
        });
    }
}
