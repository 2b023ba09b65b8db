// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.misc;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.items.ItemStackHandler;

public class InventoryUtil {
    public static CompoundTag getBlockEntityTag(ItemStack stack) {
        CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        return data == null ? null : data.copyTag();
    }

    // Grows the handler to the given size, keeping its contents.
    public static void expandSlotsIfNeeded(ItemStackHandler handler, int slots) {
        if (handler.getSlots() >= slots)
            return;
        List<ItemStack> stacks = new ArrayList<>();
        for (int slot = 0; slot < handler.getSlots(); slot++)
            stacks.add(handler.getStackInSlot(slot));
        handler.setSize(slots);
        for (int slot = 0; slot < stacks.size(); slot++)
            handler.setStackInSlot(slot, stacks.get(slot));
    }
}
