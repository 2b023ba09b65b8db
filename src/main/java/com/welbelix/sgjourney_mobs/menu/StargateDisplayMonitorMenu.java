/*
 * Menu for the Stargate display monitor with no item slots and no synced data. It only keeps a
 * reference to the monitor block entity, found from the block position in the opening buffer when
 * built that way, and hands that entity and its position to callers. The menu stays open while the
 * monitor block remains at that position and the player is in reach.
 */
package com.welbelix.sgjourney_mobs.menu;

import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.ModDialingMenus;
import com.welbelix.sgjourney_mobs.block_entities.stargate.StargateDisplayMonitorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public class StargateDisplayMonitorMenu extends AbstractContainerMenu
{
    private final StargateDisplayMonitorBlockEntity monitor;

    public StargateDisplayMonitorMenu(int containerId, Inventory playerInventory, FriendlyByteBuf extraData)
    {
        this(containerId, playerInventory, resolveMonitor(playerInventory, extraData));
    }

    public StargateDisplayMonitorMenu(int containerId, Inventory playerInventory, StargateDisplayMonitorBlockEntity monitor)
    {
        super(ModDialingMenus.STARGATE_DISPLAY_MONITOR.get(), containerId);
        this.monitor = monitor;
    }

    /**
     * Throws when the buffer's position holds no monitor block entity, which stops the menu from
     * opening.
     */
    private static StargateDisplayMonitorBlockEntity resolveMonitor(Inventory playerInventory, FriendlyByteBuf extraData)
    {
        BlockEntity blockEntity = playerInventory.player.level().getBlockEntity(extraData.readBlockPos());

        if(blockEntity instanceof StargateDisplayMonitorBlockEntity monitor)
            return monitor;

        throw new IllegalStateException("Stargate Display Monitor block entity is missing");
    }

    public StargateDisplayMonitorBlockEntity getMonitor()
    {
        return monitor;
    }

    public BlockPos getBlockEntityPos()
    {
        return monitor.getBlockPos();
    }

    @Override
    public boolean stillValid(Player player)
    {
        return stillValid(ContainerLevelAccess.create(monitor.getLevel(), monitor.getBlockPos()),
                player,
                ModBlocks.STARGATE_DISPLAY_MONITOR.get());
    }

    /**
     * Returns the empty stack because the menu has no slots to move items between.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index)
    {
        return ItemStack.EMPTY;
    }
}
