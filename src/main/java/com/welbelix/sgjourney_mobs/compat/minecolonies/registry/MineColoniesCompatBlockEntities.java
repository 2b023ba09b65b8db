/*
 * Registers the block-entity type for the ring-of-the-gods hut under the sgjourney_mobs namespace.
 * The type only accepts the hut block, which is read from its holder inside the supplier. Blocks
 * therefore have to be registered before this supplier runs.
 */
package com.welbelix.sgjourney_mobs.compat.minecolonies.registry;

import com.welbelix.sgjourney_mobs.compat.minecolonies.block_entities.RingOfTheGodsBuildingBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MineColoniesCompatBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "sgjourney_mobs");

    /**
     * build(null) gives the type no data-fixer entry; the suppression covers that null argument.
     */
    @SuppressWarnings("ConstantConditions")
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RingOfTheGodsBuildingBlockEntity>> RING_OF_THE_GODS_BUILDING =
            BLOCK_ENTITIES.register("ring_of_the_gods_building", () -> BlockEntityType.Builder.of(
                    RingOfTheGodsBuildingBlockEntity::new,
                    new Block[]{MineColoniesCompatBlocks.RING_OF_THE_GODS_HUT_BLOCK.get()}).build(null));

    private MineColoniesCompatBlockEntities() {
    }
}
