// Stand-in for NeoForge (not the real code): only what this mod uses.
package net.neoforged.neoforge.fluids;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

public class FluidUtil {
    private FluidUtil() {
    }

    // Fills the held container from the handler, or else empties it into the handler; one container of a stack
    // is used and the result goes back into the hand or, for a stack, into the inventory.
    public static boolean interactWithFluidHandler(Player player, InteractionHand hand, IFluidHandler handler) {
        ItemStack held = player.getItemInHand(hand);
        if (held.isEmpty()) {
            return false;
        }
        // Unlike NeoForge, no fill or empty sound is played when a container is used.
        ItemStack result = transferWithContainer(held, handler, true);
        if (result == null) {
            result = transferWithContainer(held, handler, false);
        }
        if (result == null) {
            return false;
        }
        if (held.getCount() == 1) {
            player.setItemInHand(hand, result);
        } else {
            held.shrink(1);
            if (!player.getInventory().add(result)) {
                player.drop(result, false);
            }
        }
        return true;
    }

    private static ItemStack transferWithContainer(ItemStack held, IFluidHandler handler, boolean fillContainer) {
        ItemStack container = held.copyWithCount(1);
        IFluidHandlerItem item = container.getCapability(Capabilities.FluidHandler.ITEM);
        if (item == null) {
            return null;
        }
        FluidStack moved = fillContainer
                ? tryFluidTransfer(item, handler, Integer.MAX_VALUE, true)
                : tryFluidTransfer(handler, item, Integer.MAX_VALUE, true);
        return moved.isEmpty() ? null : item.getContainer();
    }

    public static FluidStack tryFluidTransfer(IFluidHandler fluidDestination, IFluidHandler fluidSource, int maxAmount, boolean doTransfer) {
        FluidStack drainable = fluidSource.drain(maxAmount, IFluidHandler.FluidAction.SIMULATE);
        if (drainable.isEmpty()) {
            return FluidStack.EMPTY;
        }
        int fillableAmount = fluidDestination.fill(drainable, IFluidHandler.FluidAction.SIMULATE);
        if (fillableAmount <= 0) {
            return FluidStack.EMPTY;
        }
        FluidStack toMove = drainable.copyWithAmount(fillableAmount);
        if (!doTransfer) {
            return toMove;
        }
        FluidStack drained = fluidSource.drain(toMove, IFluidHandler.FluidAction.EXECUTE);
        if (drained.isEmpty()) {
            return FluidStack.EMPTY;
        }
        drained.setAmount(fluidDestination.fill(drained, IFluidHandler.FluidAction.EXECUTE));
        return drained;
    }
}
