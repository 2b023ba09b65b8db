/*
 * Single-slot container that keeps no items of its own. Every read goes through the read supplier
 * and every write through the write consumer, and each change calls the changed callback through
 * setChanged. Only vials are accepted, and at most one is stored.
 */
package com.welbelix.sgjourney_mobs.turret;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

final class TurretFuelContainer extends SimpleContainer {
    private final Supplier<ItemStack> read;
    private final Consumer<ItemStack> write;
    private final Runnable changed;

    TurretFuelContainer(
        Supplier<ItemStack> read,
        Consumer<ItemStack> write,
        Runnable changed
    ) {
        super(1);
        this.read = read;
        this.write = write;
        this.changed = changed;
    }

    @Override
    public ItemStack getItem(int slot) {
        // The slot index is ignored; there is only ever the one backing stack.
        return read.get();
    }

    @Override
    public boolean isEmpty() {
        return read.get().isEmpty();
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack item) {
        return StaffCannonFuel.isVial(item);
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        // A non-vial is silently dropped, while an empty stack clears the slot.
        if (!item.isEmpty() && !canPlaceItem(slot, item)) return;
        // Stores a one-item copy; placing a stack of 3 stores one vial and leaves the caller's
        // stack untouched.
        write.accept(item.isEmpty() ? ItemStack.EMPTY : item.copyWithCount(1));
        setChanged();
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        if (count <= 0) return ItemStack.EMPTY;
        // split shrinks the stack returned by read, so the stored item shrinks in place only when
        // the supplier returns the live stack.
        ItemStack result = read.get().split(count);
        if (read.get().isEmpty()) write.accept(ItemStack.EMPTY);
        setChanged();
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack result = read.get();
        write.accept(ItemStack.EMPTY);
        setChanged();
        return result;
    }

    @Override
    public void clearContent() {
        write.accept(ItemStack.EMPTY);
        setChanged();
    }

    @Override
    public void setChanged() {
        // A null callback is allowed and skipped.
        if (changed != null) changed.run();
    }
}
