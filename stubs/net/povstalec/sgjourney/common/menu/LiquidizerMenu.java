// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.menu;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.items.SlotItemHandler;
import net.povstalec.sgjourney.common.block_entities.tech.AbstractLiquidizerEntity;

// Liquidizer slots: fluid containers in and out, the item to liquidize, and an energy item.
public class LiquidizerMenu<T extends AbstractLiquidizerEntity<?>> extends AbstractContainerMenu {
    public final T blockEntity;
    public final Level level;
    protected int energySlotIndex;
    protected int fluidItemOutputSlotIndex;
    protected int itemInputSlotIndex;
    private final int machineSlots;

    public LiquidizerMenu(MenuType<?> type, int containerId, Inventory inventory, T blockEntity) {
        super(type, containerId);
        this.blockEntity = blockEntity;
        this.level = inventory.player.level();
        addSlot(new SlotItemHandler(blockEntity.fluidItemInputHandler, 0, 8, 17));
        addSlot(new SlotItemHandler(blockEntity.fluidItemOutputHandler, 1, 8, 53));
        itemInputSlotIndex = addSlot(new SlotItemHandler(blockEntity.itemInputHandler, 0, 62, 17)).index;
        addSlot(new SlotItemHandler(blockEntity.fluidItemInputHandler, 1, 116, 17));
        fluidItemOutputSlotIndex = addSlot(new SlotItemHandler(blockEntity.fluidItemOutputHandler, 0, 116, 53)).index;
        energySlotIndex = addSlot(new SlotItemHandler(blockEntity.energyItemHandler, 0, 142, 17)).index;
        machineSlots = slots.size();
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++)
                addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
        for (int column = 0; column < 9; column++)
            addSlot(new Slot(inventory, column, 8 + column * 18, 142));
    }

    @Override
    protected Slot addSlot(Slot slot) {
        return super.addSlot(slot);
    }

    protected boolean moveItemStackToBlockEntity(ItemStack stack) {
        return moveItemStackTo(stack, itemInputSlotIndex, itemInputSlotIndex + 1, false);
    }

    public FluidStack getOutputFluidStack() {
        return blockEntity.getOutputFluidStack();
    }

    public long getEnergy() {
        return blockEntity.getEnergyStorage().getTrueEnergyStored();
    }

    public long getEnergyCapacity() {
        return blockEntity.getEnergyCapacity();
    }

    public int getProgress() {
        return blockEntity.getProgress();
    }

    public int getMaxProgress() {
        return blockEntity.getMaxProgress();
    }

    public void pressDumpButton(boolean dump) {
        if (dump)
            blockEntity.dumpOutput();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem())
            return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        boolean moved = index < machineSlots ? moveItemStackTo(stack, machineSlots, slots.size(), true) : moveItemStackToBlockEntity(stack);
        if (!moved)
            return ItemStack.EMPTY;
        if (stack.isEmpty())
            slot.setByPlayer(ItemStack.EMPTY);
        else
            slot.setChanged();
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        return !blockEntity.isRemoved() && player.distanceToSqr(blockEntity.getBlockPos().getCenter()) <= 64.0;
    }
}
