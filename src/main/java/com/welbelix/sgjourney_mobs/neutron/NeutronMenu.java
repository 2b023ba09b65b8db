/*
 * Builds the container for the activator: three machine slots first, then 27 main inventory slots
 * at indices 3-29 and 9 hotbar slots at 30-38. Shift-click routing, the redstone button and the
 * validity check all depend on that index layout and on the block entity passed in or found from
 * the block position in the buffer.
 */
package com.welbelix.sgjourney_mobs.neutron;

import com.welbelix.sgjourney_mobs.compat.rings.SableRingSpace;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.SlotItemHandler;

public final class NeutronMenu extends AbstractContainerMenu {
    public final NeutronBlockEntity machine;

    public NeutronMenu(int id, Inventory playerInventory, FriendlyByteBuf buffer) {
        this(id, playerInventory, resolve(playerInventory, buffer));
    }

    /**
     * On the client, the block position written by the server is read back and must still point at
     * an activator; otherwise opening the menu fails.
     */
    private static NeutronBlockEntity resolve(Inventory playerInventory, FriendlyByteBuf buffer) {
        if (playerInventory.player.level().getBlockEntity(buffer.readBlockPos())
                instanceof NeutronBlockEntity b) {
            return b;
        }
        throw new IllegalStateException("Goa'uld Neutron Activator is no longer present");
    }

    public NeutronMenu(int id, Inventory playerInventory, NeutronBlockEntity machine) {
        super(NeutronRegistration.MENU, id);
        this.machine = machine;
        addSlot(new SlotItemHandler(machine.inventory, 0, 28, 94));
        addSlot(new SlotItemHandler(machine.inventory, 1, 172, 94));
        addSlot(new SlotItemHandler(machine.inventory, 2, 100, 94));
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player slots 9-35 are the main inventory rows, and 0-8, added next, are the
                // hotbar.
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 28 + col * 18, 142 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInventory, col, 28 + col * 18, 200));
        }
    }

    @Override
    public boolean clickMenuButton(Player player, int button) {
        // Only button 0 is handled, and only for a player who may build. It cycles the redstone
        // mode 0 to 1 to 2 and back to 0.
        if (button != 0 || !stillValid(player) || !player.mayBuild()) {
            return false;
        }
        machine.redstoneMode = (machine.redstoneMode + 1) % 3;
        machine.changed();
        // Sends the change to clients at once rather than waiting for the tick's 10-tick sync
        // window.
        machine.getLevel().sendBlockUpdated(
                machine.getBlockPos(), machine.getBlockState(), machine.getBlockState(), 3);
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        try {
            // Positions are mapped through SableRingSpace.world before comparing, and a squared
            // distance of 64 allows a reach of 8 blocks. Any exception from the check closes the
            // menu.
            return !machine.isRemoved()
                    && player.level() == machine.getLevel()
                    && SableRingSpace.world(player)
                            .distanceToSqr(SableRingSpace
                                    .world(player.level(), machine.getBlockPos().getCenter())) <= 64.0D;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack source = slot.getItem();
        ItemStack original = source.copy();
        if (index < 3) {
            // Machine slots empty into the player slots 3-38, filling from the hotbar end first.
            if (!moveItemStackTo(source, 3, 39, true)) {
                return ItemStack.EMPTY;
            }
        } else {
            boolean fluid = source.getCapability(Capabilities.FluidHandler.ITEM) != null;
            // Items with a fluid handler go to the fuel slot 2; other items go to slot 0. If that
            // fails, the stack moves between main inventory and hotbar instead.
            if (!moveItemStackTo(source, fluid ? 2 : 0, fluid ? 3 : 1, false)) {
                if (index < 30) {
                    if (!moveItemStackTo(source, 30, 39, false)) {
                        return ItemStack.EMPTY;
                    }
                } else if (!moveItemStackTo(source, 3, 30, false)) {
                    return ItemStack.EMPTY;
                }
            }
        }
        if (source.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Returning EMPTY when nothing moved ends the repeated shift-click loop.
        if (source.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }
        slot.onTake(player, source);
        return original;
    }
}
