// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

// Taking the result uses up one of each grid item and leaves their remainders (buckets and the like).
public class ResultSlot extends Slot {
    private final CraftingContainer craftSlots;

    public ResultSlot(Player player, CraftingContainer craftSlots, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        this.craftSlots = craftSlots;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    @Override
    public void onTake(Player player, ItemStack stack) {
        for (int i = 0; i < craftSlots.getContainerSize(); i++) {
            ItemStack here = craftSlots.getItem(i);
            if (here.isEmpty()) continue;
            ItemStack remainder = here.getCraftingRemainingItem();
            craftSlots.removeItem(i, 1);
            if (remainder.isEmpty()) continue;
            if (craftSlots.getItem(i).isEmpty()) craftSlots.setItem(i, remainder);
            else if (!player.getInventory().add(remainder)) player.drop(remainder, false);
        }
        super.onTake(player, stack);
    }
}
