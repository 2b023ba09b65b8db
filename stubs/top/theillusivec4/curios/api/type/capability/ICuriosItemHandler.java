// Stand-in for Curios (not the real code): only what this mod uses.
package top.theillusivec4.curios.api.type.capability;

import java.util.Optional;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** An entity's curio slots: finds the first slot holding an item; the charm slot is filled here. */
public interface ICuriosItemHandler {
    Optional<ItemStack> findFirstCurio(Item item);

    /** Puts a stack in the charm slot; an empty stack clears it. */
    void setCharm(ItemStack stack);
}
