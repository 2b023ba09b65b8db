/*
 * Maps armour items to OBJ equipment definitions so the player armour layer can find a model for a
 * worn stack.
 */
package com.welbelix.sgjourney_mobs.client.render.obj;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ObjPlayerArmorRegistry {
    /**
     * The keys are compared by item instance identity, not equals.
     */
    private static final Map<Item, ObjEquipmentDefinition> DEFINITIONS = new IdentityHashMap<>();

    private ObjPlayerArmorRegistry() {}

    /**
     * Null arguments are ignored, and registering an item again replaces its earlier definition.
     */
    public static void register(Item item, ObjEquipmentDefinition definition) {
        if (item == null || definition == null) return;
        DEFINITIONS.put(item, definition);
    }

    public static ObjEquipmentDefinition get(ItemStack stack) {
        // An empty stack returns null before the item is looked up.
        if (stack.isEmpty()) return null;
        return DEFINITIONS.get(stack.getItem());
    }
}
