package com.welbelix.sgjourney_mobs.menu;

import com.welbelix.sgjourney_mobs.ModMenus;
import com.welbelix.sgjourney_mobs.block_entities.container.GoauldContainerBlockEntity;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Chest-like menu of a Goa'uld container: three rows for a single container, six for a pair, then
 * the player inventory.
 */
public class GoauldContainerMenu extends AbstractContainerMenu {
    private final Container container;
    private final int rows;

    public GoauldContainerMenu(int containerId, Inventory playerInventory, FriendlyByteBuf extraData) {
        // Client-side constructor. The row count is found from the container at the sent position,
        // paired or not; the slots themselves are filled by the menu sync.
        this(containerId, playerInventory, new SimpleContainer(clientRows(playerInventory, extraData) * 9));
    }

    public GoauldContainerMenu(int containerId, Inventory playerInventory, Container container) {
        super(ModMenus.GOAULD_CONTAINER.get(), containerId);
        // 27 slots give 3 rows and 54 give 6.
        this.rows = container.getContainerSize() / 9;
        checkContainerSize(container, rows * 9);
        this.container = container;
        container.startOpen(playerInventory.player);

        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(container, column + row * 9, 8 + column * 18, 18 + row * 18));
            }
        }
        // The inventory sits below the grid as GoauldContainerScreen draws it: 3 rows give y 86
        // and the hotbar 58 px lower.
        int inventoryTop = 32 + rows * 18;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, inventoryTop + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(playerInventory, column, 8 + column * 18, inventoryTop + 58));
        }
    }

    private static int clientRows(Inventory playerInventory, FriendlyByteBuf extraData) {
        BlockEntity blockEntity = playerInventory.player.level().getBlockEntity(extraData.readBlockPos());
        // A missing container still opens with a single container's three rows.
        if (blockEntity instanceof GoauldContainerBlockEntity goauldContainer) {
            return goauldContainer.combinedContainer().getContainerSize() / 9;
        }
        return GoauldContainerBlockEntity.SLOT_COUNT / 9;
    }

    public int rows() {
        return rows;
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack source = slot.getItem();
        ItemStack original = source.copy();
        int containerEnd = rows * 9;
        // Container slots empty into the player inventory from the hotbar end; player slots fill
        // the container from its first slot.
        if (index < containerEnd) {
            if (!moveItemStackTo(source, containerEnd, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(source, 0, containerEnd, false)) {
            return ItemStack.EMPTY;
        }
        if (source.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return original;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Closes the viewer count opened in the constructor, which lowers the lid.
        container.stopOpen(player);
    }
}
