/*
 * Deferred block register holding the single ring-of-the-gods hut block, built by the
 * BlockHutRingOfTheGods no-argument constructor.
 */
package com.welbelix.sgjourney_mobs.compat.minecolonies.registry;

import com.welbelix.sgjourney_mobs.compat.minecolonies.blocks.BlockHutRingOfTheGods;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MineColoniesCompatBlocks {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "sgjourney_mobs");

    public static final DeferredHolder<Block, BlockHutRingOfTheGods> RING_OF_THE_GODS_HUT_BLOCK =
            BLOCKS.register("ring_of_the_gods_hut", BlockHutRingOfTheGods::new);

    /**
     * A second name for the same holder; both fields resolve to one registered block, so use
     * either interchangeably.
     */
    public static final DeferredHolder<Block, BlockHutRingOfTheGods> RING_OF_THE_GODS_HUT = RING_OF_THE_GODS_HUT_BLOCK;

    private MineColoniesCompatBlocks() {
    }
}
