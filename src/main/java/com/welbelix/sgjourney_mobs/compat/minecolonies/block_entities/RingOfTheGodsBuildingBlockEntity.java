/*
 * Block entity for the ring-of-the-gods colony hut, a plain TileEntityColonyBuilding whose
 * constructor binds it to the registered block-entity type, which must already be resolved.
 */
package com.welbelix.sgjourney_mobs.compat.minecolonies.block_entities;

import com.welbelix.sgjourney_mobs.compat.minecolonies.registry.MineColoniesCompatBlockEntities;
import com.minecolonies.core.tileentities.TileEntityColonyBuilding;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class RingOfTheGodsBuildingBlockEntity extends TileEntityColonyBuilding {
    public RingOfTheGodsBuildingBlockEntity(BlockPos blockPos, BlockState blockState) {
        super(MineColoniesCompatBlockEntities.RING_OF_THE_GODS_BUILDING.get(), blockPos, blockState);
    }
}
