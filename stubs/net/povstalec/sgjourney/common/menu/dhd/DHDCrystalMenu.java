// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.menu.dhd;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.SlotItemHandler;
import net.povstalec.sgjourney.common.block_entities.dhd.CrystalDHDEntity;

// The crystal slots of a DHD (3 x 3) plus its energy slot, above the player inventory.
public class DHDCrystalMenu<T extends CrystalDHDEntity<?>> extends AbstractContainerMenu {
    protected final T blockEntity;
    protected final Level level;
    private final int machineSlots;

    public DHDCrystalMenu(MenuType<?> type, int containerId, Inventory inventory, T blockEntity) {
        super(type, containerId);
        this.blockEntity = blockEntity;
        this.level = inventory.player.level();
        for (int slot = 0; slot < blockEntity.crystalHandler.getSlots(); slot++)
            addSlot(new SlotItemHandler(blockEntity.crystalHandler, slot, 62 + slot % 3 * 18, 17 + slot / 3 * 18));
        addSlot(new SlotItemHandler(blockEntity.energyItemHandler, 0, 152, 53));
        machineSlots = slots.size();
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++)
                addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
        for (int column = 0; column < 9; column++)
            addSlot(new Slot(inventory, column, 8 + column * 18, 142));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem())
            return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        boolean moved = index < machineSlots ? moveItemStackTo(stack, machineSlots, slots.size(), true)
                : moveItemStackTo(stack, 0, machineSlots, false);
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
