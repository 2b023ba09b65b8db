/*
 * Container menu for a turret crew. Slot 0 holds one eligible token, and when vialPowered is set,
 * slot 1 holds one fuel vial; 27 inventory slots and 9 hotbar slots follow. The client builds the
 * menu from a buffer with an unlinked one-slot container, while the server passes the real
 * TurretCrew container. Any click, pickup or shift-move on slot 0 first calls crew.release().
 * Validity checks go to crew.valid, and button 0 ejects the fuel.
 */
package com.welbelix.sgjourney_mobs.turret;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class TurretCrewMenu extends AbstractContainerMenu {
    private final Container tokens;
    private final BlockPos pos;
    /**
     * Decides the slot layout, so the client's value read from the buffer must agree with the
     * server's for slot indices to line up.
     */
    public final boolean vialPowered;
    public final Container fuel;
    /**
     * Number of slots before the player inventory: 1, or 2 with a vial slot.
     */
    private final int machineSlots;

    public TurretCrewMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // The position is read before the flag, so the writer must use the same order.
        this(id, inv, new SimpleContainer(1), buf.readBlockPos(), buf.readBoolean());
    }

    public TurretCrewMenu(int id, Inventory inv, Container tokens, BlockPos pos) {
        this(
            id,
            inv,
            tokens,
            pos,
            inv.player.level().getBlockEntity(pos) instanceof StaffCannonEntity
        );
    }

    private TurretCrewMenu(
        int id,
        Inventory inv,
        Container tokens,
        BlockPos pos,
        boolean vialPowered
    ) {
        super(TurretCrewRegistration.MENU, id);
        this.tokens = tokens;
        this.pos = pos;
        this.vialPowered = vialPowered;
        machineSlots = vialPowered ? 2 : 1;
        // On the server this is the crew's live fuel inventory; otherwise it is a detached
        // one-slot container.
        fuel = tokens instanceof TurretCrew crew
            ? crew.fuelInventory()
            : new SimpleContainer(1);
        // The token slot moves left from x 80 to x 44 to share its row with the vial slot at x
        // 116.
        addSlot(new Slot(tokens, 0, vialPowered ? 44 : 80, 31) {
            public boolean mayPlace(ItemStack stack) {
                return TurretCrew.eligible(stack);
            }

            // Releases the crew as a side effect of the pickup check, then always allows the
            // pickup.
            public boolean mayPickup(Player player) {
                if (tokens instanceof TurretCrew crew) crew.release();
                return true;
            }

            public int getMaxStackSize() {
                return 1;
            }
        });
        if (vialPowered) {
            addSlot(new Slot(fuel, 0, 116, 31) {
                public boolean mayPlace(ItemStack stack) {
                    return StaffCannonFuel.isVial(stack);
                }

                public int getMaxStackSize() {
                    return 1;
                }
            });
        }
        // Main inventory indices run from 9 to 35 at y 99–135, and the hotbar from 0 to 8 at y
        // 157.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inv, 9 + row * 9 + col, 8 + col * 18, 99 + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new Slot(inv, col, 8 + col * 18, 157));
    }

    @Override
    public boolean stillValid(Player p) {
        return tokens instanceof TurretCrew crew ? crew.valid(p) : true;
    }

    @Override
    public ItemStack quickMoveStack(Player p, int index) {
        // Out-of-range indices and invalid players move nothing.
        if (index < 0 || index >= slots.size() || !stillValid(p)) return ItemStack.EMPTY;
        if (index == 0 && tokens instanceof TurretCrew crew) crew.release();
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // Machine slots go to the player range, searched from the end. For example, with
        // machineSlots 2, the range is 2 up to but not including 38, so the hotbar fills first.
        if (index < machineSlots) {
            if (!moveItemStackTo(
                    stack,
                    machineSlots,
                    machineSlots + 36,
                    true
                ))
                return ItemStack.EMPTY;
        } else if (TurretCrew.eligible(stack)) {
            // Eligible tokens are tried first, so a stack that is both a token and a vial goes to
            // slot 0.
            if (!moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
        } else if (vialPowered && StaffCannonFuel.isVial(stack)) {
            if (!moveItemStackTo(stack, 1, 2, false)) return ItemStack.EMPTY;
        } else return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(p, stack);
        return copy;
    }

    @Override
    public void clicked(int slot, int button, ClickType type, Player player) {
        if (!stillValid(player)) return;
        // Middle-click cloning from the token slot is refused outright.
        if (slot == 0 && type == ClickType.CLONE) return;
        // The release runs before the vanilla click handling changes the slot.
        if (slot == 0 && tokens instanceof TurretCrew crew) crew.release();
        super.clicked(slot, button, type, player);
    }

    @Override
    public boolean clickMenuButton(Player p, int button) {
        if (!stillValid(p)) return false;
        // Only button 0 is handled; other ids report false.
        if (button == 0 && tokens instanceof TurretCrew crew) {
            crew.ejectFuel(p);
            return true;
        }
        return false;
    }
}
