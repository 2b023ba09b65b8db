/*
 * Wraps LiquidizerMenu for the advanced block entity and rewrites each slot the parent adds. Slots
 * are recognised by their original coordinates and rebuilt 22 pixels to the left, the shift given
 * by MACHINE_OFFSET_X, which the screen also uses. Two fluid-item slots are replaced by hidden
 * inert slots, so the slot count is unchanged. Shift-clicks send energy items, fluid containers
 * and all other items to separate machine slots.
 */
package com.welbelix.sgjourney_mobs.liquidizer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.items.SlotItemHandler;
import net.povstalec.sgjourney.common.menu.LiquidizerMenu;

public final class AdvancedLiquidizerMenu extends LiquidizerMenu<AdvancedLiquidizerBlockEntity> {
    /**
     * Matches the moves done in addSlot: x 62 becomes 40, 116 becomes 94 and 142 becomes 120.
     */
    public static final int MACHINE_OFFSET_X = -22;
    public AdvancedLiquidizerMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        // The cast assumes the block entity at the sent position is the advanced type.
        this(id, inventory, (AdvancedLiquidizerBlockEntity) inventory.player.level().getBlockEntity(data.readBlockPos()));
    }

    public AdvancedLiquidizerMenu(int id, Inventory inventory, AdvancedLiquidizerBlockEntity blockEntity) {
        super(AdvancedLiquidizerRegistration.MENU, id, inventory, blockEntity);
    }

    // Replaces the parent's slots: hides the fluid input slots and moves the machine slots to the shifted layout
    @Override
    protected Slot addSlot(Slot slot) {
        // Slots at x 8 with y 17 or 53 are swapped for slots placed at -10000 that are inactive
        // and refuse placing and taking. They are still passed to super.addSlot, so the slot count
        // is unchanged.
        if (slot instanceof SlotItemHandler && slot.x == 8 && (slot.y == 17 || slot.y == 53)) {
            boolean input = slot.y == 17;
            // The y 17 slot maps to fluid-item input slot 0, and the y 53 slot maps to fluid-item
            // output slot 1.
            slot = new SlotItemHandler(input ? blockEntity.fluidItemInputHandler : blockEntity.fluidItemOutputHandler, input ? 0 : 1, -10000, -10000) {
                @Override public boolean isActive() { return false; }
                @Override public boolean mayPlace(ItemStack stack) { return false; }
                @Override public boolean mayPickup(Player player) { return false; }
            };
        } else if (slot instanceof SlotItemHandler && slot.x == 116 && slot.y == 53) {
            // The slot at (116, 53) becomes take-only fluid-item output slot 0 at (94, 53).
            slot = new SlotItemHandler(blockEntity.fluidItemOutputHandler, 0, 94, 53) {
                @Override public boolean mayPlace(ItemStack stack) { return false; }
            };
        }
        // Only slots still on row 17 are moved here. Slots from the branches above now have y
        // -10000 or 53, so they are not touched again.
        if (slot instanceof SlotItemHandler && slot.y == 17) {
            if (slot.x == 62) slot = new SlotItemHandler(blockEntity.itemInputHandler, 0, 40, 17);
            else if (slot.x == 116) slot = new SlotItemHandler(blockEntity.fluidItemInputHandler, 1, 94, 17);
            else if (slot.x == 142) slot = new SlotItemHandler(blockEntity.energyItemHandler, 0, 120, 17);
        }
        return super.addSlot(slot);
    }

    @Override protected boolean moveItemStackToBlockEntity(ItemStack stack) {
        // Energy items go only to the energy slot, filling from its start.
        if (stack.getCapability(Capabilities.EnergyStorage.ITEM) != null) return moveItemStackTo(stack, energySlotIndex, energySlotIndex + 1, false);
        IFluidHandlerItem fluid = stack.getCapability(Capabilities.FluidHandler.ITEM);
        if (fluid != null) {
            // A container already holding a fluid other than the output tank's fluid is refused.
            // Empty containers and those holding the same fluid go to the output-side slot.
            if (!fluid.getFluidInTank(0).isEmpty() && !fluid.getFluidInTank(0).getFluid().isSame(blockEntity.getOutputFluidStack().getFluid())) return false;
            return moveItemStackTo(stack, fluidItemOutputSlotIndex, fluidItemOutputSlotIndex + 1, false);
        }
        return moveItemStackTo(stack, itemInputSlotIndex, itemInputSlotIndex + 1, false);
    }

    @Override public boolean stillValid(Player player) {
        // Closes the menu once the block at this position is no longer BLOCK or the player is out
        // of reach.
        return stillValid(ContainerLevelAccess.create(level, blockEntity.getBlockPos()), player, AdvancedLiquidizerRegistration.BLOCK);
    }
}
