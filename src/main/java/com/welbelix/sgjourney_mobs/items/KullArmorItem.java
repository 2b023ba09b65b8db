/*
 * Diamond-material armor piece for the given slot, unstackable, with durability from the slot's
 * base value scaled by 33.
 */
package com.welbelix.sgjourney_mobs.items;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;

public class KullArmorItem extends ArmorItem {
    public KullArmorItem(Type type) {
        super(ArmorMaterials.DIAMOND, type,
                new Properties()
                        .stacksTo(1)
                        .durability(type.getDurability(33))
        );
    }
}
