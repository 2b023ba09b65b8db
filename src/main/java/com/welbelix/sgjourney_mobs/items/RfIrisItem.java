/*
 * Defines a single-stack Stargate iris item that supplies its own texture to StargateIrisItem and
 * never shows an item bar.
 */
package com.welbelix.sgjourney_mobs.items;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.povstalec.sgjourney.common.items.StargateIrisItem;

public class RfIrisItem extends StargateIrisItem {
    public static final long ENERGY_PER_TICK = 500L;
    public static final long ENERGY_PER_DURABILITY = 20000L;

    private static final ResourceLocation IRIS_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/entity/stargate/iris/rf_iris.png");

    public RfIrisItem() {
        super(new Item.Properties().stacksTo(1), IRIS_TEXTURE, () -> Integer.MAX_VALUE);
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        // The bar stays hidden regardless of the stack's state.
        return false;
    }
}
