// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.menu;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.povstalec.sgjourney.common.block_entities.tech_interface.AbstractInterfaceEntity;
import net.povstalec.sgjourney.common.blocks.tech_interface.AbstractInterfaceBlock;
import net.povstalec.sgjourney.common.blockstates.InterfaceMode;

// Edits an interface's energy target and mode.
public class InterfaceMenu<T extends AbstractInterfaceEntity> extends AbstractContainerMenu {
    protected final T blockEntity;

    public InterfaceMenu(MenuType<?> type, int containerId, Inventory inventory, T blockEntity) {
        super(type, containerId);
        this.blockEntity = blockEntity;
    }

    public long getEnergyTarget() {
        return blockEntity.getEnergyTarget();
    }

    public InterfaceMode getMode() {
        return blockEntity.getBlockState().hasProperty(AbstractInterfaceBlock.MODE)
                ? blockEntity.getBlockState().getValue(AbstractInterfaceBlock.MODE) : InterfaceMode.OFF;
    }

    public void setEnergyTargetAndMode(long energyTarget, InterfaceMode mode) {
        blockEntity.setEnergyTarget(energyTarget);
        if (blockEntity.getLevel() != null && blockEntity.getBlockState().hasProperty(AbstractInterfaceBlock.MODE))
            blockEntity.getLevel().setBlock(blockEntity.getBlockPos(), blockEntity.getBlockState().setValue(AbstractInterfaceBlock.MODE, mode), 3);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return !blockEntity.isRemoved() && player.distanceToSqr(blockEntity.getBlockPos().getCenter()) <= 64.0;
    }
}
