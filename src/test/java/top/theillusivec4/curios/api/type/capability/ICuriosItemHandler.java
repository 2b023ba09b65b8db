package top.theillusivec4.curios.api.type.capability;

import java.util.Optional;

import net.minecraft.world.item.Item;

/** Test stand-in for the Curios mod's inventory of an entity: finds the first slot holding an item. */
public interface ICuriosItemHandler {
    Optional<?> findFirstCurio(Item item);
}
