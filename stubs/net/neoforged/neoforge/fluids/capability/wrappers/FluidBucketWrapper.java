// Stand-in for NeoForge (not the real code): only what this mod uses.
package net.neoforged.neoforge.fluids.capability.wrappers;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

// The fluid handler of a bucket: a full bucket drains its 1000 mB at once and becomes an empty bucket;
// an empty bucket takes exactly 1000 mB of a fluid that has a bucket.
public class FluidBucketWrapper implements IFluidHandlerItem {
    public static final int BUCKET_VOLUME = 1000;
    protected ItemStack container;

    public FluidBucketWrapper(ItemStack container) {
        this.container = container;
    }

    @Override
    public ItemStack getContainer() {
        return container;
    }

    public FluidStack getFluid() {
        // In this stub a milk bucket gives no fluid, even where NeoForge would give its milk fluid
        // when that is enabled.
        return container.getItem() instanceof BucketItem bucket && bucket.content != Fluids.EMPTY
                ? new FluidStack(bucket.content, BUCKET_VOLUME) : FluidStack.EMPTY;
    }

    protected void setFluid(FluidStack stack) {
        container = stack.isEmpty() ? new ItemStack(Items.BUCKET) : new ItemStack(filledBucket(stack.getFluid()));
    }

    /**
     * Scans the registered items and takes the first bucket holding this fluid, whereas NeoForge
     * asks the fluid's type for its bucket.
     */
    private static Item filledBucket(Fluid fluid) {
        for (Item item : BuiltInRegistries.ITEM) {
            if (item instanceof BucketItem bucket && bucket.content == fluid) return item;
        }
        return Items.AIR;
    }

    @Override
    public int getTanks() {
        return 1;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        return getFluid();
    }

    @Override
    public int getTankCapacity(int tank) {
        return BUCKET_VOLUME;
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        return true;
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (container.getCount() != 1 || resource.getAmount() < BUCKET_VOLUME || !getFluid().isEmpty()
                || filledBucket(resource.getFluid()) == Items.AIR) {
            return 0;
        }
        if (action.execute()) setFluid(resource);
        return BUCKET_VOLUME;
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        return resource.getAmount() >= BUCKET_VOLUME && FluidStack.isSameFluidSameComponents(resource, getFluid())
                ? drain(resource.getAmount(), action) : FluidStack.EMPTY;
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        FluidStack fluid = getFluid();
        if (container.getCount() != 1 || maxDrain < BUCKET_VOLUME || fluid.isEmpty()) {
            return FluidStack.EMPTY;
        }
        if (action.execute()) setFluid(FluidStack.EMPTY);
        return fluid;
    }
}
