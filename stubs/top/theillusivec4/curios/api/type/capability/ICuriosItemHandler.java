// Stand-in for Curios (not the real code): only what this mod uses.
package top.theillusivec4.curios.api.type.capability;

import java.util.Optional;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** An entity's curio slots: finds the first slot holding an item; the charm slot is read and filled here. */
public interface ICuriosItemHandler {
    Optional<ItemStack> findFirstCurio(Item item);

    ItemStack getCharm();

    /** Puts a stack in the charm slot; an empty stack clears it. */
    void setCharm(ItemStack stack);
}
