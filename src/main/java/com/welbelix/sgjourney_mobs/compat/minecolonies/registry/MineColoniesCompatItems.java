/*
 * Registers the hut item that places the ring-of-the-gods hut block; the item keeps the same ID as
 * the block.
 */
package com.welbelix.sgjourney_mobs.compat.minecolonies.registry;

import com.minecolonies.api.items.ItemBlockHut;

import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MineColoniesCompatItems {
    public static final DeferredRegister<net.minecraft.world.item.Item> ITEMS = DeferredRegister.create(net.minecraft.core.registries.Registries.ITEM, "sgjourney_mobs");

    /**
     * The block holder is read inside the supplier, so the block must already be registered.
     * Stacks are capped at one.
     */
    public static final DeferredHolder<net.minecraft.world.item.Item, ItemBlockHut> RING_OF_THE_GODS_HUT = ITEMS.register("ring_of_the_gods_hut", () -> new ItemBlockHut(
            MineColoniesCompatBlocks.RING_OF_THE_GODS_HUT_BLOCK.get(),
            new net.minecraft.world.item.Item.Properties().stacksTo(1)));

    private MineColoniesCompatItems() {
    }
}
